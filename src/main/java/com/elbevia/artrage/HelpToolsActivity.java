/*
 * Loads the small or medium tools help layout, depending on whether the shorter display side
 * exceeds 600 dp, then pins the root to that side's pixel width and records the choice in
 * layoutSize.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.elbevia.artrage.oils.R;

public class HelpToolsActivity extends Activity {
	
    /**
     * 1 or 2 after setup; -1 before any instance has run setupLayout.
     */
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
		// For example, 1200 px at density 1.5 is 800 dp and gives 2, while 720 px at density 2 is
		// 360 dp and gives 1.
		if (screenSize > 600) {
			newLayoutSize = 2;
		} else {
			newLayoutSize = 1;
		}
		
		// choose layout to use
		switch (newLayoutSize) {
		case 1: 
			setContentView(R.layout.help_tools_small);  
			break;
		case 2: 
			setContentView(R.layout.help_tools_medium); 
			break;
		default: 
			setContentView(R.layout.help_tools_small);   
			break;
		}

		View root = findViewById(R.id.help_tools_layout);
		// Used without a null check, so help_tools_layout must exist in both layouts.
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(minSize, LinearLayout.LayoutParams.WRAP_CONTENT);
		root.setLayoutParams(rootParams);
		layoutSize = newLayoutSize;
		
	}
	
}
