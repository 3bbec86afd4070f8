package com.elbevia.artrage;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, MainViewListener {

	enum MenuAction {
		SHARE, NEWPAINTING, BUYARTRAGE, NONE, IMAGETOPAINTING, OPENGALLERY
	}
	/**
	 * Gesture codes and task codes overlap: DOUBLE_MOVE and SAVE_WITHOUT_TASK are both 4, and
	 * TRIPPLE_DOWN and FIRST_LOAD_TASK are both 5. A value only has meaning together with the
	 * field that holds it, either currentAction or currentTask.
	 */
	static final int DOUBLE_DOWN = 3;
	static final int DOUBLE_MOVE = 4;
	static final int FIRST_LOAD_TASK = 5;

	public static final int IDLE = 0;
	static final int LOAD_TASK = 2;
	static final int MS_BEFORE_STROKE_START = 400;
	private static final String NOTE = "GT-N";
	static final int NO_TASK = -1;
	private static final String SAMSUNG = "SAMSUNG";
	static final int SAVE_TASK = 1;
	static final int SAVE_WITHOUT_TASK = 4;
	static final int SINGLE_DOWN = 1;
	static final int SINGLE_MOVE = 2;
	private static final String SPEN_FEATURE = "com.sec.feature.spen_usp";
	static final int TRIPPLE_DOWN = 5;
	static final int TRIPPLE_MOVE_X = 6;
	static final int TRIPPLE_MOVE_Y = 7;
	static final int UPDATE_TOOL_PREVIEW = 9;
	protected static boolean galleryLoaded = false;
	protected static boolean popupLocked = false;
	static SwatchAdapter swatchAdapter;
	private static int undoCount = 0;
	
	/**
	 * These buffers are static, so every MainView instance shares them.
	 */
	private static List<float[]> inputBuffer = new ArrayList<float[]>();
	private static List<float[]> tmpInputBuffer = new ArrayList<float[]>();
	protected static List<ReferenceLayer> refsCollection = new ArrayList<ReferenceLayer>();
	static boolean waitingForGesture;
	
	private MotionEvent.PointerCoords actionPointer1Start, actionPointer2Start;
	boolean alreadyShowingChoice;
	protected ImageView brushProxyImage;
	private Timer busyTimerDelayed;
	private LinearLayout calibration;

	int[] canvasBuffer;
	protected ImageView canvasImage;
	protected LinearLayout canvasImageContainer;
	ImageView canvasShadow;

	NinePatchDrawable canvasShadowNPD;

	protected ColourPod colourPod;
	LinearLayout colourPopUp;
	private ImageView colourSamplePreview;
	private float diffLastStartX, diffLastStartY;

	protected FrameLayout fullLayout;
	
	protected int firstStartRotation = 0;
	protected float hue = 168, saturation = 1, light = 1;
	protected TimerTask heartbeatTask;
	protected boolean initiated = false;
	
	private float lastDelta;
	float[] lastDownEvent;
	float[] lastEvent;
	MotionEvent lastMotionEvent;
	
	LayersManager layersManager;
	
	protected ActivityCallback mActivityCallback;
	
	protected Bitmap mBitmap;
	
	ScrollView menuPopUp;

	private Bitmap mytoolPreviewBitmap;
	private SeekBar pb_progressBar;
	private LinearLayout popup_body;
	private FrameLayout popup_container;
	private LinearLayout popup_container_wrap;
	private TextView popup_title;
	PresetAdapter presetAdapter;

	ListView presetList;
	PresetManager presetManager;

	public LinearLayout presetsPopUp;
	protected ProgressDialog progressDialog;
	protected LinearLayout refPopUp1;
	protected LinearLayout refTracePopUp;
	
	protected ReferenceAdapter refsAdapter;
	protected RefsCanvasView refsCanvas;
	protected LinearLayout refsCanvasContainer;
	private ListView refsList;
	private Bitmap samplingAlphaMask;
	private Bitmap samplingBackground;
	protected ImageView selectedToolImage;
	
	ToolSettingsPanel settingsManager;
	Bitmap shadowBitmap;
	float startPopUpX, startPopUpY;
	TimerTask startSetIdleTask;
	GridView swatchGrid;
	protected Timer t;
	private Bitmap tmpBitmap;
	public Bitmap tmpLoadingBitmap;
	private MotionEvent.PointerCoords tmpPointer1Start;
	private float tmpToolSize;
	protected ToolPod toolPod;

	TraceController tracingManager;
	private TextView tv_progress;

	private LinearLayout warnNoPaintHolder;

	Paint xferPaint;
	private float zoomCenterStartX, zoomCenterStartY;

	private float zoomDeltaStart;
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread, while activateThisPreset runs on a
	 * background thread. Only params[0] is read, so an empty argument list throws.
	 */
	class PresetLoadTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			return this.activatePreset(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			this.onPresetActivated(result);
		}

		@Override
		protected void onPreExecute() {
			showBusy(0L);
			closePopUp(false, false);
		}

		protected Boolean activatePreset(String... params) {
			return activateThisPreset(params[0]);
		}

		protected void onPresetActivated(Boolean result) {
			settingsManager.updatePresetPreview();
			updateSettingsPopUp();
			showBusy(2L);
		}

	}

	private class GalleryLoadTask extends AsyncTask<Void, Void, Void> {
		
		long startTime = 0L;

		@Override
		protected Void doInBackground(Void... params) {
			return this.loadGalleryItems(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			this.onGalleryLoaded(result);

		}

		@Override
		protected void onPreExecute() {
			startTime = new Date().getTime();
		}

		/**
		 * The gallery list is replaced with a new one before filling, so entries are never
		 * appended to an earlier load. Null names are skipped, and zero-length files are deleted
		 * rather than listed.
		 */
		protected Void loadGalleryItems(Void... params) {

			String[] files = ArtRageUtil.listPaintings();
			ArtRageUtil.entries = new ArrayList<GalleryImage>();
			for (int i = 0; i < files.length; i++) {
				if (files[i] != null) {
					if (new File(ArtRageUtil.saveDir + files[i]).length() > 0) {

						ArtRageUtil.entries.add(new GalleryImage(files[i]));
					} else {
						// delete empty files
						new File(ArtRageUtil.saveDir + files[i]).delete();
					}
				}
			}
			GalleryActivity.invalidate();
			return null;
		}

		/**
		 * This is set on the UI thread only after the background scan has returned.
		 */
		protected void onGalleryLoaded(Void result) {
			galleryLoaded = true;
		}
	}

	/**
	 * newScheduledThreadPool returns a ScheduledThreadPoolExecutor, which is a ThreadPoolExecutor,
	 * so the cast holds. With one thread, submitted work runs one job at a time.
	 */
	private ThreadPoolExecutor mThreadPool = (ThreadPoolExecutor) Executors.newScheduledThreadPool(1);
	protected Handler handler = new Handler();
	protected boolean processing = false;
	protected boolean usePseudoPressure = true;
	protected boolean paused = false;
	protected boolean saveOnActivityChange = true;
	protected boolean isUIVisible = true;
	private int progCount = 0;
	private String tmpTitle = "";
	/**
	 * getResources() works in a field initializer because fields are initialised after
	 * super(context) returns.
	 */
	private String zoomString = getResources().getString(R.string.zoom);
	private boolean basicMenuBarHiddenTemporarily = false;
	int eraserSelected = -1;
	boolean rejectLastStrokeAsPalm = false;
	boolean lastEventCanceled = false;
	private final List<String> mSPenDevices = Arrays.asList(new String[] { "SHW-M480S", "SHW-M480K", "SHW-M480W",
			"SGH-T889", "SGH-T889V", "SHV-E250S", "SHV-E250K", "SHV-E250L", "SHV-E160S", "SHV-E160K", "SHV-E160L",
			"SCH-I889", "SGH-I717M", "SGH-I717R", "SGH-I717D", "SC-05D(SGH-N054)" });
	int sampleIconWidth = 0;
	int sampleIconHeight = 0;
	float currentScale = 1.0f;
	float currentRotation = 0;
	float currentXOffset = 0;
	float currentYOffset = 0;
	MotionEvent.PointerCoords pointerCoords1 = new MotionEvent.PointerCoords();
	MotionEvent.PointerCoords pointerCoords2 = new MotionEvent.PointerCoords();
	long firstDownTime = 0l;
	Matrix canvasMatrix = new Matrix();
	float windowXOffset = 0;
	float windowYOffset = 0;
	
	private SavePaintingTask savePaintingTask = new SavePaintingTask();
	private LoadPaintingTask closeGalleryTask = new LoadPaintingTask();
	private PaintingLoadTask firstLoadTask = new PaintingLoadTask();

	int currentTask = NO_TASK;
	public int currentAction = IDLE;
	boolean useTouchPressure = false;
	float touchPressureOffset = 0;
	float touchPressureAmplitude = 1.0f;
	int touchPressureMode = -1;
	boolean replaceFile = false;

	private boolean testStroke = false;
	private long startTime = 0l;
	private int strokeCount = 0;
	private boolean pauseProcessingTmp = false;

	long lastEventProcessed = new Date().getTime();

	private int eventcount = 0;
	
	int mScreenWidthResize = -1;
	int mScreenHeightResize = -1;

	long savePromptTimeStarted = 0l;
	int reassignmentCount = 0;
	List<Date> reassignmentTries = new ArrayList<Date>();
	private boolean currentlyShowingWarning = false;
	final String WARNNOPAINTTAG = "warnNoPaintIcon";

	// removes the "no paint" warning once its fade animation has ended
	Animation.AnimationListener fadeListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			try {
				fullLayout.removeView(warnNoPaintHolder);
			} catch (Error e) {
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};
	int newPresetIconLayoutWidth = -1;
	int newPresetIconLayoutHeight = -1;
	Animation.AnimationListener refFadeListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			refsCanvas.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};
	private String newPresetTmpName = "";
	protected final int[] blendModesMapping = new int[] { 0, 27, 1, 7, 16, 17, 2, 8, 15, 18, 10, 12, 11, 19, 20, 21,
			22, 13, 14, 3, 4, 5, 6 };
	private boolean cancelBusyTimer = false;
	boolean lockRotation = false;
	boolean processingPopUp = false;
	int currentlyOpenPopUpId = 0;
	Timer startWaitForGestureTimer = new Timer();
	Timer startWaitForToolChangeTimer = new Timer();
	boolean waitingForToolChange = true;
	boolean isTmpSampling = false;
	boolean isTmpErasing = false;
	Timer startSetIdleTimer = new Timer();
	boolean dontProcessTouches = false;
	boolean dontProcessGestures = false;
	float scaleStart = 1.0f;
	private float zoomAngleStart = 0;
	private float zoomPointStartX = 0;
	private float zoomPointStartY = 0;
	private float lastPanX = 0;
	private float lastPanY = 0;
	private float lastScaleDiff = 0;
	/**
	 * These thresholds are in pixels scaled by display density and truncated. At scale 2.0 they
	 * are 40, 140 and 16 px.
	 */
	private final int MAX_DELTA_FOR_GESTURE_RECOGNITION = (int) (20.0f * MainActivity.displayScale);
	private final int DELTA_FOR_UNDO_REDO_RECOGNITION = (int) (70.0f * MainActivity.displayScale);
	private final int MAX_DELTA_FOR_COLOUR_SAMPLING = (int) (8.0f * MainActivity.displayScale);
	private boolean useNewTouchSystem = false;
	private boolean touchEventsEnabled = true;
	private boolean useThisEvent = true;
	private int eventCount = 0;
	float startX = 0;
	float startY = 0;
	float offX = 0;
	float offY = 0;
	int penModeCount = 0;
	boolean samplingPossible = true;
	boolean samplingStroke = false;
	private boolean isToolSizeTouchEvent = false;
	private int deltaFromStart = 0;
	int moveCount = 0;
	int tmpScreenHeight = 400;
	private float toolSizeDelta = 0;
	private float startToolSizeX = 0;
	int topBarHeightPlusPadding = -1;
	boolean topBarTemporarilyHidden = false;
	boolean popupTemporarilyHidden = false;
	Animation.AnimationListener openPopUpListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			popup_container.setAnimation(null);
			popup_container_wrap.setAnimation(null);
		}

		@Override
		public void onAnimationStart(Animation animation) {
			popup_body.setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};
	Animation.AnimationListener closePopUpListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			popup_container.setAnimation(null);
			popup_container_wrap.setAnimation(null);
			popup_container.setVisibility(View.GONE);
			popup_container_wrap.setVisibility(View.GONE);
			// a start offset of 1 marks a close that keeps the top bar buttons as they are
			if (animation.getStartOffset() != 1L) {
				disableAllTopBarButtons();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};
	Animation.AnimationListener hideBarListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			afterHideToolBar();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};
	Animation.AnimationListener showBarListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			fullLayout.findViewById(R.id.top_pods).setAnimation(null);
			fullLayout.findViewById(R.id.top_pods).setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	};
	public int currentPaintingWidth = -1;
	public int currentPaintingHeight = -1;
	boolean isCurrentlyReassigningBitmap = false;
	public Context mContext;

	/**
	 * The constructor builds nothing. Views and bitmaps come from init, and mActivityCallback must
	 * be set before init, or the resize, status bar and failure callbacks are skipped.
	 */
	public MainView(Context context) {
		super(context);
		this.mContext = context;
	}

	public void init(Context ctx) {

		// set up main layout

		LayoutInflater inflater = LayoutInflater.from(ctx);
		// The root is inflated against a throwaway parent without attaching, so its layout params
		// are resolved. It is then added to this view by hand.
		fullLayout = (FrameLayout) inflater.inflate(R.layout.full_layout,
				new LinearLayout(mContext), false);
		this.addView(fullLayout );

		// get screen dimensions
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		ArtRageUtil.setDisplay(wm.getDefaultDisplay());
		setStartRotation();
		ArtRageUtil.useRealSize = false;
		
		canvasImage = new ImageView(mContext);

		// set up canvas bitmap
		fullLayout.findViewById(R.id.basic_menu_bar)
				.setVisibility(View.VISIBLE);
		fullLayout.findViewById(R.id.podsLayout).setVisibility(View.GONE);
		canvasImage = (ImageView) fullLayout
				.findViewById(R.id.canvas_image_view);
		
		canvasImage.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		// MATRIX scaling draws the bitmap through the image matrix instead of fitting it to the
		// view.
		canvasImage.setScaleType(ImageView.ScaleType.MATRIX);
		canvasImage.setBackgroundColor(0x0);
		canvasImageContainer = (LinearLayout) this.findViewById(R.id.canvasImageContainer);
		
		canvasImageContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// check if we need to notify the activity
				int receivedWidth = right - left;
				int receivedHeight = bottom - top;
				ArtRageUtil.logWarning("--------onLayoutChange: " + receivedWidth + "/" + receivedHeight);
				// The compound division truncates back to int. For example, 1080 px at a display
				// scale of 3.0 becomes 360.
				receivedWidth /= MainActivity.displayScale;
				receivedHeight /= MainActivity.displayScale;
				// check for canvas size changed
								
				if((receivedWidth != mScreenWidthResize) || (receivedHeight != mScreenHeightResize)){
					mScreenWidthResize = receivedWidth;
					mScreenHeightResize = receivedHeight;
					if(mActivityCallback != null){
						mActivityCallback.notifyCanvasResized();
					}
				}
				
			}
		});
		canvasShadow = new ImageView(mContext);
		canvasShadowNPD = (NinePatchDrawable) mContext.getResources().getDrawable(R.drawable.canvas_shadow_test);
		if(canvasShadowNPD != null){
			canvasShadowNPD.setDither(true);
		}
		LinearLayout shadowContainer = (LinearLayout) fullLayout.findViewById(R.id.canvasShadowContainer);

		shadowContainer.addView(canvasShadow);

		// set up top bar tools
		selectedToolImage = (ImageView) fullLayout
				.findViewById(R.id.ic_selectedTool);

		// set up settings pop up
		createSettingsPopUp();
		createToolsPopUp();
		// This receives whatever mActivityCallback holds at this moment, including null.
		presetManager = new PresetManager(this, mActivityCallback);

		Point displaySize = getDisplaySize();
		try {
			
			if(mActivityCallback != null){
				int statusBarHeight = mActivityCallback.getStatusBarHeight();
				// The status bar height is subtracted only when it lies strictly between 15 and 40
				// scaled units. Values outside that range leave the height untouched.
				if(statusBarHeight > 15 * MainActivity.displayScale && statusBarHeight < 40 * MainActivity.displayScale){
					displaySize.y -= statusBarHeight;
				}
				
			}
			displaySize.y -= getResources().getDimension(R.dimen.pods_button_width);
			
			// Limit the canvas size to a maximum of 1024 on its longer side.
			if (displaySize.x > 1024 || displaySize.y > 1024) {
				float downScalingRatio = 1024f
						/ Math.max(displaySize.x, displaySize.y);
				displaySize.x = (int) (displaySize.x * downScalingRatio);
				displaySize.y = (int) (displaySize.y * downScalingRatio);
			}
			
			mBitmap = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888);
			shadowBitmap = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			System.gc();
			mBitmap = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888);
			shadowBitmap = Bitmap.createBitmap(displaySize.x, displaySize.y, Bitmap.Config.ARGB_8888);

		} catch (Error e) {
		}
		
		if(mBitmap == null){
			// notify the user
			ArtRageUtil.logWarning("mBitmap is null!!!!!!!!!!!!");
			if (mActivityCallback != null) {
				mActivityCallback.showMessage("Something went wrong. Please try again.");
				mActivityCallback.onInitFailed();
			}
		}
		
		// A new canvas starts as opaque white.
		mBitmap.eraseColor(0xFFFFFFFF);
		
		// brush preview image in the tool settings pop-up
		brushProxyImage = (ImageView) settingsManager.settingsPopup
				.findViewById(R.id.tool_settings_preview);

		// bitmap for the tool settings preview
		mytoolPreviewBitmap = Bitmap.createBitmap(
				(int) (this.getResources().getDimension(
						R.dimen.tool_settings_preview_width) / MainActivity.displayScale),
				(int) (this.getResources().getDimension(
						R.dimen.tool_settings_preview_height) / MainActivity.displayScale),
				Bitmap.Config.ARGB_8888);
		mytoolPreviewBitmap.eraseColor(0xffffffff);

		xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		xferPaint.setColor(0xff000000);
		// DST_IN multiplies the destination by the source alpha. Drawing a shape with this paint
		// keeps the destination only where the shape is opaque and clears it everywhere else.
		xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		zoomString = getResources().getString(R.string.zoom);
		
		
		TextView splashVersionTXV = (TextView) fullLayout.findViewById(R.id.splash_version);
		if(splashVersionTXV != null){
			//version name
			String version = MainActivity.versionName;		
			// Trims the version to its first two parts, so "2.1.7" shows as "2.1". A name with one
			// dot or none stays as it is, because the second indexOf then returns -1.
			int firstDotIndex = MainActivity.versionName.indexOf(".");
			int secondDotIndex = MainActivity.versionName.indexOf(".", firstDotIndex + 1);

			if(secondDotIndex != -1 && secondDotIndex > firstDotIndex){
				version = MainActivity.versionName.substring(0, secondDotIndex);
			}		
			
			splashVersionTXV.setText("v" + version + " (" + this.getResources().getString(R.string.free) + ")");
			
		}

	}


}
