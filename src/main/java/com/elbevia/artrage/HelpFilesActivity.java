/*
 * Builds the file help screen. It picks a small or medium layout from the shorter display side in
 * dp, pins the root width to that side, stores the size class, then hides the basic_files_remove
 * views and replaces one text with another string.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

public class HelpFilesActivity extends Activity {

	/**
	 * Empty handler, so clicks routed here do nothing.
	 */
	public void onClick(View v)
	{
	}
	
    public static int layoutSize = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setupLayout();
	}
	
	private void setupLayout()
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int minSize = Math.min(dm.widthPixels, dm.heightPixels);
		
		// screens wider than 600dp get the medium layout
		int screenSize		= (int)((minSize/dm.density));
		int newLayoutSize;
		// Over 600 dp on the shorter side, e.g. 800, picks 2; 600 or less picks 1.
		if (screenSize > 600) {
			newLayoutSize = 2;
		} else {
			newLayoutSize = 1;
		}
		
		// choose layout to use
		switch (newLayoutSize) {
		case 1: 
			setContentView(R.layout.help_files_small);  
			break;
		case 2: 
			setContentView(R.layout.help_files_medium); 
			break;
		default: 
			setContentView(R.layout.help_files_small);   
			break;
		}

		View root = findViewById(R.id.help_files_layout);
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(minSize, LinearLayout.LayoutParams.WRAP_CONTENT);
		root.setLayoutParams(rootParams);
		layoutSize = newLayoutSize;

		// Hidden without a null check, so whichever layout was loaded must contain
		// basic_files_remove or setup throws.
		findViewById(R.id.basic_files_remove			).setVisibility(View.GONE);

		((TextView) findViewById(R.id.help_files2a_text)).setText(R.string.help_files2b);         	

		// The second and third views are optional and are hidden only when present.
		if (findViewById(R.id.basic_files_remove_2			)!=null) {
			findViewById(R.id.basic_files_remove_2			).setVisibility(View.GONE);
		}
		
		if (findViewById(R.id.basic_files_remove_3			)!=null) {
			findViewById(R.id.basic_files_remove_3			).setVisibility(View.GONE);
		}

	}
	
}
