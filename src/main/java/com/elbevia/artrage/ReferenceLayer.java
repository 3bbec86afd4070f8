/*
 * Holds one reference layer's preview bitmap, opacity and id, set and read through plain
 * accessors.
 */
package com.elbevia.artrage;

import android.graphics.Bitmap;

public class ReferenceLayer 
{
	/**
	 * Computed once, when the class loads, from displayScale at that moment.
	 */
	public static int previewSize = (int) (450*MainActivity.displayScale);

	private Bitmap preview;
	private float opacity;
	private int id;
	
	public void setPreview(Bitmap preview)
	{
		this.preview = preview;
	}
	
	public void setOpacity(float opacity)
	{
		this.opacity = opacity;
	}
	
	public void setId(int id) 
	{
		this.id = id;
	}
	
	public Bitmap getPreview() 
	{
		return preview;
	}
		
	public float getOpacity() 
	{
		return opacity;
	}
		
	public int getId() 
	{
		return id;
	}
}
