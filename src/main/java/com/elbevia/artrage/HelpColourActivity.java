/*
 * Picks a small or medium help layout from the display's shorter side in dp, pins the root to that
 * side's pixel width, hides whichever basic_colour_remove views the layout has, and fills the
 * metallic help image with a label drawn along a curve. The label bitmap is drawn once and kept in
 * the static metallicBitmap, so later setups reuse it. layoutSize records the chosen layout only
 * after all of this is done.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elbevia.artrage.oils.R;

public class HelpColourActivity extends Activity {

    /**
     * Size class from the last setupLayout, 1 small or 2 medium; -1 until an instance has run
     * setup. Static, so it outlives the activity.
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
		// The test uses the shorter side in dp (int over float density, truncated). For example,
		// 1080 px at density 3 is 360 dp and gives 1, and 1600 px at density 2 is 800 dp and gives
		// 2. Exactly 600 stays small.
		if (screenSize > 600) {
			newLayoutSize = 2;
		} else {
			newLayoutSize = 1;
		}
		
		// choose layout to use
		switch (newLayoutSize) {
		case 1: 
			setContentView(R.layout.help_colour_small);  
			break;
		case 2: 
			setContentView(R.layout.help_colour_medium); 
			break;
		default: 
			setContentView(R.layout.help_colour_small);   
			break;
		}

		View root = findViewById(R.id.help_colour_layout);
		// Width is the shorter side in pixels in either orientation, so rotating does not widen
		// the content; height wraps.
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(minSize, LinearLayout.LayoutParams.WRAP_CONTENT);
		root.setLayoutParams(rootParams);
		
		// Each optional view is hidden only when the loaded layout contains it; layouts without it
		// are left unchanged.
		if (findViewById(R.id.basic_colour_remove			)!=null) {
			findViewById(R.id.basic_colour_remove			).setVisibility(View.GONE);
		}

		if (findViewById(R.id.basic_colour_remove_2			)!=null) {
			findViewById(R.id.basic_colour_remove_2			).setVisibility(View.GONE);
		}
		
		if (findViewById(R.id.basic_colour_remove_3			)!=null) {
			findViewById(R.id.basic_colour_remove_3			).setVisibility(View.GONE);
		}

		ImageView metallicTextImageView		= (ImageView)findViewById(R.id.metallic_text_help);
		if (metallicTextImageView!=null) {
			// Drawn only while the static cache is empty, so every later setup reuses the first
			// bitmap.
			if (metallicBitmap==null) {
				int bitmapSize = (int)(95*MainActivity.displayScale);
				// The oval is twice the bitmap size and centred on its bottom-right corner. The
				// arc from -180 sweeping 90 degrees runs from the bitmap's bottom-left corner
				// round to its top-right corner. For example, displayScale 2 gives a 190 px bitmap
				// and a 380 px oval.
				RectF rectF = new RectF(0, 0, 2*bitmapSize, 2*bitmapSize);
				Path path= new Path();
				path.addArc(rectF, -180, 90);
				
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setStyle(Style.FILL_AND_STROKE);
				paint.setColor(getResources().getColor(R.color.text_dark));
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				paint.setTextSize(getResources().getDimension(R.dimen.medium_textsize));
				paint.setTextAlign(Align.CENTER);
				// Below API level 26 the glyphs are stretched 1.2 times horizontally.
				if ( android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.O) {
					paint.setTextScaleX(1.2f);
				}
				metallicBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Config.ARGB_8888);
				metallicBitmap.eraseColor(Color.TRANSPARENT);
				Canvas tempCanvas	= new Canvas(metallicBitmap);
				String tempString = getResources().getString(R.string.metallic) + " 0%";
				// The positive vertical offset moves the text 1.4 text sizes off the arc toward
				// its centre, which keeps it inside the bitmap.
				tempCanvas.drawTextOnPath(tempString, path, 0, 1.4f*getResources().getDimension(R.dimen.medium_textsize), paint);
			}
			metallicTextImageView.setImageBitmap(metallicBitmap);
		}
		// Set last, so it still holds the previous value while setup runs.
		layoutSize = newLayoutSize;
	}
	
	/**
	 * Cached label image shared by all instances; null until the first setup that finds the
	 * metallic image view.
	 */
	static Bitmap metallicBitmap					= null;
	
}
