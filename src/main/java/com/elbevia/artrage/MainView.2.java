package com.elbevia.artrage;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, MainViewListener {

	public Context mContext;

	protected FrameLayout fullLayout;
	protected ToolPod toolPod;
	protected ColourPod colourPod;
	protected ArtEngineBridge mActivityCallback;
	protected boolean initiated;
	protected Bitmap mBitmap;
	protected int firstStartRotation = 0;
	protected float hue = 168f;
	protected float saturation = 1f;
	protected float light = 1f;

	float currentScale = 1;
	float currentRotation = 0;
	float currentXOffset = 0;
	float currentYOffset = 0;
	Matrix canvasMatrix = new Matrix();

	private SeekBar pb_progressBar;
	private TextView tv_progress;

	private PaintingLoadTask firstLoadTask = new PaintingLoadTask();
	int currentTask = -1;
	public int currentAction = 0;
	ToolSettingsPanel settingsManager;
	boolean useTouchPressure = false;
	float touchPressureOffset = 0;
	float touchPressureAmplitude = 1;
	int touchPressureMode = -1;
	private ImageView colourSamplePreview;
	private Bitmap samplingAlphaMask;
	private Bitmap samplingBackground;
	private Bitmap mytoolPreviewBitmap;

	/*** COLOUR POPUP START ***/
	LinearLayout colourPopUp;
	GridView swatchGrid;
	static SwatchAdapter swatchAdapter;
	/**** COLOUR POPUP END ****/

	boolean lockRotation;

	enum MenuAction {
		SHARE, NEWPAINTING, BUYARTRAGE, NONE, IMAGETOPAINTING, OPENGALLERY,
	};

	/*** POP UP CREATION ***/
	private FrameLayout popup_container;
	private LinearLayout popup_body, popup_container_wrap;
	private TextView popup_title;

	/**
	 * Surface rotation constants map to degrees turned the other way: ROTATION_90 becomes 270 and
	 * ROTATION_270 becomes 90. Any unknown value counts as 0. The display is looked up once and
	 * kept in ArtRageUtil.display.
	 */
	private void setStartRotation() {
		if (ArtRageUtil.display == null)
			ArtRageUtil.display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		firstStartRotation = ArtRageUtil.display.getRotation();
		switch (firstStartRotation) {
			case Surface.ROTATION_0:
				firstStartRotation = 0;
				break;
			case Surface.ROTATION_90:
				firstStartRotation = 270;
				break;
			case Surface.ROTATION_180:
				firstStartRotation = 180;
				break;
			case Surface.ROTATION_270:
				firstStartRotation = 90;
				break;
			default:
				firstStartRotation = 0;
				break;
		}
	}

	/////////////////////////////////////////////////////////////////////////
	//  *** INIT ***
	/////////////////////////////////////////////////////////////////////////
	public void init1(Context context, Uri fileUri) {
		init(context);
		// Each init stage appends its elapsed milliseconds to this log. startTime is then reset so
		// the next stage measures only its own time.
		MainActivity.lastSavePath += "\ninit [create ui layout]: " + (new Date().getTime() - MainActivity.startTime);
		MainActivity.startTime = new Date().getTime();

		tv_progress = (TextView) fullLayout.findViewById(R.id.progressText);
		pb_progressBar = (SeekBar) fullLayout.findViewById(R.id.loadingProgressBar);
		// the progress bar only displays progress, so it swallows all touches
		pb_progressBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});
		pb_progressBar.setProgress(0);

		MainActivity.isLocked = isSPenSupported();
		firstLoadTask = new PaintingLoadTask();
		firstLoadTask.execute(fileUri);
	}

	void showPopUpById(int id) {
		if (fullLayout.findViewById(id) != null)
			showPopUp(fullLayout.findViewById(id));
	}

	void changeToToolById(int id) {
		if (fullLayout.findViewById(id) != null)
			onToolSelect(fullLayout.findViewById(id));
	}

	private void showGalaxyWelcomeAndIntro() {

		if (ArtRageUtil.preferences.getBoolean("FIRST_TIME_OPEN", true)) {
			showIntro();
		}
	}

	private void showIntro() {
		SharedPreferences.Editor edit = ArtRageUtil.preferences.edit();
		edit.putBoolean("FIRST_TIME_OPEN", false);
		edit.commit();
	}

	/**
	 * Returns true only when the native export call reports success. A thrown Error, such as a
	 * failed native link, is logged and yields false.
	 */
	public boolean init2(Context context) {
		boolean fromExported = false;
		try {
			int sysOrientation = ArtRageUtil.display.getRotation();
			// Because of short-circuiting, the rotation is advanced only when there is exactly one
			// layer. Stepping past ROTATION_270 wraps back to ROTATION_0.
			if (mActivityCallback.getLayerCount() == 1 && ++sysOrientation > Surface.ROTATION_270) {
				sysOrientation = Surface.ROTATION_0;
			}
			if(!this.mActivityCallback.exportArtwork(mBitmap,mytoolPreviewBitmap,
					getNumCores(), Locale.getDefault().getLanguage(),
					getResources().getAssets(), ArtRageUtil.appDataDir + "/",
					Environment.getExternalStorageDirectory() + "/",
					Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM,
					Environment.DIRECTORY_MUSIC, sysOrientation,
					MainActivity.displayScale, true, MainActivity.versionName) ) {
				fromExported = false;
				ArtRageUtil.logWarning("ERROR SETUP ENV!!!!!!! Could not setup Environment. Native call failed");
			}else fromExported= true;
		} catch (Error e) {
			ArtRageUtil.logWarning("ERROR SETUP ENV!!!!!!! Could not setup Environment. Native call failed: " + e);
		}
		return fromExported;
	}

	public void init3(Context context) {
		try {
			// The default brush 4900 is applied only when isDirty() reports true. Otherwise the
			// failure is just logged.
			if (!mActivityCallback.isDirty())
				ArtRageUtil.logWarning("ERROR SETTING UP PROJECT init3");
			else {

				ArtRageUtil.defaultBrushType = 4900;
				mActivityCallback.setBrushSize(ArtRageUtil.defaultBrushType);
			}
		} catch (Error e) {
			ArtRageUtil.logWarning("Could not setup Project. Native call failed: " + e);
			Toast.makeText(mContext, R.string.please_reinstall, Toast.LENGTH_LONG).show();
		}
	}

	public boolean init4a() {
		// False for an empty name or a bare ".ptg", and for a name whose file is not in
		// paintingsDir.
		return !"".equals(ArtRageUtil.currentName) && !".ptg".equals(ArtRageUtil.currentName) && new File(ArtRageUtil.paintingsDir + ArtRageUtil.currentName).exists();
	}

	/**
	 * The first decoder tried for an incoming image. It returns null on an IO or security failure
	 * so that init4 can fall through to the next decoder.
	 */
	private Bitmap getScaledBitmapFromUri2(Uri selectedImageUri) {
		try {
			InputStream input = mContext.getContentResolver().openInputStream(selectedImageUri);
			BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
			onlyBoundsOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
			input.close();
			// the bounds pass used up the stream, so open it again for the real decode
			input = mContext.getContentResolver().openInputStream(selectedImageUri);
			int outWidth = onlyBoundsOptions.outWidth;
			int outHeight = onlyBoundsOptions.outHeight;
			Bitmap bmp;
			// Images up to 1024 on both sides are decoded at full size.
			if (outWidth <= 1024 && outHeight <= 1024) {
				bmp = BitmapFactory.decodeStream(input);
			} else {
				// The sample size is the longer side divided by 1024, using integer division. For
				// example, 3000x2000 gives 2 and decodes at about 1500x1000. A 1500x800 image
				// gives 1, so it is still decoded at full size.
				int scale;
				if (outWidth > outHeight) {
					scale = outWidth / 1024;
					int scaledSize = 1024 * outHeight / outWidth;
				} else {
					scale = outHeight / 1024;
					int scaledSize = 1024 * outWidth / outHeight;
				}
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
				bitmapOptions.inSampleSize = scale;
				bmp = BitmapFactory.decodeStream(input, null, bitmapOptions);
			}
			System.gc();
			input.close();
			if (bmp != null)
				ArtRageUtil.logError("bitmap size - width: " + bmp.getWidth() + ", height: " + bmp.getHeight());
			return bmp;
		} catch (IOException e) {
			ArtRageUtil.logError(e.getMessage());
			return null;
		} catch (SecurityException s) {
			s.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads the URI path as a plain file path. A sample size is set only when it would exceed 1.
	 * For example, 4096x3000 gives max(4, 2) = 4.
	 */
	private Bitmap getScaledBitmapFromUri3(Uri originalUri) {
		File f = new File(originalUri.getPath());
		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		onlyBoundsOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), onlyBoundsOptions);
		int origHeight = onlyBoundsOptions.outHeight;
		int origWidth = onlyBoundsOptions.outWidth;
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		int scaleW = origWidth / 1024;
		int scaleH = origHeight / 1024;
		if ((scaleW > 1) || (scaleH > 1))
			bmpFactoryOptions.inSampleSize = Math.max(scaleW, scaleH);
		return BitmapFactory.decodeFile(f.getAbsolutePath(), bmpFactoryOptions);
	}

	/**
	 * Last resort: decodes at full size with no downsampling, and any exception yields null.
	 */
	private Bitmap getScaledBitmapFromUri4(Uri uri) {
		try {
			return MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void init4(Context context, Uri uri) {
		boolean sameAsTemplate = false;
		if (uri != null) {
			// Each decoder is tried only while no bitmap has been produced. The temp file in the
			// app files dir is the final fallback and is deleted once it has been read.
			Bitmap bmp = getScaledBitmapFromUri2(uri);
			if (bmp == null)
				bmp = getScaledBitmapFromUri3(uri);
			if (bmp == null)
				bmp = getScaledBitmapFromUri4(uri);
			if(bmp == null){
				File tfile = new File(mContext.getFilesDir() + "/tmp/tmpSend.png");
				if(tfile.exists()){
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					bmp = BitmapFactory.decodeFile(mContext.getFilesDir() + "/tmp/tmpSend.png");
					tfile.delete();
				}
			}
			if (bmp != null) {
				// An image matching the current template gets a fresh unique name and locks layer
				// 2, so the template is not overwritten.
				if (mActivityCallback.isSameBitmap(bmp)) {
					forceNewUniquePaintingName();
					mActivityCallback.setLayerLocked(2L, true);
					sameAsTemplate = true;
				}
				// Recycled here once compared, so bmp must not be used past this point.
				bmp.recycle();
			}
			if (!sameAsTemplate && !mActivityCallback.isDirty()) {
				ArtRageUtil.logWarning("ERROR LOADING PAINTING from URI init4 - IOException");
				if (mActivityCallback != null)
					mActivityCallback.undo();
			}
			ensurePaintingHasName();
		} else {
			if (!"".equals(ArtRageUtil.currentName) && !".ptg".equals(ArtRageUtil.currentName)) {
				File f = new File(ArtRageUtil.paintingsDir + ArtRageUtil.currentName);
				// A painting file of zero length is deleted instead of loaded.
				if (f.exists() && f.length() > 0) {
					boolean didFallAsleep = !mActivityCallback.renameLayer(2L, ArtRageUtil.currentName);
					if (didFallAsleep) {
						ensurePaintingHasName();
						if (!mActivityCallback.isDirty())
							ArtRageUtil.logWarning("ERROR LOADING PAINTING init4");
					}
				} else f.delete();

			}
			mActivityCallback.setLayerLocked(2L, false);
		}
		// These run for both branches, whether loading from a URI or reopening the current
		// painting.
		setTouch();
		resetCanvasSizeAndPos(null);
		reassignBitmap();
	}

	public void init4b() {
		setCurrentPaintingName(ArtRageUtil.currentName);
		new GalleryLoadTask().execute();
		// The PEN_MODE and SAMPLING_ENABLED preferences are copied into these fields as they
		// stand.
		ArtRageUtil.pendingSave = ArtRageUtil.preferences.getBoolean("PEN_MODE", false);
		ArtRageUtil.dirty = ArtRageUtil.preferences.getBoolean("SAMPLING_ENABLED", false);
	}

	public void init5(Context context) {
		createColourPopUp();
		createLayersPopUp();
		createPresetsPopUp();
		createReferencesPopUp();
		createTracePopUp();
		createMenuPopUp();
		registerSPen();
		if (MainActivity.lowResScreen) {
			fullLayout.findViewById(R.id.popup_title_layout).setVisibility(View.GONE);
		}
		toolPod.showPresetPopup(mContext);
		View v = new View(context);
		// A throwaway view carrying the button id for tool 4900 lets the normal tool-selection
		// path pick the default tool.
		v.setId(settingsManager.getToolButtonId(4900));
		onToolSelect(v);
		setToolSize((int) (mActivityCallback.getLayerOpacity(2L) * 100f), true, true);
		initPopUp();
		// Reset only after the default tool has been selected above.
		ArtRageUtil.defaultBrushType = -1;
		updateUIElements();
		View newPrstBtn = fullLayout.findViewById(R.id.newPresetIconLayout);
		newPrstBtn.setOnTouchListener(this);
		lockRotation = ArtRageUtil.preferences.getBoolean("LOCK_ROTATION", false);
		if (mActivityCallback != null)
			mActivityCallback.setFlags(lockRotation, false, false);
		String barPos = ArtRageUtil.preferences.getString("TOP_BAR_POS", "top");
		// Any bar position other than "top" clears this flag and moves the top bar.
		ArtRageUtil.autoSaveEnabled = (barPos.compareToIgnoreCase("top") == 0);
		readTouchPressureCalibration();
		if (!ArtRageUtil.autoSaveEnabled) {
			setTopBarPosition(true);
		}

		setToolSizeTextSize();

		// Set only after every popup and listener above exists.
		initiated = true;

		if (ArtRageUtil.display.getRotation() != MainActivity.lastRotation)
			mActivityCallback.clearSelection();

		ensurePaintingHasName();
		// A CURRENTLY_SAVING flag still set at startup means the last save was interrupted before
		// it could clear the flag. The user is told, and the flag is cleared.
		boolean wasSaving = ArtRageUtil.preferences.getBoolean("CURRENTLY_SAVING", false);
		if (wasSaving) {
			if (mActivityCallback != null) {
				mActivityCallback.setToolIndex(R.string.disrupted_saving_message);
			}
			SharedPreferences.Editor edit = ArtRageUtil.preferences.edit();
			edit.putBoolean("CURRENTLY_SAVING", false);
			edit.commit();
		}
	}

	void readTouchPressureCalibration() {
		// Stays false unless calibration is done and touch pressure is turned on. The offset,
		// amplitude and mode are reloaded only in that case.
		useTouchPressure = false;
		boolean calibrationDone = ArtRageUtil.preferences.getBoolean("TOUCH_CALIBRATION_DONE", false);
		if (calibrationDone) {
			useTouchPressure = ArtRageUtil.preferences.getBoolean("USE_TOUCH_PRESSURE", false);
			if (useTouchPressure) {
				touchPressureOffset = ArtRageUtil.preferences.getFloat("TOUCH_CALIBRATION_OFFSET", 0);
				touchPressureAmplitude = ArtRageUtil.preferences.getFloat("TOUCH_CALIBRATION_AMPLITUDE", 0);
				touchPressureMode = ArtRageUtil.preferences.getInt("TOUCH_CALIBRATION_TYPE", -1);
			}
		}
	}

	public void setToolSizeTextSize() {
		int displayHeight = getDisplaySize().y;
		// displayHeight / 8 uses integer division. When an eighth of the height is at least 42
		// scaled pixels, the weight is 1. Otherwise the weight grows past 1. For example, height
		// 600 at displayScale 2 gives 75 < 84, so the weight is 84 / 75 = 1.12.
		if (!((displayHeight / 8) < (42f * MainActivity.displayScale))) {
			fullLayout.findViewById(R.id.tool_size_display_layout).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		} else {
			float scale = ((42f * MainActivity.displayScale) / (displayHeight / 8f));
			fullLayout.findViewById(R.id.tool_size_display_layout).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, scale));
		}

	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//  *** COLOUR POP UP ****
	/////////////////////////////////////////////////////////////////////////////////////////////
	@SuppressLint("InflateParams")
	private void createColourPopUp() {
		colourPod = (ColourPod) fullLayout.findViewById(R.id.ic_colour_new);
		colourPod.bind(this, mActivityCallback);
		colourSamplePreview = (ImageView) fullLayout.findViewById(R.id.colourSamplePreview);
		colourSamplePreview.setVisibility(View.VISIBLE);
		// The preview is kept visible but parked off screen until sampling moves it into view.
		colourSamplePreview.setX(-1000);
		colourSamplePreview.setY(-1000);
		samplingAlphaMask = BitmapFactory.decodeResource(getResources(), R.drawable.sample_alpha_mask);
		samplingBackground = BitmapFactory.decodeResource(getResources(), R.drawable.sample_background);


		colourPopUp = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.colour_popup, new LinearLayout(mContext), false);
		swatchGrid = (GridView) colourPopUp.findViewById(R.id.colour_samples_grid);
		if (swatchGrid != null) {
			ArrayList<Integer> swatchColours = ((MainActivity) getContext()).getSwatchColours();
			swatchAdapter = new SwatchAdapter(mContext, swatchColours, this);
			swatchGrid.setAdapter(swatchAdapter);
			swatchAdapter.restoreSort();

			swatchGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Taps only pick a colour outside selection mode. swatchAdapter is static, so
					// the listener reads whichever adapter was created last.
					if (!swatchAdapter.selectionMode) {
						float[] hsv = new float[3];
						Color.colorToHSV(swatchAdapter.getItem(position).intValue(), hsv);
						hue = hsv[0];
						saturation = hsv[1];
						light = hsv[2];
						changeColour(true, true);
					}
				}
			});
		}
	}

	/* --------------- POPUP MANAGEMENT --------------- */
	private void initPopUp() {
		popup_container = (FrameLayout) fullLayout.findViewById(R.id.popup_container);
		popup_title = (TextView) fullLayout.findViewById(R.id.popup_title);
		popup_body = (LinearLayout) fullLayout.findViewById(R.id.popup_body);
		popup_container_wrap = (LinearLayout) fullLayout.findViewById(R.id.popup_container_wrap);
	}

	protected void setCanvasZoomAndPos(float offsetX, float offsetY, float pivotX, float pivotY,
									   float deltaScale, float deltaAngle) {
		float[] v = new float[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
		// Keeps the total zoom within 0.2 to 8. For example, currentScale 6 and deltaScale 2 would
		// give 12, so deltaScale becomes 8 / 6 ≈ 1.33.
		if (currentScale * deltaScale > 8f) {
			deltaScale = 8f / currentScale;
		} else if (currentScale * deltaScale < 0.2) {
			deltaScale = 0.2f / currentScale;
		}
		// turn the drag offset into the rotated canvas frame
		switch (ArtRageUtil.state) {
			case -270:
			case 90:
				float cacheX = offsetX;
				offsetX = offsetY;
				offsetY = -cacheX;
				break;
			case -180:
			case 180:
				offsetX = -offsetX;
				offsetY = -offsetY;
				break;
			case -90:
			case 270:
				float cacheY = offsetY;
				offsetY = offsetX;
				offsetX = -cacheY;
				break;
		}
		// The pivot is converted to global coordinates and truncated to whole pixels.
		PointF pt = getGlobalCoords(pivotX, pivotY, false);
		pivotX = (int) pt.x;
		pivotY = (int) pt.y;
		// Returns before touching the matrix, so a NaN from a gesture cannot corrupt the canvas
		// transform.
		if (Float.isNaN(offsetX) || Float.isNaN(offsetY) || Float.isNaN(pivotX) || Float.isNaN(pivotY) || Float.isNaN(deltaScale)) {
			ArtRageUtil.logWarning("setCanvasZoomAndPos: NaN!!!");
			return;
		}
		// The order is: move the pivot to the origin, apply the drag, rotate, scale, then move
		// back. This way zoom and rotation happen about the pivot.
		canvasMatrix.postTranslate(-pivotX, -pivotY);
		canvasMatrix.postTranslate(offsetX, offsetY);

		canvasMatrix.postRotate(deltaAngle);
		canvasMatrix.postScale(deltaScale, deltaScale);

		canvasMatrix.postTranslate(pivotX, pivotY);

		applyImageMatrixAndShadow();

		canvasMatrix.getValues(v);
		currentXOffset = v[2];
		currentYOffset = v[5];
		// The scale is the length of the transformed x axis, which holds for uniform scale plus
		// rotation. acos gives radians in 0..π, so the sign of the turn is not kept.
		currentScale = (float) Math.sqrt(v[0] * v[0] + v[3] * v[3]);
		currentRotation = (float) Math.acos(v[0] / currentScale);

		fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(View.VISIBLE);
		((TextView) fullLayout.findViewById(R.id.zoomText)).setText(getResources().getString(R.string.zoom) + "\n" + ((int) (currentScale * 100)) + " %");
	}

	public  void savePaintingWithoutTask(){


		// Nothing is saved, and no overlay is shown, if this call returns false.
		if (!this.mActivityCallback.setLayerLinked(5L, false))
			return;
		this.currentTask = 4;
		this.fullLayout.findViewById(R.id.is_saving_layout).setVisibility(VISIBLE);

		// Posted so the saving overlay can be drawn before the work runs on the UI thread.
		this.post(new Runnable() {

			@Override
			public void run() {

				ensurePaintingHasName();
				SharedPreferences.Editor editor = ArtRageUtil.preferences.edit();
				// Committed before the rename, so a save cut short here is detected by init5 on
				// the next start.
				editor.putBoolean("CURRENTLY_SAVING", true);
				editor.commit();
				// The painting name is stored only when the rename succeeds.
				if (mActivityCallback.renameLayer(1L, ArtRageUtil.currentName)){
					setCurrentPaintingName(ArtRageUtil.currentName);
					editor.putString("CURRENT_PAINTING_NAME", ArtRageUtil.currentName);
					editor.commit();
				}


				editor.putBoolean("CURRENTLY_SAVING", false);
				editor.commit();
				if (!ArtRageUtil.preferences.getBoolean("CURRENT_PAINTING_DIRTY", false))
					MainActivity.setPaintingDirty(true);

				fullLayout.findViewById(R.id.is_saving_layout).setVisibility(View.GONE);
				// Resets the task and action state set at the start of the save.
				currentTask = -1;
				currentAction = 0;

				String cacheService = ArtRageUtil.currentName;

				if (cacheService.endsWith(".ptg")) {
					cacheService = cacheService.substring(0, cacheService.length() - 4);
				}
				if (mActivityCallback != null) {
					mActivityCallback.deleteFile(getResources().getString(R.string.save_tmp_message));
				}

			}
		});
	}
	private void saveAndOpenGalleryWithoutTask(boolean openGallery) {
		savePainting(openGallery);
		mActivityCallback.redo();


	}

	/**
	 * The busy indicator and popup changes run on the UI thread, while preset activation runs in
	 * the background. onPostExecute refreshes the UI whatever the result is.
	 */
	class PresetLoadTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			showBusy(0L);
			closePopUp(false, false);
		}

		@Override
		protected Boolean doInBackground(String... fileName) {
			return activateThisPreset(fileName[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			settingsManager.updatePresetPreview();
			updateSettingsPopUp();
			showBusy(2L);
		}
	}

	private class GalleryLoadTask extends AsyncTask<Void, Void, Void> {

		long startTime = 0;

		@Override
		protected void onPreExecute() {
			startTime = new Date().getTime();
		}

		@Override
		protected Void doInBackground(Void... params) {
			String[] fileList = ArtRageUtil.listPaintings();
			// The list is replaced before it is filled. Null names are skipped, and zero-length
			// files are deleted rather than listed.
			ArtRageUtil.entries = new ArrayList<GalleryImage>();
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i] != null) {
					File fs = new File(ArtRageUtil.saveDir + fileList[i]);
					if (fs.length() > 0) {
						ArtRageUtil.entries.add(new GalleryImage(fileList[i]));
					} else {
						File fd = new File(ArtRageUtil.saveDir + fileList[i]);
						fd.delete(); //delete any empty files
					}
				}
			}
			GalleryActivity.invalidate();
			return null;
		}

		protected void onGalleryLoaded(Void result) {
			galleryLoaded = true;
		}

		@Override
		protected void onPostExecute(Void result) {
			onGalleryLoaded(result);
		}
	}

}
