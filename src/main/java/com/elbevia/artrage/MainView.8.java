package com.elbevia.artrage;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v4.print.PrintHelper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

////////////////////////////////////////
///////////////////////////////////////////////////MAIN VIEW CLASS DEFINITION
////////////////////////////////////////

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, MainViewListener {

	public Context mContext;
	protected ArtEngineBridge mActivityCallback;
	protected FrameLayout fullLayout;
	ScrollView menuPopUp;
	TraceController tracingManager;

	// View components
	protected ToolPod toolPod;
	protected ColourPod colourPod;


	protected Bitmap mBitmap;
	protected boolean initiated;
	protected boolean saveOnActivityChange = true;
	protected boolean isUIVisible = true;
	/**
	 * Static, so the lock state is shared by every MainView and toggled by tapping the popup
	 * title.
	 */
	protected static boolean popupLocked;

	private SavePaintingTask savePaintingTask = new SavePaintingTask();
	/**
	 * -1 means no task is running; any other value makes onClick ignore clicks.
	 */
	int currentTask = -1;
	private boolean isToolSizeTouchEvent;

	class ActivatePresetTask extends AsyncTask<String, Void, Boolean> {

		protected void onPreExecute() {
			// Popups are closed and the busy indicator shown before the preset is activated off
			// the UI thread.
			showBusy(0L);
			closePopUp(false, false);
		}

		protected Boolean doInBackground(String... presetNames) {
			return activateThisPreset(presetNames[0]);
		}

		protected void onPostExecute(Boolean activated) {
			// Settings are reloaded before the popup is refreshed, so it shows the activated
			// preset's values.
			settingsManager.reload();
			updateSettingsPopUp();
			showBusy(2L);
		}
	}

	private class GalleryLoadTask extends AsyncTask<Void, Void, Void> {
		long startTime = 0L;

		protected void onPreExecute() {
			startTime = new Date().getTime();
		}

		protected Void doInBackground(Void... values) {
			String[] fileNames = ArtRageUtil.listPaintingFiles();
			// The entry list is replaced on every load, on the background thread.
			ArtRageUtil.entries = new ArrayList<>();
			for (int i = 0; i < fileNames.length; i++) {
				if (fileNames[i] != null) {
					// Zero-length files are deleted instead of listed; a missing file also reports
					// length 0 and lands in the delete branch.
					if (new File(ArtRageUtil.saveDir + fileNames[i]).length() > 0L) {
						ArtRageUtil.entries.add(new PaintingEntry(fileNames[i]));
					} else {
						// empty painting files are removed
						new File(ArtRageUtil.saveDir + fileNames[i]).delete();
					}
				}
			}
			// Called from the background thread, before galleryLoaded is set.
			GalleryActivity.invalidate();
			return null;
		}

		protected void onPostExecute(Void v) {
			// Set on the UI thread only once the list has been rebuilt.
			galleryLoaded = true;
		}
	}

	private void saveCurrentCanvasToFile() {
		// A fixed name in the public Pictures directory, so each export overwrites the last one.
		String name = Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES) + "/test.png";
		// exports to file
		try {
			FileOutputStream fos = new FileOutputStream(name);
			// PNG is lossless, so the quality value 90 has no effect here.
			mBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			if (mActivityCallback != null)
				mActivityCallback.setTitle(name);

			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void showToolSizePopUp() {
		int maxSize = 100;
		int minSize = 1;

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getResources().getString(R.string.tool_size) + ":");

		LinearLayout inputDialog = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.tool_size_popup, new LinearLayout(mContext), false);

		final EditText input = (EditText) inputDialog.findViewById(R.id.tool_size_edit_text);
		// Prefilled as a whole percent of getLayerOpacity(2), for example 0.35 shows "35".
		input.setText("" + (int) (mActivityCallback.getLayerOpacity(2) * 100.0f));
		builder.setView(inputDialog);
		input.selectAll();
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				int value = 0;
				try {
					value = Integer.parseInt(input.getText().toString());
				} catch (NumberFormatException e) {
					value = (int) (mActivityCallback.getLayerOpacity(2) * 100.0f);
				}
				// The typed value is clamped to 1..100, so "250" becomes 100 and "0" becomes 1;
				// text that does not parse falls back to the current value.
				value = Math.max(1, Math.min(100, value));

				if (value >= minSize && value <= maxSize) {
					// changeToolSize takes a fraction and setToolSize the percent, so 40 passes
					// 0.4 and 40.
					MainView.this.changeToolSize((float) value / 100.0f);
					MainView.this.setToolSize(value, true, true);
				}

			}
		});

		builder.setNegativeButton(R.string.cancel, null);
		final AlertDialog dialog = builder.create();

		input.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);

					// Enter hides the keyboard and then goes through the OK button, so parsing and
					// clamping happen in one place.
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					return true;
				} else
					return false;
			}
		});

		// The dialog is shown only with a callback that is not locked; the calls after this one
		// still run on a dialog that was not shown.
		if (mActivityCallback != null && !mActivityCallback.isLocked())
			dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * 0 means no action in progress; any other value makes onClick ignore clicks.
	 */
	public int currentAction = 0;

	@Override
	public void onClick(View view) {
		// Clicks before initialisation do nothing; after it, any click cancels sampling, even one
		// that is then ignored.
		if (!initiated)
			return;
		cancelSampling();

		// clicks are ignored while the UI is hidden or busy
		if (isUIVisible == false || currentAction != 0 || currentTask != -1) {
			view.getId();
			return;
		}
		int id = view.getId();

		if (id == R.id.ic_samples) {
			setSwatchSelectionMode(false, true);
			showPopUp(view);
		}

		else if (id == R.id.ic_layers) {
			showPopUp(view);
		}

		else if (id == R.id.ic_refs) {
			showPopUp(view);
		}

		else if (id == R.id.ic_new_painting) {
			closePopUp(false, false);
			saveOnActivityChange = false;
			promptToSaveThenCreateNewPainging();
		}

		else if (id == R.id.ic_gallery) {
			closePopUp(true, false);
			openGallery();
		}

		else if (id == R.id.ic_system) {
			// Save is clickable only when the painting is marked dirty or isLayerLinked(5, false)
			// holds; otherwise it is greyed out and not clickable.
			if (ArtRageUtil.preferences.getBoolean("CURRENT_PAINTING_DIRTY", false) || mActivityCallback.isLayerLinked(5, false)) {
				menuPopUp.findViewById(R.id.ic_save_painting).setClickable(true);
				((TextView) menuPopUp.findViewById(R.id.ic_save_painting_text)).setTextColor(getResources().getColor(R.color.text_dark));
			} else {
				menuPopUp.findViewById(R.id.ic_save_painting).setClickable(false);
				((TextView) menuPopUp.findViewById(R.id.ic_save_painting_text)).setTextColor(Color.LTGRAY);
			}
			showPopUp(view);
		}

		else if (id == R.id.ic_help) {
			mActivityCallback.setUndoEnabled(false);
			closePopUp(false, false);
		}

		// popup_container
		else if (id == R.id.popup_container) {
			closePopUp(false, false);
		}

		// popup lock
		else if (id == R.id.popup_title_layout) {
			popupLocked = !popupLocked;
			((ImageButton) fullLayout.findViewById(R.id.popup_lock)).setImageResource(popupLocked ? R.drawable.lock_tray_tmp : R.drawable.unlock_tray_tmp);
		}

		// precise_colour_picker_layout
		else if (id == R.id.precise_colour_picker_layout) {
			colourPod.applyPrecisePicker();
		}

		// Tracing panel
		else if (id == R.id.trace_settings) {
			showListOfOptions(view);
		}

		else if (id == R.id.ic_undo || id == R.id.ic_undo_basic) {
			// The Boolean is true for the undo ids.
			new UndoRedoTask().execute(new Boolean[] { view.getId() == R.id.ic_undo || view.getId() == R.id.ic_undo_basic });
		}

		else if (id == R.id.ic_redo || id == R.id.ic_redo_basic) {
			// For the redo ids the same expression is false, so the task is told to redo.
			new UndoRedoTask().execute(new Boolean[] { view.getId() == R.id.ic_undo || view.getId() == R.id.ic_undo_basic });
		}

		else if (id == R.id.tool_settings_presets_button) {
			// Disabled at once so repeated taps cannot start a second presets popup.
			view.setClickable(false);
			view.setEnabled(false);
			ArtRageUtil.logWarning("open Presets PopUp : " + ArtRageUtil.preferences.getStringSet("HIDDEN_PRESETS", new HashSet<String>()).toString());
			setPresetSeletionMode(false, true);
			String name = mActivityCallback.getLayerName(1);
			// A trailing ".mp3" is cut off, four characters, so "Soft.mp3" is stored as "Soft" for
			// the default brush type.
			if (name.endsWith(".mp3"))
				name = name.substring(0, name.length() - 4);
			PresetManager.presetNames.put(ArtRageUtil.defaultBrushType, name);
			ArtRageUtil.logVerbose("set selected preset1: " + name + "(" + ArtRageUtil.defaultBrushType + ")");
			showPresetsPopup(view);
		} else if (id == R.id.buy_artrage_button) {
			mActivityCallback.closeCanvas();
		}

		else if (id == R.id.tool_size_display_layout) {
			// Opens the size dialog only when this touch was not flagged as a tool size touch
			// event.
			if (!isToolSizeTouchEvent)
				showToolSizePopUp();
		}

		else if (id == R.id.tool_pod) {
			toolPod.togglePod(true);
		}

		else if (id == R.id.basic_menu_button) {
			showBasicMenu();
		}

		else if (id == R.id.ic_upgrade_info) {
			mActivityCallback.setUndoEnabled(true);
		}

		else if (id == R.id.ic_pen_up_post) {
			closePopUp(false, false);
			mActivityCallback.flushEdits();
		}

		else if (id == R.id.ic_share) {
			closePopUp(false, false);
			askForSaveThenSharePainting(0, false);
		}

		else if (id == R.id.ic_save_painting_as) {
			savePaintingAs("");
		}

		else if (id == R.id.ic_save_painting) {
			closePopUp(false, false);
			doSavePaintingTask(MenuAction.NONE, "", "", true);
		}

		else if (id == R.id.ic_settings_action) {
			saveOnActivityChange = false;
			Intent userActivity = new Intent(mContext, CustomPreferenceActivity.class);
			((MainActivity) mContext).startActivityForResult(userActivity, 18);
			closePopUp(true, false);
		}

		else if (id == R.id.ic_settings) {
			updateToolPreviewImage(true);
			showPopUp(view);
		} else if (id == R.id.btn_save_prompt) {
			hideSavePrompt();
			if (mActivityCallback != null)
				mActivityCallback.hideToolbar();
			// A fresh task each time, since an AsyncTask instance can be executed only once.
			savePaintingTask = new SavePaintingTask();
			savePaintingTask.showDialog = true;
			savePaintingTask.execute(new MenuAction[] {});
		} else if (id == R.id.btn_close_save_prompt) {
			hideSavePrompt();
			if (mActivityCallback != null)
				mActivityCallback.hideToolbar();
		} else if (id == R.id.ic_overlay_done) {
			tracingManager.dismissOverlay();
		} else if (id == R.id.ic_overlay_reset) {
			tracingManager.finishTrace();
		} else if (id == R.id.ic_overlay_cancel) {
			tracingManager.cancelTrace();
		}

	}

	// shares the current painting as ptg (0), jpeg (1) or png (2)
	private void shareFile(int format) {

		String fileName = ArtRageUtil.currentName;
		String filePath = ArtRageUtil.saveDir + fileName;
		File ptgFile = new File(filePath);
		// If the painting file does not exist, nothing is shared.
		boolean success = new File(filePath).exists();

		if (success) {
			if (format == 1 || format == 2) {
				success = true;
				try {

					final long layerSelectIds[] = { -1, -1 };
					long[] ids = mActivityCallback.getSelectedLayerIds();
					// An image is written only when both values from getSelectedLayerIds are
					// positive; they are used as width and height.
					if (ids[0] > 0 && ids[1] > 0) {
						Bitmap selectedLayerCanvas = Bitmap.createBitmap((int) (ids[0]), (int) (ids[1]), Bitmap.Config.ARGB_8888);
						mActivityCallback.findMatchingRegions(selectedLayerCanvas, filePath, layerSelectIds[0], layerSelectIds[1]);

						if (format == 1) {
							// draw on a white background
							Bitmap bgCanvas = Bitmap.createBitmap(selectedLayerCanvas.getWidth(), selectedLayerCanvas.getHeight(), Bitmap.Config.ARGB_8888);
							// JPEG has no alpha channel, so the layer is drawn over an opaque
							// white bitmap first; transparent pixels would otherwise not come out
							// white.
							bgCanvas.eraseColor(Color.WHITE);
							Bitmap combineCanvas = Bitmap.createBitmap(selectedLayerCanvas.getWidth(), selectedLayerCanvas.getHeight(), selectedLayerCanvas.getConfig());
							Canvas canvas = new Canvas(combineCanvas);
							canvas.drawBitmap(bgCanvas, new Matrix(), null);
							canvas.drawBitmap(selectedLayerCanvas, new Matrix(), null);

							selectedLayerCanvas = combineCanvas;
						}

						if (selectedLayerCanvas != null && selectedLayerCanvas.getWidth() > 0 && selectedLayerCanvas.getHeight() > 0) {
							filePath = ArtRageUtil.getSharedFilePath(fileName, format == 1);
							success = true;

							FileOutputStream fos = new FileOutputStream(filePath);
							ArtRageUtil.logVerbose("Filename :" + filePath);
							// The JPEG path quality is 90; success follows the result of compress.
							success = selectedLayerCanvas.compress(format == 1 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, fos);

							if (mActivityCallback != null)
								mActivityCallback.setTitle(filePath);
							fos.close();

							ptgFile = new File(filePath);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (format == 0) {
				ArtRageUtil.logWarning("int: " + (new File(ArtRageUtil.paintingsDir + fileName).lastModified()) + ", ext: " + ptgFile.lastModified());
				// A ptg share first asks to save when isLayerLinked(5, false) holds, the gallery
				// list is empty, or the painting is marked dirty; the share then happens from
				// SaveAndSharePtgTask instead of below.
				boolean showSavePrompt = mActivityCallback.isLayerLinked(5, false) || ArtRageUtil.entries.size() <= 0;
				showSavePrompt = showSavePrompt || ArtRageUtil.preferences.getBoolean("CURRENT_PAINTING_DIRTY", false);

				if (showSavePrompt) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(getResources().getStringArray(R.array.gallery_export_share)[0]);
					builder.setMessage(R.string.save_painting_message);

					final File fileCopy = ptgFile;
					final String pathCopy = filePath;
					builder.setPositiveButton(R.string.save_painting, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ArtRageUtil.logWarning("-----------shareFile: " + fileCopy + " / " + pathCopy);

							SaveAndSharePtgTask task = new SaveAndSharePtgTask();
							String name = ArtRageUtil.saveDir + fileName;
							task.paintingFile = new File(name);
							task.shareName = name;
							task.execute(new Void[] {});
						}
					});
					builder.setNegativeButton(R.string.cancel, null);

					AlertDialog alert = builder.create();
					if (mActivityCallback != null && !mActivityCallback.isLocked()) {
						alert.show();
					}
					alert.setCanceledOnTouchOutside(true);
					return;// wait for the painting to be saved
				}
			}
		}
		if (success)
			sharePaintingFile(format, ptgFile, filePath);
	}

	private void sharePaintingFile(final int format, File ptgFile, String filePath) {
		ArtRageUtil.logWarning("-----------sharePaintingFile 1");
		Intent sendIntent = new Intent(Intent.ACTION_SEND);

		switch (format) {
		case 0:
			sendIntent.setType("file/ptg");
			break;
		case 1:
			sendIntent.setType("image/jpeg");
			break;
		case 2:
			sendIntent.setType("image/png");
			break;
		default:
			break;
		}

		// A ptg under paintingsDir is copied into the share directory before sending; if the copy
		// fails, the original file and path are used.
		if (format == 0 && filePath.contains(ArtRageUtil.paintingsDir)) {
			// ptg files are copied to the share folder first
			String sharePath = filePath.replace(ArtRageUtil.paintingsDir, com.elbevia.artrage.MainActivity.getShareDir());
			File pf = new File(sharePath);
			if (ArtRageUtil.copyFile(ptgFile, pf)) {
				filePath = sharePath;
				ptgFile = pf;
			}
		}

		ArtRageUtil.logWarning("-----------sharePaintingFile 2");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.painting) + ": "
				+ new File(filePath).getName());

		final File ptgFile1 = ptgFile;
		File streamFile = new File(filePath);
		if (!streamFile.exists())
			return;
		try {
			// The authority must match a FileProvider declared for this package; a file outside
			// its configured paths throws IllegalArgumentException, and then nothing is shared.
			sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, "com.elbevia.artrage.oils", streamFile));
			sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		}
		ArtRageUtil.logWarning("-----------sharePaintingFile 3");
		final Intent finalIntent = sendIntent;
		// Files over 1,000,000 bytes get a confirmation showing the size in MB first, for example
		// 2,345,678 bytes shows "2.35MB"; smaller files go straight to handleIntentResult without
		// a chooser.
		if (ptgFile1.exists() && ptgFile1.length() > 1000000) {
			ArtRageUtil.logWarning("-----------sharePaintingFile 4");
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.share);
			builder.setMessage(getResources().getString(R.string.file_email_big) + "\n\n" + getResources().getString(R.string.file_size) + ": "
					+ new DecimalFormat("###.##").format((float) ptgFile1.length() / (float) 1000000) + "MB");
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						ArtRageUtil.logWarning("-----------sharePaintingFile 4a");
						// The chooser title is taken from gallery_export_share by format index, so
						// that array must stay in the order ptg, jpeg, png.
						mContext.startActivity(Intent.createChooser(finalIntent, getResources().getStringArray(R.array.gallery_export_share)[format]));
					} catch (android.content.ActivityNotFoundException e) {
						Toast.makeText(mContext, R.string.intent_not_found, Toast.LENGTH_LONG).show();
					} catch (Error e) {
						Toast.makeText(mContext, "Could not share the painting at this time. Please save your work, restart the app and try again.", Toast.LENGTH_LONG)
								.show();
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, null);

			if (mActivityCallback != null && !mActivityCallback.isLocked()) {
				builder.show();
			}
		} else if (new File(filePath).exists()) {
			try {
				ArtRageUtil.logWarning("-----------sharePaintingFile 5: " + filePath);
				mActivityCallback.handleIntentResult(finalIntent, format, filePath);
			} catch (android.content.ActivityNotFoundException e) {
				Toast.makeText(mContext, R.string.intent_not_found, Toast.LENGTH_LONG).show();
			} catch (Error e) {
				Toast.makeText(mContext, "Could not share the painting at this time. Please save your work, restart the app and try again.", Toast.LENGTH_LONG).show();
			}
		}

	}

	private void printCanvas() {
		PrintHelper photoPrinter = new PrintHelper(mContext);
		photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);

		final long layerSelectIds[] = { -1, -1 };
		long[] ids = mActivityCallback.getSelectedLayerIds();
		// Prints only when both width and height are positive.
		if (ids[0] > 0 && ids[1] > 0) {
			Bitmap selectedLayerCanvas = Bitmap.createBitmap((int) (ids[0]), (int) (ids[1]), Bitmap.Config.ARGB_8888);
			mActivityCallback.setBackgroundBitmap(selectedLayerCanvas);
			photoPrinter.printBitmap("ArtRage Canvas Print (" + ArtRageUtil.currentName + ")", selectedLayerCanvas);
		}
	}

	enum MenuAction {
		SHARE, NEWPAINTING, BUYARTRAGE, NONE, IMAGETOPAINTING, OPENGALLERY
	}

	private class SaveAndSharePtgTask extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {
			// The save is started here on the UI thread and doInBackground does nothing, so
			// onPostExecute runs only after doSavePaintingTask has returned.
			doSavePaintingTask(MenuAction.NONE, "", "", true);
		}

		protected Void doInBackground(Void... values) {
			return null;
		}

		File paintingFile;
		String shareName = "";

		protected void onPostExecute(Void v) {
			ArtRageUtil.logWarning("-----------SavePaintingAndSharePtgTask onPostExecute: " + paintingFile.getAbsolutePath() + "[" + paintingFile.exists() + "]");
			// Shares only when the saved file exists and a share name was set.
			if (paintingFile != null && paintingFile.exists() && !shareName.equalsIgnoreCase("")) {
				ArtRageUtil.logWarning("-----------SavePaintingAndSharePtgTask before sharePaintingFile");
				sharePaintingFile(0, paintingFile, shareName);
			}
		}

	}

}
