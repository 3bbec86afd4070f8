package com.elbevia.artrage;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, MainViewListener {

	protected ArtEngineBridge mActivityCallback;
	public Context mContext;
	protected RefsCanvasView refsCanvas;
	protected static boolean galleryLoaded;

	// Local widgets, services, resources and such:
	protected FrameLayout fullLayout;
	protected LinearLayout refTracePopUp;
	protected ImageView selectedToolImage, brushProxyImage;
	protected LinearLayout refsCanvasContainer;
	protected ColourPod colourPod;
	private Bitmap mytoolPreviewBitmap;
	protected ToolPod toolPod;
	Animation.AnimationListener refFadeListener;
	protected static List<ReferenceLayer> refsCollection = new ArrayList<ReferenceLayer>();
	protected ReferenceAdapter refsAdapter;

	static SwatchAdapter swatchAdapter;

	// State:
	protected float hue = 168f;
	protected float saturation = 1f;
	protected float light = 1f;
	protected Handler handler = new Handler();
	protected Timer t;
	protected boolean saveOnActivityChange = true;
	protected boolean isUIVisible = true;
	private LoadPaintingTask closeGalleryTask = new LoadPaintingTask();
	/**
	 * 0 means idle; ToolPreviewTask sets it to 9 while it builds a preview.
	 */
	public int currentAction = 0;

	boolean alreadyShowingChoice;
	LayersManager layersManager;
	ToolSettingsPanel settingsManager;
	TraceController tracingManager;

	enum MenuAction {
		SHARE, NEWPAINTING, BUYARTRAGE, NONE,
		IMAGETOPAINTING, OPENGALLERY
	} // Available menu actions

	// System menu related variables
	ScrollView menuPopUp;
	private LinearLayout popup_body;
	private ListView refsList;

	class PresetLoadTask extends AsyncTask {
		@Override
		protected void onPreExecute() {
			showBusy(0);
			closePopUp(false, false);
		}

		protected Boolean activatePreset(String... btnTags) {
			return activateThisPreset(btnTags[0]);
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			// The cast only works because execute is always given a String[]; an Object[] would
			// throw ClassCastException, and an empty array fails at btnTags[0].
			return activatePreset((String[]) arg0);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onPresetActivated((Boolean) result);
		}

		protected void onPresetActivated(Boolean result) {
			settingsManager.resetSettings();// reset settings options
			updateSettingsPopUp();
			showBusy(2);
		}
	}

	public void loadPaintingFromSplash(String paintingName) {
		// The copy happens only when the painting is missing from paintingsDir but present in
		// saveDir; otherwise the existing file is used.
		if (!new File(ArtRageUtil.paintingsDir + "/" + paintingName).exists()
				&& new File(ArtRageUtil.saveDir + "/" + paintingName).exists()) {
			// Clear the paintings dir before copying the painting into it
			MainActivity.clearDirectory(ArtRageUtil.paintingsDir);

			boolean copied = ArtRageUtil.copyFile(
					new File(ArtRageUtil.saveDir + "/" + paintingName), new File(
							ArtRageUtil.paintingsDir + "/" + paintingName));

			if (!copied && mActivityCallback != null) {
				mActivityCallback.setToolIndex(R.string.could_not_load);
			}
		}
		// A fresh task is made each time because an AsyncTask can execute only once. The load runs
		// even when the copy above failed.
		closeGalleryTask = new LoadPaintingTask();
		closeGalleryTask.fromGallery = true;
		closeGalleryTask.execute(new String[] { paintingName });
	}

	void loadPaintingByPosition(int position) {
		new OpenGalleryPaintingTask().execute(new Integer[] { Integer.valueOf(position) });
	}

	void loadPainting(String paintingName) {
		// Delete the sharing temporary directory.
		MainActivity.clearDirectory(Environment.getExternalStorageDirectory() + "/ArtRage/tmp/");

		// Clear the paintings dir before copying the painting into it
		MainActivity.clearDirectory(ArtRageUtil.paintingsDir);

		File srcFile = new File(ArtRageUtil.saveDir + "/" + paintingName);
		File destFile = new File(ArtRageUtil.paintingsDir + "/" + paintingName);

		if (!srcFile.exists()) {
			if (mActivityCallback != null) {
				mActivityCallback.setToolIndex(R.string.could_not_load);
			}
			return;
		}

		try {
			destFile.createNewFile();
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		}
		// Each failure reports could_not_load and returns, so the orientation, bitmap and name
		// steps run only after a successful copy.
		if (!ArtRageUtil.copyFile(srcFile, destFile)) {
			if (mActivityCallback != null) {
				mActivityCallback.setToolIndex(R.string.could_not_load);
			}
			return;
		}
		updateCurrentOrientation();
		if (!mActivityCallback.renameLayer(2L, paintingName)) {
			if (mActivityCallback != null) {
				mActivityCallback.setToolIndex(R.string.could_not_load);
			}
			return;
		}
		reassignBitmap();
		setCurrentPaintingName(paintingName);
		resetCanvasSizeAndPos(null);
		loadRefImagesFromProject();
		loadTracingPreviewFromProject();
	}

	public void updateCurrentOrientation() {
		// With a single layer the rotation is advanced by one step, wrapping
		// back to 0 after 3.
		Display display = ArtRageUtil.display;
		// getRotation returns 0–3. The resulting value is passed to selectLayer as a long.
		int cOrientation = display.getRotation();

		int numberOfLayers = mActivityCallback.getLayerCount();
		if (numberOfLayers == 1)
		{
			cOrientation++;
			if (cOrientation > 3) {
				cOrientation = 0;
			}
		}
		mActivityCallback.selectLayer((long) cOrientation);
	}

	private void createSettingsPopUp() {
		settingsManager = new ToolSettingsPanel(this, mActivityCallback);
	}

	private void createMenuPopUp() {
		menuPopUp = (ScrollView) LayoutInflater.from(mContext).inflate(R.layout.system_popup, popup_body, false);
		menuPopUp.findViewById(R.id.ic_pen_up_post).setVisibility(View.GONE);
	}

	/**
	 * Creates the reference image pop up via an XML file
	 */
	private void createReferencesPopUp() {
		refTracePopUp = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.ref_trace_popup,
				new LinearLayout(mContext), false);
		refsList = (ListView) refTracePopUp.findViewById(R.id.refs_base);

		refsCollection = new ArrayList<ReferenceLayer>();
		refsAdapter = new ReferenceAdapter(mContext, refsCollection);
		refsList.setAdapter(refsAdapter);

		// Add the reference image canvas programmatically
		if (refsCanvas == null) {
			refsCanvas = new RefsCanvasView(mContext, this);

			refsCanvasContainer = (LinearLayout) fullLayout.findViewById(R.id.refsContainer);
			refsCanvasContainer.addView(refsCanvas);
		}
		// Import project reference images
		loadRefImagesFromProject();
	}

	/**
	 * Sets the list view height to fit all its items. Needs to be called again
	 * after every change in the number of reference items.
	 */
	public void setRefsListHeight() {
		if (refsAdapter == null || refsList == null)
			return;
		int totalHeight = 0;
		View item = null;
		int totalW = refsList.getWidth();
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(totalW, View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < refsAdapter.getCount(); i++) {
			// The previous row is passed back in as the convert view, so at most one row view is
			// inflated for measuring; layout params are set only on the first pass.
			item = refsAdapter.getView(i, item, refsList);
			if (i == 0) {
				item.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			item.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
			totalHeight += item.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = refsList.getLayoutParams();
		// Example: three 60px rows with a 2px divider give 180 + 2*2 = 184.
		int sumDividers = refsList.getDividerHeight() * (refsList.getCount() - 1);
		totalHeight += sumDividers;
		params.height = totalHeight;
		refsList.setLayoutParams(params);
	}

	private void loadTracingPreviewFromProject() {
		createTracePopUp();
	}

	private void loadRefImagesFromProject() {
		refsCanvas.clearRefs();
		// The list is emptied in place rather than replaced, because refsAdapter holds this same
		// list instance.
		refsCollection.removeAll(refsCollection);

		// Posted so the redraw and height update run on the UI thread after the current work, once
		// refsList has been laid out and has a width.
		post(new Runnable() {
			public void run() {
				refsCanvas.invalidate();
				refsCanvasContainer.invalidate();
				setRefsListHeight();
			}
		});
	}

	private void loadTraceImageFromProject() {
		tracingManager.hasTrace();
	}

	private float[] getNewRefPos(int w, int h) {
		float[] values = new float[6];

		Random random = new Random();
		Point size = getDisplaySize();
		int screenW = size.x;
		int screenH = size.y;
		
		float scale;
		if (w > h)
			scale = (float) ((float) screenW / (screenW > screenH ? 3.0f : 2.0f)) / (float) w;
		else
			scale = (float) ((float) screenH / (screenW > screenH ? 2.0f : 3.0f)) / (float) h;

		values[0] = w * scale;
		values[1] = h * scale;
		values[2] = 0f; // rotation

		// Offset the position by a small random amount.
		values[3] = w / 2 + (random.nextFloat() * 70);
		values[4] = h / 2 + (random.nextFloat() * 70);
		values[5] = scale;
		return values;
	}

	private void createLayersPopUp() {
		layersManager = new LayersManager(this, mActivityCallback);

	}

	private void createToolsPopUp() {
		toolPod = (ToolPod) fullLayout.findViewById(R.id.ic_tools_new);
		toolPod.setParent(this);

		((ScrollView) fullLayout.findViewById(R.id.tools_list)).fullScroll(View.FOCUS_DOWN);

		fullLayout.findViewById(R.id.tool_size_display_layout).setOnTouchListener(this);

		// Assign a min width to the tool size display layout, scaled by the font scale
		float test = this.getResources().getConfiguration().fontScale;
		// Example: 47 * displayScale 2.0 * fontScale 1.15 = 108.1, truncated to 108px.
		int myMinWidth = (int) (47 * MainActivity.displayScale * test);
		fullLayout.findViewById(R.id.tool_size_display_layout).setMinimumWidth(myMinWidth);
	}

	private void createTracePopUp() {
		tracingManager = new TraceController(this, mActivityCallback);
	}

	public void changeToSwatch(int swatchIndex) {
		int col = swatchAdapter.getSwatchColor(swatchIndex);
		float[] hsv = new float[3];
		Color.colorToHSV(col, hsv);

		// Hue is in degrees 0–360; saturation and light hold HSV saturation and value in 0–1.
		hue = hsv[0];
		saturation = hsv[1];
		light = hsv[2];

		changeColour(true, true);
	}

	/**
	 * fromEngine pushes the current HSV to the colour pod, fromColPod pushes it to the engine;
	 * with both false nothing is updated.
	 */
	public void changeColour(boolean fromColPod, boolean fromEngine) {
		float[] hsv = new float[3];
		hsv[0] = hue;
		hsv[1] = saturation;
		hsv[2] = light;

		int r = Color.HSVToColor(hsv);

		if (fromEngine) {
			colourPod.setColourHSL(ArtRageUtil.colorToHsl(r));
		}

		if (fromColPod) {
			// Shift binds tighter than &, so these pick out red, green and blue; e.g. 0xFF336699
			// gives 51, 102, 153.
			mActivityCallback.setLayerProperties(r >> 16 & 0xff, r >> 8 & 0xff, r >> 0 & 0xff);
		}
	}

	public void changeColourUI(final int[] swatchColor, boolean swatchStopTrack) {
		post(new Runnable() {
			public void run() {
				// swatchColor must hold at least three 0–255 channels; the starting hsv values are
				// overwritten by RGBToHSV.
				float[] hsv = {hue, saturation, light};
				Color.RGBToHSV(swatchColor[0], swatchColor[1], swatchColor[2], hsv);

				hue = hsv[0];
				saturation = hsv[1];
				light = hsv[2];

				changeColour(false, true);
			}
		});
	}

	protected void finishImportPhotoToPainting() {
		resetPainting();

		updateUIElements();
		refsCanvas.clearRefs();
		// clearRefs runs on the old canvas before it is replaced and swapped into the container.
		// Setting a click listener also makes the new canvas clickable, so it consumes taps.
		refsCanvas = new RefsCanvasView(mContext, this);
		refsCanvas.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
		refsCanvasContainer.removeAllViews();
		refsCanvasContainer.addView(refsCanvas);

		afterCloseGallery();
		fadeRefs(false);

		SharedPreferences.Editor prefsEditor = ArtRageUtil.preferences.edit();
		// commit writes synchronously, so the flag is stored before this method returns.
		prefsEditor.putBoolean("FIRST_TIME_SAVE_DONE", false);
		prefsEditor.commit();
	}

	protected void onTracePhotoLoaded(Bitmap bitmapImported) {
		tracingManager.onBitmapChanged(bitmapImported);
		// Simulate a user click
		View traceButton = new View(mContext);
		traceButton.setId(R.id.ic_refs);
		onClick(traceButton);
	}

	@Override
	public void onStopTrackingTouch(CustomSeekBar customSeekBar) {
		if (isUIVisible) {
			int id = customSeekBar.getId();
			if (id == R.id.metallic_bar_np) {
				// metal
				mActivityCallback.applyLayerFilter(3001000325L, customSeekBar.getProgress() / 100f);
			} else if (id == R.id.traceOpacity_bar) {
				mActivityCallback.applyLayerFilter(3001000334L, customSeekBar.getProgress() / 100f);
			}
		}
	}

	@Override
	public void onProgressChanged(CustomSeekBar customSeekBar, int progress, boolean fromUser) {
		// Only the metallic bar is applied live while dragging; the trace opacity bar takes effect
		// only on release, in onStopTrackingTouch.
		if (customSeekBar.getId() == R.id.metallic_bar_np) {
			mActivityCallback.applyLayerFilter(3001000325L, customSeekBar.getProgress() / 100f);
		}
		return;
	}

	// ToolPreviewTask: asynchronously builds the tool preview image
	private class ToolPreviewTask extends AsyncTask {
		/**
		 * Runs on the worker thread. currentAction works as a busy flag: 0 is idle and 9 marks a
		 * preview build, so a build is skipped while any other action is under way.
		 */
		protected Boolean buildToolPreview(Void... v) {
			boolean gotPreview = false;
			// don't update the preview image if we're already doing
			// something else
			if (currentAction == 0) {
				currentAction = 9;
				gotPreview = mActivityCallback.updateToolPreviewBitmap();
				if (!gotPreview)
					ArtRageUtil.logWarning("Error UpdateToolPreviewImage");
			}
			return gotPreview;
		}

		protected void showToolPreview(Boolean gotPreview) {
			if (gotPreview) {
				brushProxyImage.setImageBitmap(mytoolPreviewBitmap);
			}
			// Runs on the UI thread and always returns currentAction to idle.
			currentAction = 0;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object[] arg0) {
			// execute is called with new Void[0], so the runtime array type matches this cast.
			return buildToolPreview((Void[]) arg0);
		}

		@Override
		protected void onPostExecute(Object result) {
			showToolPreview((Boolean) result);
		}
	}

	public void onToolSelect(View view) {

		ArtRageUtil.defaultBrushType = 4900;
		mActivityCallback.setBrushSize(ArtRageUtil.defaultBrushType);

		setToolPreview(ArtRageUtil.defaultBrushType);

		if (view != null && view.getTag() != null)
			new PresetLoadTask().execute(new String[] { view.getTag().toString() });
	}

	protected void setToolSize(int size, boolean fromLayers, boolean fromGoTo) {
		// Brush types 4921 and 4909 show "..." and hide the percent sign instead of a number.
		if (ArtRageUtil.defaultBrushType != 4921 && ArtRageUtil.defaultBrushType != 4909) {
			((TextView) fullLayout.findViewById(R.id.tool_size_display)).setText("" + size);
			fullLayout.findViewById(R.id.tool_size_percent_display).setVisibility(View.VISIBLE);
		} else {
			((TextView) fullLayout.findViewById(R.id.tool_size_display)).setText("...");
			fullLayout.findViewById(R.id.tool_size_percent_display).setVisibility(View.GONE);
		}
		settingsManager.setSizeProgress(size);

		// The pod slider is moved here only on low-res screens or when the change comes from
		// layers.
		if (MainActivity.lowResScreen || fromLayers) {
			((CustomSeekBar) ((LinearLayout) toolPod.findViewById(R.id.tool_size_slider_layout)).getChildAt(0))
					.setProgress(size);
		}
	}

	protected void enableDisableToolSize(boolean newValue) {
		fullLayout.findViewById(R.id.tool_size_display_layout).setEnabled(newValue);
		((TextView) fullLayout.findViewById(R.id.tool_size_display)).setTextColor(newValue ? Color.WHITE
				: Color.GRAY);
		((TextView) fullLayout.findViewById(R.id.tool_size_percent_display)).setTextColor(newValue ? Color.WHITE
				: Color.GRAY);

		if (!newValue)
			((TextView) fullLayout.findViewById(R.id.tool_size_display)).setText("...");
		if (MainActivity.lowResScreen)
			((LinearLayout) toolPod.findViewById(R.id.tool_size_slider_layout)).getChildAt(0).setVisibility(
					newValue ? View.VISIBLE : View.INVISIBLE);
	}

	private void setToolPreview(int type) {
		// type must be a key in toolIconMap, or get returns null and intValue throws.
		selectedToolImage.setImageResource(ToolSettingsPanel.toolIconMap.get(type).intValue());
	}

	private void updateSettingsPopUp() {
		settingsManager.rebuildSettingsList();
	}

	void updateToolPreviewImage(boolean force) {
		// force skips the busy check. Brush type 4905 builds its preview off the UI thread; every
		// other type builds it synchronously here.
		if (currentAction == 0 || force) {
			if (ArtRageUtil.defaultBrushType == 4905) {
				new ToolPreviewTask().execute(new Void[0]);
			} else {
				boolean gotPreview = mActivityCallback.updateToolPreviewBitmap();
				if (!gotPreview)
					ArtRageUtil.logWarning("Error UpdateToolPreviewImage");
				brushProxyImage.setImageBitmap(mytoolPreviewBitmap);
			}
		}
	}

	public void updateLayerPreview(long k) {
		if (layersManager != null)
			layersManager.refreshLayerPreview((int) k);
	}

	public void updateLayerVisibility(long k) {
		if (layersManager != null)
			layersManager.setLayerOpacity((int) k);
	}

	public void updateLayerOpacity(long k) {
		if (layersManager != null)
			layersManager.setLayerVisible((int) k);
	}
	public void updateSelectedLayer(long k) {
		if (layersManager != null)
			layersManager.resetLayer((int) k);

	}
	public void redrawLayers() {
		if (layersManager != null)
			layersManager.rebuildLayers(true);
	}

	void openGallery() {
		ensurePaintingHasName();
		closePopUp(true, false);
                promptToSaveThenOpenGallery();
	}

	private void promptToSaveThenCreateNewPainging() {
                // The user is asked to save when setLayerLinked(5L, false) returns true or
                // CURRENT_PAINTING_DIRTY is set. Item 0 saves first, item 1 discards, and cancel
                // does nothing.
                if (mActivityCallback.setLayerLinked( 5L, false ) ||
                    ArtRageUtil.preferences.getBoolean("CURRENT_PAINTING_DIRTY", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.save_painting_message);
			builder.setItems(getResources().getStringArray(R.array.save_painting_array),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if (item == 0) {
								doSavePaintingTask(MenuAction.NEWPAINTING, "", "", true);
							} else if (item == 1) {
								startNewPaintingActivity();
							}
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
                        AlertDialog alert = builder.create();
                        // The dialog is built either way, but it is shown only when a callback
                        // exists and is not locked.
                        if ((mActivityCallback != null) && (! mActivityCallback.isLocked()))
			        alert.show();
			alert.setCanceledOnTouchOutside(true);
		} else {
			startNewPaintingActivity();
		}
	}
	void promptToSaveThenBuyArtRage() {
		doSavePaintingTask(MenuAction.BUYARTRAGE, "", "", true);
	}
	private void startNewPaintingActivity() {
		closePopUp(true, false);
		Intent newActivity = new Intent(mContext, NewPaintingActivity.class);
		newActivity.putExtra("NEW_PAINTING", true);
		((MainActivity) mContext).startActivityForResult(newActivity, 5);
	}

	private void promptToSaveThenOpenGallery() {
		// The prompt is skipped only when the check is false, the gallery has entries and the
		// painting is not dirty. In the dialog, items 0 and 1 both open the gallery and only item
		// 0 saves.
		if (!mActivityCallback.setLayerLinked(5L, false) && ArtRageUtil.entries.size() > 0
				&& !ArtRageUtil.preferences.getBoolean("CURRENT_PAINTING_DIRTY", false)) {
			if (galleryLoaded)
				doSavePaintingTask(MenuAction.OPENGALLERY, "", "", false);
			else
				saveAndOpenGalleryWithoutTask(false);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.save_painting_message);
			builder.setItems(getResources().getStringArray(R.array.save_painting_array),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if (item < 2) {
								if(galleryLoaded)
									doSavePaintingTask(MenuAction.OPENGALLERY, "", "", item == 0 ? true : false);
								else{
									saveAndOpenGalleryWithoutTask(item == 0 ? true : false);
								}
							}
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
                        AlertDialog alert = builder.create();
                        if ((mActivityCallback != null) && (! mActivityCallback.isLocked()))
			        alert.show();
			alert.setCanceledOnTouchOutside(true);
		}
	}
	
	private CharSequence formatDate(Date date) {
		String dateString = DateFormat.getDateFormat(mContext.getApplicationContext()).format(date);
		String timeString = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(date);
		// Locale date and short time, separated by two spaces.
		return dateString + "  " + timeString;
	}

	void fadeRefs(boolean fadeButtons) {
		if (refsCanvas != null) {
			final Animation animation = AnimationUtils.loadAnimation(mContext, fadeButtons ? R.anim.fast_fade_out
					: R.anim.fast_fade_in);

			// Keeps the final alpha after the animation ends.
			animation.setFillAfter(true);

			// Fading out blocks reference touches at once; fading in unblocks them, attaches
			// refFadeListener and starts after 500 ms.
			if (fadeButtons) {
				refsCanvas.setTouchBlocked(true);
			} else {
				refsCanvas.setTouchBlocked(false);
				animation.setAnimationListener(refFadeListener);
			}

			Timer fadeIn = new Timer();
			fadeIn.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer fires on its own thread, so the animation is handed to the UI
					// thread through handler.
					handler.post(new Runnable() {
						public void run() {
							refsCanvas.startAnimation(animation);
						}
					});
				}
			}, fadeButtons ? 0 : 500);
		}

	}

	public void afterCloseGallery() {
		currentAction = 0;

		// The dirty flag is cleared and saving on activity change is re-armed.
		MainActivity.setPaintingDirty(false);
		if (mActivityCallback != null) {
			mActivityCallback.setBrushName(ArtRageUtil.currentName);
		}
		saveOnActivityChange = true;
	}

	public void setCurrentSaveFile(String fileName) {
		SharedPreferences.Editor prefsEditor = ArtRageUtil.preferences.edit();
		prefsEditor.putString("CURRENT_SAVE_FILE", fileName);
		prefsEditor.commit();
	}

	public String getCurrentSaveFile() {
		// Returns "" when no save file has been recorded.
		String latestFileName = ArtRageUtil.preferences.getString("CURRENT_SAVE_FILE", "");
		return latestFileName;
	}

	void showNewRefTraceChoice(final View view) {
		// Repeat calls within 1000 ms are ignored; the flag is cleared from the timer thread.
		if (alreadyShowingChoice)
			return;

		alreadyShowingChoice = true;
		final Timer disarmAlreadyShowingChoiceAfter = new Timer();
		disarmAlreadyShowingChoiceAfter.schedule(new TimerTask() {
			@Override
			public void run() {
				alreadyShowingChoice = false;
			}
		}, 1000);
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		if (view.getId() == R.id.import_painting)// paint
		{
			builder.setTitle(R.string.import_image);
		} else {
			if (view.getTag() != null && view.getTag().toString().compareTo("ref") == 0) {
			        builder.setTitle(R.string.new_reference);
			} else {
			        builder.setTitle(R.string.new_trace);
			}
		}
		builder.setPositiveButton(R.string.import_image, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {


				if (view.getId() == R.id.import_painting){// paint
                                        // The tag is rewritten before the view is passed on:
                                        // import_painting becomes "import", a "ref" tag stays
                                        // "ref", and anything else, null included, becomes
                                        // "trace".
                                        view.setTag("import");
                                } else {
        			        if (view.getTag() != null && view.getTag().toString().compareTo("ref") == 0) {
		       		                view.setTag("ref");
				        } else {
		       		                view.setTag("trace");
				        }
                                }

				((MainActivity) getContext()).onLoadImage(view);
			}

		});

		builder.setNegativeButton(R.string.take_photo, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (view.getId() == R.id.import_painting){// paint
                                        view.setTag("import");
                                } else {
			        	if (view.getTag() != null && view.getTag().toString().compareTo("ref") == 0) {
			               		view.setTag("ref");
                                        } else {
					        view.setTag("trace");
                                        }
				}
				mActivityCallback.attachView(view);
			}
		});
		AlertDialog alert = builder.create();
                if ((mActivityCallback != null) && (! mActivityCallback.isLocked()))
		        alert.show();
		alert.setCanceledOnTouchOutside(true);
	}
}
