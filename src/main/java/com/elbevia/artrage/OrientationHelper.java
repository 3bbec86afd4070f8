/*
 * Locks an activity to the orientation the screen shows right now. applyOrientation reads the
 * display rotation and size, picks the matching fixed ActivityInfo orientation and passes it to
 * setRequestedOrientation, so later turns of the device no longer rotate the activity.
 */
package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

public class OrientationHelper 
{   

	@SuppressLint("NewApi")
	public static void applyOrientation(Activity activity)
	{
		Display display = activity.getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation(); 
		
		Point size = new Point();
		int width=0, height=0;
		// Display.getSize exists only from HONEYCOMB_MR2 on, so older releases use the deprecated
		// getters; the SuppressLint above silences the lint check on that call.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			width = display.getWidth();  // deprecated
			height = display.getHeight();  // deprecated
		}
		else
		{			 
			display.getSize(size);
			width = size.x;
			height = size.y;
		}
		 
		int orientation2 = 1;
		
	    // Rotation alone can't tell portrait from landscape, because a device's natural
	    // orientation may be either, so width is compared to height. E.g. ROTATION_90 on 1920x1080
	    // gives LANDSCAPE, and on 1080x1920 it gives REVERSE_PORTRAIT. Every branch, default
	    // included, overwrites the initial 1.
	    switch (rotation) { 
        case Surface.ROTATION_90: 
            if (width > height) {
            	orientation2 = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } 
            else {
            	orientation2 = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
            break; 
        case Surface.ROTATION_180: 
            if (height > width) {
            	orientation2 = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } 
            else {
            	orientation2 = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
            
            break; 
        case Surface.ROTATION_270:
            if (width > height) {
            	orientation2 = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else {
            	orientation2 = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            break; 
        default :
            if (height > width) {
            	orientation2 = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
            	orientation2 = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
            break; 
    }
        	
    		activity.setRequestedOrientation(orientation2);
	}
	
	

}
