/*
 * Shows a dialog that offers either to close or to open the store listing, and both buttons finish
 * the activity. Meanwhile a broadcast receiver for the Start_App action stays registered until
 * onStop or onDestroy. When that broadcast arrives while a painting name or image URI is held, the
 * activity launches MainActivity with it and clears the stored dirty flag. The remaining
 * BaseActivity callbacks do nothing or only log, and the two bitmap factories return a 1x1 bitmap
 * so callers get a non-null result.
 */
package com.elbevia.artrage;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.elbevia.artrage.oils.R;

import java.io.File;

public class SplashActivity extends BaseActivity {
	private Uri pendingUri;
	private String paintingName = "";
	/**
	 * Registered in onCreate without a handler, so onReceive runs on the main thread, and so do
	 * the startAppWithPainting call and its finish.
	 */
	private final BroadcastReceiver startReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArtRageUtil.logWarning("######## SplashActivity BroadcastReceiver onReceive");
			// compareTo("") != 0 is true for any non-empty name, so either a name or a URI is
			// enough to start MainActivity.
			if (paintingName.compareTo("") != 0 || pendingUri != null) {
				startAppWithPainting(paintingName, pendingUri);
				// The dirty flag is cleared only after MainActivity has been started, and commit
				// writes it synchronously.
				SharedPreferences.Editor prefsEdit = ArtRageUtil.preferences.edit();
				prefsEdit.putBoolean("CURRENT_PAINTING_DIRTY", false);
				prefsEdit.commit();
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ArtRageUtil.logWarning("######## SplashActivity onCreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Only an Error is caught here. If registration fails, the receiver is not registered, and
		// the later unregister calls throw IllegalArgumentException, which they swallow.
		try {
			IntentFilter startAppFilter = new IntentFilter();
			startAppFilter.addAction("com.elbevia.Start_App");
			this.registerReceiver(startReceiver, startAppFilter);
			ArtRageUtil.logWarning("######## SplashActivity registerReceiver");
		} catch (Error e) {
			ArtRageUtil.logWarning("couldnt register receiver in onCreate");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.open_painting);
		builder.setMessage(R.string.buy_message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setNegativeButton(R.string.buy_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.elbevia.artrage.playstore"));
				startActivity(i);
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		// The dialog is built either way but shown only while the activity is not already
		// finishing.
		if (!isFinishing()) {
			dialog.show();
		}
		// Set after show; touches outside the dialog no longer dismiss it, so the user leaves it
		// through one of the two buttons.
		dialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void showMemoryWarning() {
	}

	@Override
	public void showGeneralWarning() {
	}

	@Override
	public void showWarningIcon(long show) {
	}

	@Override
	public void showBusy(long type) {
	}

	@Override
	void showToast(final int id) {
		// Posted to the UI thread so the toast is created on the main looper whichever thread
		// calls this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SplashActivity.this, id, Toast.LENGTH_LONG).show();
			}
		});
	}

	/*
	 * Start MainActivity with the given image URI or painting name (copying
	 * the painting from the save folder if needed), or with a blank canvas
	 * otherwise.
	 */
	private void startAppWithPainting(String paintingName2, Uri uri) {
		ArtRageUtil.logWarning("######## SplashActivity startAppWithPaintingName");
		// compareToIgnoreCase against "" is non-zero exactly when the name is non-empty.
		if (paintingName2.compareToIgnoreCase("") != 0) {
			// Copies only when the painting is missing from paintingsDir but present in saveDir;
			// if it is already in paintingsDir, nothing is touched.
			if (!new File(ArtRageUtil.paintingsDir + "/" + paintingName2).exists() && new File(ArtRageUtil.saveDir + "/" + paintingName2).exists()) {
				// paintingsDir is cleared before the copy, not after.
				MainActivity.clearDirectory(ArtRageUtil.paintingsDir);
				// A failed copy only shows a toast; MainActivity is still started below with the
				// same name.
				if (!ArtRageUtil.copyFile(new File(ArtRageUtil.saveDir + "/" + paintingName2), new File(ArtRageUtil.paintingsDir + "/" + paintingName2))) {
					showToast(R.string.could_not_load);
				}
			}
		}
		Intent finalIntent = new Intent(SplashActivity.this, MainActivity.class);
		// CLEAR_TOP reuses a MainActivity already in the task and finishes the activities above
		// it.
		finalIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// A URI wins over a name. With both set, only IMAGE_TO_LOAD_AS_PAINTING is sent, and with
		// neither, MainActivity starts with no extras.
		if (uri != null) {
			finalIntent.putExtra("IMAGE_TO_LOAD_AS_PAINTING", uri.toString());
		} else if (paintingName2.compareToIgnoreCase("") != 0) {
			finalIntent.putExtra("CURRENT_PAINTING_NAME", paintingName2);
		} else {
			ArtRageUtil.logWarning("No intent data, just start ArtRage normally");
		}
		startActivity(finalIntent);
		// The splash finishes itself so back navigation does not return to it.
		finish();
	}

	@Override
	protected void onStop() {
		try {
			ArtRageUtil.logWarning("######## SplashActivity onStop");
			// onStop and onDestroy both unregister; the second call finds the receiver already
			// removed and its IllegalArgumentException is ignored.
			unregisterReceiver(startReceiver);
			ArtRageUtil.logWarning("######## SplashActivity unregisterReceiver2");
		} catch (IllegalArgumentException e) {
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		try {
			ArtRageUtil.logWarning("######## SplashActivity onDestroy");
			// Usually reached after onStop has already unregistered, so the expected
			// IllegalArgumentException is swallowed.
			unregisterReceiver(startReceiver);
			ArtRageUtil.logWarning("######## SplashActivity unregisterReceiver2");
		} catch (IllegalArgumentException e) {
		}
		super.onDestroy();
	}

	@Override
	public void showProgress(long val, long max, String message) {
	}

	@Override
	public void doInvalidateRect(int x, int y, int width, int height) {
		ArtRageUtil.logWarning("NewPaintingActivity: doInvalidateRect");
	}

	@Override
	public void redrawLayers() {
	}

	@Override
	public void doInvalidate() {
		ArtRageUtil.logWarning("NewPaintingActivity: doInvalidate");
	}

	@Override
	public void doReassignBitmap() {
	}

	@Override
	public Bitmap getBitmapForByteArray(byte[] data, boolean b) {
		ArtRageUtil.logWarning("getBitmapForByteArray should not happen in Splash");
		// Returns a 1x1 ARGB_8888 bitmap rather than null, so any caller still receives a usable
		// bitmap.
		return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}

	@Override
	public Bitmap getBitmapForSize(long l0, long l1, long l2, boolean b, boolean c) {
		ArtRageUtil.logWarning("getBitmapForSize should not happen in Splash");
		return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}

	@Override
	public void setCurrentSaveFile(String currentSaveFile) {
	}

	@Override
	public String getCurrentSaveFile() {
		// The splash has no save file, so an empty name is returned.
		return "";
	}

	@Override
	void updateGalleryAdapter(int pos) {
	}

	@Override
	void showToast(String message) {
	}

	@Override
	void afterRenameFile(int pos, File destFile) {
	}

	@Override
	public void changeColourUI(int[] colorInt, boolean primary) {
	}

	@Override
	public void showColourSampler(long colour, long x, long y, long width, long height) {
	}

	@Override
	public void updateSelectedLayer(long layerID) {
	}

	@Override
	public void updateLayerPreview(long layerID) {
	}

	@Override
	public void updateLayerVisibility(long layerID) {
	}

	@Override
	public void updateLayerOpacity(long layerID) {
	}

	@Override
	public void hideColourPreview() {
	}

	@Override
	public void onSamplingToolChanged() {
	}
}
