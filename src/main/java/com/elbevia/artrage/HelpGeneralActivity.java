/*
 * Builds the general help screen. It works out a size class from the shorter display side in dp,
 * but every switch branch loads the same small layout, so the class only ends up in layoutSize. It
 * then pins the root width, hides whichever listed views the layout contains, and sets the tool
 * pod image to the oil tool drawable when that image view exists.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elbevia.artrage.oils.R;

public class HelpGeneralActivity extends Activity {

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
		
		// screens wider than 600dp count as medium size
		int screenSize		= (int)((minSize/dm.density));
		int newLayoutSize;
		if (screenSize > 600) {
			newLayoutSize = 2;
		} else {
			newLayoutSize = 1;
		}
		
		// choose layout to use
		switch (newLayoutSize) {
		// All three cases load help_general_small, so a wide screen gets the same layout as a
		// narrow one.
		case 1: 
			setContentView(R.layout.help_general_small);  
			break;
		case 2: 
			setContentView(R.layout.help_general_small); 
			break;
		default: 
			setContentView(R.layout.help_general_small);   
			break;
		}

		View root = findViewById(R.id.help_general_layout);
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(minSize, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Width is pinned to the shorter side in pixels in both orientations, e.g. 1080 on a
		// 1080x1920 screen.
		root.setLayoutParams(rootParams);
		layoutSize = newLayoutSize;
		
		// Each lookup is checked before hiding, so ids the layout lacks are skipped instead of
		// failing.
		if (findViewById(R.id.basic_general_remove			)!=null) {
			findViewById(R.id.basic_general_remove			).setVisibility(View.GONE);
		}

		if (findViewById(R.id.basic_general_remove_2			)!=null) {
			findViewById(R.id.basic_general_remove_2			).setVisibility(View.GONE);
		}
		
		if (findViewById(R.id.basic_general_remove_3			)!=null) {
			findViewById(R.id.basic_general_remove_3			).setVisibility(View.GONE);
		}

		if (findViewById(R.id.basic_general_remove_4			)!=null) {
			findViewById(R.id.basic_general_remove_4			).setVisibility(View.GONE);
		}

		if (findViewById(R.id.help_general_text_11b)!=null) {
			findViewById(R.id.help_general_text_11b)	.setVisibility(View.GONE);
		}
		
		// The drawable is replaced only when the layout has this image view.
		if (findViewById(R.id.help_tool_pod_tool_image) != null){
			((ImageView)findViewById(R.id.help_tool_pod_tool_image)).setImageResource(R.drawable.ic_tool_oil2);
		}
		
	}
	
}
