/*
 * Shows the upgrade help screen, with its layout chosen by the same 600 dp rule as the other help
 * screens. A click starts the purchase through MainActivity.mainView, but first offers to save
 * when the painting may hold unsaved work. The class extends BaseActivity, and each callback it
 * overrides here does nothing except log a warning, return an empty file name, or return a 1x1
 * bitmap.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import com.elbevia.artrage.oils.R;

import java.io.File;

public class HelpUpgradeActivity extends BaseActivity {

	/**
	 * The dialog is skipped only when GetBackboneDataFlag(5L, false) is false and the stored
	 * CURRENT_PAINTING_DIRTY preference is false; a missing preference counts as false. If either
	 * is true, the save prompt appears.
	 */
	public void onClick(View v)
	{
		// buy straight away unless the current painting may need saving first
		if (!GetBackboneDataFlag(5L,false) 
				&& !ArtRageUtil.preferences.getBoolean("CURRENT_PAINTING_DIRTY", false))
		{
			MainActivity.mainView.goToMarketToBuyArtRage();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(HelpUpgradeActivity.this);
			builder.setTitle(R.string.save_painting_message);
			builder.setItems(getResources().getStringArray(R.array.save_painting_array),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 saves from help and then buys, item 1 buys without saving, and any
					// other index does nothing. The order of save_painting_array must match these
					// indexes.
					if(which == 0) 
					{
						MainActivity.mainView.doSavePaintingFromHelpThenBuy();
					} 
					else if(which == 1) 
					{
						MainActivity.mainView.goToMarketToBuyArtRage();
					}       
				}
			});    	
			// Cancel has no listener, so it only dismisses the dialog.
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog alert = builder.create();
			// The dialog is shown only while the activity is not finishing.
			// setCanceledOnTouchOutside is applied to the dialog object in both cases.
			if (!isFinishing()) {
				alert.show();            	
			}
			alert.setCanceledOnTouchOutside(true);	
		}
	}
	
    /**
     * Size class from the last setupLayout, 1 or 2; -1 until setup has run.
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
		// An 800 dp shorter side picks the medium layout; 600 dp or less picks small.
		if (screenSize > 600) {
			newLayoutSize = 2;
		} else {
			newLayoutSize = 1;
		}
		
		// choose layout to use
		switch (newLayoutSize) {
		case 1: 
			setContentView(R.layout.help_upgrade_small);  
			break;
		case 2: 
			setContentView(R.layout.help_upgrade_medium); 
			break;
		default: 
			setContentView(R.layout.help_upgrade_small);   
			break;
		}

		View root = findViewById(R.id.help_upgrade_layout);
		LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(minSize, LinearLayout.LayoutParams.WRAP_CONTENT);
		root.setLayoutParams(rootParams);
		layoutSize = newLayoutSize;
		
	}
	
	
	/**
	 * Invalidation requests only log a warning; nothing is redrawn.
	 */
	@Override
	public void doInvalidateRect(int left, int top, int right, int bottom) {
		ArtRageUtil.logWarning("HelpUpgradeActivity: doInvalidateRect");
	}

	@Override
	public void doInvalidate() {
		ArtRageUtil.logWarning("HelpUpgradeActivity: doInvalidate");
	}


	@Override
	public void redrawLayers() {
	}

	@Override
	public void doReassignBitmap() {
	}

	@Override
	public void updateLayerPreview(long layer) {
	}

	@Override
	public void updateSelectedLayer(long layer) {
	}

	@Override
	public void updateLayerVisibility(long layer) {
	}

	@Override
	public void updateLayerOpacity(long layer) {
	}

	@Override
	public void showWarningIcon(long layer) {
	}

	@Override 
	void showToast(final int string) {
	}

	@Override 
	void showToast(final String string) {
	}

	@Override
	public void showGeneralWarning() {
	}

	@Override
	public void showMemoryWarning() {
	}

	@Override
	public void showBusy(long b) {
	}

	@Override
	public void showProgress(long p, long steps, String type) {
	}


	@Override
	public void showColourSampler(long b, long x, long y, long d, long f) {
	}

	@Override
	public void hideColourPreview() {
	}

	@Override
	public void changeColourUI(int[] colournumbers, boolean showSurface) {
	}

	@Override
	public void setCurrentSaveFile(String s) {
	}

	/**
	 * Returns an empty string rather than null, so callers always get a non-null name.
	 */
	@Override
	public String getCurrentSaveFile() {
		return "";
	}

	@Override
	void afterRenameFile(int mode, File newName) {
	}

	@Override
	void updateGalleryAdapter(int mode) {
	}

	@Override
	public void onSamplingToolChanged() {
	}

	/**
	 * Logs a warning and returns a fresh 1x1 ARGB_8888 bitmap, so callers expecting a bitmap still
	 * receive one.
	 */
	@Override
	public Bitmap getBitmapForSize(long width, long height, long visibleLayersOnly, boolean useExistingBitmaps, boolean createThumb) {
		ArtRageUtil.logWarning("getBitmapForSize should not happen in Help");
		return Bitmap.createBitmap(1,1, Config.ARGB_8888);
	}
	
	@Override
	public Bitmap getBitmapForByteArray(byte[] src,boolean thumbnail) {
		ArtRageUtil.logWarning("getBitmapForByteArray should not happen in Help");
		return Bitmap.createBitmap(1,1, Config.ARGB_8888);
	}
	

}
