/*
 * Runs the painting screen: it inflates the full layout, shows the painting bitmap in canvasImage
 * through canvasMatrix, and reaches the painting code through the ArtEngineBridge held in
 * mActivityCallback. Start-up begins in init1, which builds the UI and starts PaintingLoadTask;
 * that task runs init2 to init4b on a worker thread, and its finishLoading runs init5 on the UI
 * thread, which sets initiated. Canvas touches become seven-float events in tmpInputBuffer and
 * inputBuffer, and onHeartBeat drains them through processEvent, either into StrokeEventTask on a
 * one-thread pool or straight to the bridge. Save, load, share and new-painting flows run as
 * AsyncTasks that set currentTask, which showProgress and doInvalidate read to route progress and
 * to hold back redraws.
 */
package com.elbevia.artrage;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.print.PrintHelper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.AndroidRuntimeException;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevia.artrage.oils.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

// Canvas view: handles input events, popups, colour sampling, previews and progress display.
/**
 * Routes touches from the canvas, the tool size display and the new preset icon. For the canvas,
 * currentAction runs a small state machine: a single touch waits (1) and then becomes a stroke
 * (2); two fingers wait (3) and then zoom and pan (4); three fingers wait (5) and then become
 * undo/redo (6) or tool size (7).
 * Lint check for HashMap keys being Integer is silenced for the whole class.
 */
@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, SeekBarListener {

	/**
	 * Follow-up that SavePaintingTask.onPostExecute runs once a save has finished; NONE runs
	 * nothing after the save.
	 */
	enum MenuAction {
		SHARE, NEWPAINTING, BUYARTRAGE, NONE, IMAGETOPAINTING, OPENGALLERY
	}
	/**
	 * Touch states held in currentAction. Their numeric order is used directly: the gesture timer
	 * samples a colour only while currentAction is below SINGLE_MOVE, and a release treats any
	 * value above SINGLE_MOVE as the end of a multi-finger gesture.
	 */
	static final int DOUBLE_DOWN = 3;
	static final int DOUBLE_MOVE = 4;
	/**
	 * Task codes held in currentTask, next to the touch states. showProgress picks the progress
	 * display from this value, and doInvalidate and doInvalidateRect redraw only while it is
	 * NO_TASK.
	 */
	static final int FIRST_LOAD_TASK = 5;

	/**
	 * Resting touch state. finishStroke, savePaintingWithoutTask, the new-preset flow and the end
	 * of each gesture put currentAction back to this value.
	 */
	public static final int IDLE = 0;
	static final int LOAD_TASK = 2;
	/**
	 * Milliseconds that startWaitingForGesture waits before it decides what a held single touch
	 * is. Until then the touch's events stay in tmpInputBuffer and onHeartBeat sends nothing for
	 * it.
	 */
	static final int MS_BEFORE_STROKE_START = 400;
	/**
	 * Pen detection strings; isSPenSupported compares against the same text written inline.
	 */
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
	/**
	 * Set in currentAction while ToolPreviewTask renders. onTouch ignores every touch in this
	 * state, and updateToolPreviewImage skips unless forced.
	 */
	static final int UPDATE_TOOL_PREVIEW = 9;
	/**
	 * Set by GalleryLoadTask once the painting list is built. Before that, processEvent sends
	 * events to the bridge on the calling thread rather than through StrokeEventTask, and opening
	 * the gallery saves without SavePaintingTask.
	 */
	protected static boolean galleryLoaded = false;
	/**
	 * While true, canvas touches still draw when a pop-up is open, and closePopUp leaves the
	 * pop-up open unless it is called with force.
	 */
	protected static boolean popupLocked = false;
	static SwatchAdapter swatchAdapter;
	/**
	 * Number of UndoRedoTasks started but not yet finished; the busy icon is hidden only once it
	 * falls back to zero.
	 */
	private static int undoCount = 0;
	
	/**
	 * Events ready for the bridge, each a float array of action, x, y, pressure, tilt, orientation
	 * and a stylus flag. onHeartBeat drains it from the front. Being static, it is shared by every
	 * MainView instance.
	 */
	private static List<float[]> inputBuffer = new ArrayList<float[]>();
	/**
	 * Events of a touch that is not yet known to be a stroke; moveTempEventsToBuffer moves them
	 * into inputBuffer once it is, and a new touch down clears it.
	 */
	private static List<float[]> tmpInputBuffer = new ArrayList<float[]>();
	/**
	 * List behind refsAdapter. deleteThisRefImage and toogleRefVisibility use the same index here
	 * and in refsCanvas, so the two must stay in the same order.
	 */
	protected static List<ReferenceLayer> refsCollection = new ArrayList<ReferenceLayer>();
	/**
	 * True from a touch down until the gesture timer fires or the touch ends. While set,
	 * onHeartBeat holds events back and a moving single touch keeps buffering unless it has
	 * travelled far enough.
	 */
	static boolean waitingForGesture;
	
	/**
	 * Pointer positions at the start of a gesture. DOUBLE_DOWN and TRIPPLE_DOWN measure travel
	 * from them, and TRIPPLE_MOVE_Y moves pointer 1's start forward after each step so only new
	 * travel counts.
	 */
	private MotionEvent.PointerCoords actionPointer1Start, actionPointer2Start;
	/**
	 * Blocks a second import or photo choice dialog for one second after showNewRefTraceChoice
	 * opens one.
	 */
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
	
	/**
	 * Launch rotation in degrees from setStartRotation, where the quarter turns are mirrored:
	 * ROTATION_90 is stored as 270 and ROTATION_270 as 90.
	 */
	protected int firstStartRotation = 0;
	/**
	 * Current colour as the three HSV components passed to Color.HSVToColor: hue in degrees 0 to
	 * 360, then two values from 0 to 1. The start value 168, 1, 1 is a fully saturated cyan-green.
	 */
	protected float hue = 168, saturation = 1, light = 1;
	protected TimerTask heartbeatTask;
	protected boolean initiated = false;
	
	/**
	 * Horizontal travel of the first pointer during a three-finger swipe; on release it is
	 * compared with DELTA_FOR_UNDO_REDO_RECOGNITION to pick undo or redo.
	 */
	private float lastDelta;
	/**
	 * Seven-float copy of the last single-finger down; sampleStroke samples only when it is
	 * non-null.
	 */
	float[] lastDownEvent;
	/**
	 * Last event handed to StrokeEventTask. onHeartBeat queues it again when it is a move and no
	 * new event has been processed for over 50 ms.
	 */
	float[] lastEvent;
	MotionEvent lastMotionEvent;
	
	LayersManager layersManager;
	
	/** Provide a reference to the activity that creates this view so we can respond to events **/
	protected ArtEngineBridge mActivityCallback;
	
	/**
	 * Bitmap the bridge draws into and canvasImage shows through canvasMatrix. reassignBitmap
	 * recycles it and gives the bridge a new one, so any other reference to the old bitmap points
	 * to recycled memory afterwards.
	 */
	protected Bitmap mBitmap;
	
	ScrollView menuPopUp;

	/**
	 * Target for the brush preview; init2 hands it to setupEnv, and it is shown in brushProxyImage
	 * after each preview update.
	 */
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
	/**
	 * Mask for the colour sample icon; drawn with xferPaint's DST_IN mode it keeps the sampled
	 * colour only where the mask is opaque.
	 */
	private Bitmap samplingAlphaMask;
	private Bitmap samplingBackground;
	protected ImageView selectedToolImage;
	
	ToolSettingsPanel settingsManager;
	Bitmap shadowBitmap;
	float startPopUpX, startPopUpY;
	TimerTask startSetIdleTask;
	GridView swatchGrid;
	protected Timer heartbeatTimer;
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
	 * Activates a preset off the UI thread. onPreExecute shows the busy icon and closes the
	 * pop-up, doInBackground passes the first path to activateThisPreset, and onPostExecute
	 * refreshes the preset preview and settings list before hiding the busy icon.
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

	/**
	 * Pool with a single core thread, so StrokeEventTask calls to the bridge run one at a time in
	 * the order they were queued.
	 */
	private ThreadPoolExecutor mThreadPool = (ThreadPoolExecutor) Executors.newScheduledThreadPool(1);
	/**
	 * Handler for the thread that built the view; timer tasks post through it to get back onto
	 * that thread.
	 */
	protected Handler handler = new Handler();
	/**
	 * Keeps onHeartBeat from running again while a previous call is still draining the buffer.
	 */
	protected boolean processing = false;
	protected boolean usePseudoPressure = true;
	protected boolean paused = false;
	protected boolean saveOnActivityChange = true;
	/**
	 * Whether the bars are shown. A three-finger tap flips it through toggleUI; while false,
	 * onClick and onPopUpSettingsClick ignore clicks and hidden pop-ups are not brought back.
	 */
	protected boolean isUIVisible = true;
	private int progCount = 0;
	private String tmpTitle = "";
	/**
	 * Read from resources while the object is built, which works because the RelativeLayout
	 * constructor has already set the context; init reads it again.
	 */
	private String zoomString = getResources().getString(R.string.zoom);
	private boolean basicMenuBarHiddenTemporarily = false;
	int eraserSelected = -1;
	boolean rejectLastStrokeAsPalm = false;
	boolean lastEventCanceled = false;
	/**
	 * Model names accepted by isSPenSupported for Samsung devices, compared ignoring case.
	 */
	private final List<String> mSPenDevices = Arrays.asList(new String[] { "SHW-M480S", "SHW-M480K", "SHW-M480W",
			"SGH-T889", "SGH-T889V", "SHV-E250S", "SHV-E250K", "SHV-E250L", "SHV-E160S", "SHV-E160K", "SHV-E160L",
			"SCH-I889", "SGH-I717M", "SGH-I717R", "SGH-I717D", "SC-05D(SGH-N054)" });
	/**
	 * Filled from samplingAlphaMask the first time setSamplePreview draws; zero means not read
	 * yet.
	 */
	int sampleIconWidth = 0;
	int sampleIconHeight = 0;
	/**
	 * Kept in step with canvasMatrix after each zoom step: the scale is the length of the matrix's
	 * first column, the rotation is its arccosine in radians, and the offsets are its translation.
	 * resetCanvasSizeAndPos sets them directly.
	 */
	float currentScale = 1.0f;
	float currentRotation = 0;
	float currentXOffset = 0;
	float currentYOffset = 0;
	MotionEvent.PointerCoords pointerCoords1 = new MotionEvent.PointerCoords();
	MotionEvent.PointerCoords pointerCoords2 = new MotionEvent.PointerCoords();
	long firstDownTime = 0l;
	/**
	 * Screen transform of canvasImage. getGlobalCoords applies its inverse to map a touch to a
	 * bitmap pixel, and getLocalCoords applies it to go the other way.
	 */
	Matrix canvasMatrix = new Matrix();
	float windowXOffset = 0;
	float windowYOffset = 0;
	
	/**
	 * An AsyncTask runs only once, so each use stores a fresh instance here; showProgress reaches
	 * the running one through these fields.
	 */
	private SavePaintingTask savePaintingTask = new SavePaintingTask();
	private LoadPaintingTask closeGalleryTask = new LoadPaintingTask();
	private PaintingLoadTask firstLoadTask = new PaintingLoadTask();

	int currentTask = NO_TASK;
	public int currentAction = IDLE;
	/**
	 * Finger pressure calibration loaded by readTouchPressureCalibration; getPressure applies
	 * offset and amplitude in the mode chosen by touchPressureMode, and mode -1 keeps finger
	 * pressure at 1.
	 */
	boolean useTouchPressure = false;
	float touchPressureOffset = 0;
	float touchPressureAmplitude = 1.0f;
	int touchPressureMode = -1;
	/**
	 * Choice in doSavePaintingTask's overwrite dialog: true saves over the existing file name,
	 * false saves under the typed name.
	 */
	boolean replaceFile = false;

	private boolean testStroke = false;
	private long startTime = 0l;
	private int strokeCount = 0;
	/**
	 * Set when a stroke's end event goes to StrokeEventTask and cleared when that task reports it
	 * done. onHeartBeat does nothing while it is set, so the next stroke waits until the bridge
	 * has finished the last one.
	 */
	private boolean pauseProcessingTmp = false;

	/**
	 * Time of the last event handed to StrokeEventTask; onHeartBeat uses it to spot a pen that has
	 * paused mid-stroke.
	 */
	long lastEventProcessed = new Date().getTime();

	private int eventcount = 0;
	
	/**
	 * Canvas container size from its last layout, divided by displayScale. When both are positive
	 * getDisplaySize returns them multiplied back by displayScale instead of the display size; -1
	 * means no layout has been seen.
	 */
	int mScreenWidthResize = -1;
	int mScreenHeightResize = -1;

	long savePromptTimeStarted = 0l;
	int reassignmentCount = 0;
	/**
	 * Times of recent doReassignBitmap calls; entries older than five minutes are dropped, and
	 * more than 15 left turns the next call into a warning instead of a reassignment.
	 */
	List<Date> reassignmentTries = new ArrayList<Date>();
	/**
	 * Limits showGeneralWarning to one toast every five seconds.
	 */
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
	/**
	 * Size of the draggable sample square, read from the view on its first drag and cached; -1
	 * until then.
	 */
	int newPresetIconLayoutWidth = -1;
	int newPresetIconLayoutHeight = -1;
	/**
	 * Makes refsCanvas visible when its fade-in finishes.
	 */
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
	/**
	 * Name typed in the new-preset dialog, kept while the user picks a sample or renames so the
	 * reopened dialog shows it again; finishCreatingNewPreset clears it.
	 */
	private String newPresetTmpName = "";
	/**
	 * Position in the blendmodes string array mapped to the blend value a layer reports;
	 * findBlendMode searches it to label the single-layer menu. A layer value of 27, for example,
	 * is shown with entry 1.
	 */
	protected final int[] blendModesMapping = new int[] { 0, 27, 1, 7, 16, 17, 2, 8, 15, 18, 10, 12, 11, 19, 20, 21,
			22, 13, 14, 3, 4, 5, 6 };
	private boolean cancelBusyTimer = false;
	/**
	 * Loaded from LOCK_ROTATION in init5. When set, canvas fitting and reassignBitmap use the
	 * stored LOCK_WIDTH and LOCK_HEIGHT instead of the current display size.
	 */
	boolean lockRotation = false;
	boolean processingPopUp = false;
	/**
	 * Id of the button whose pop-up is open, or 0 when none is; canvas touches draw only when it
	 * is 0 or the pop-up is locked.
	 */
	int currentlyOpenPopUpId = 0;
	/**
	 * A java.util.Timer cannot schedule again once cancelled, so startWaitingForGesture cancels
	 * these and makes a new one each time.
	 */
	Timer startWaitForGestureTimer = new Timer();
	Timer startWaitForToolChangeTimer = new Timer();
	/**
	 * Lets onSamplingToolChanged act once: the first call cancels both timers and clears this
	 * flag.
	 */
	boolean waitingForToolChange = true;
	/**
	 * Set while a stroke uses the sampler or eraser only for the moment; finishStroke switches
	 * back to defaultBrushType and clears both.
	 */
	boolean isTmpSampling = false;
	boolean isTmpErasing = false;
	Timer startSetIdleTimer = new Timer();
	/**
	 * Set while the new-preset flow is open; canvas touches are then ignored entirely.
	 */
	boolean dontProcessTouches = false;
	/**
	 * True from a stroke's start event until finishStroke; a second finger in that time drops the
	 * held events instead of starting a gesture.
	 */
	boolean dontProcessGestures = false;
	float scaleStart = 1.0f;
	private float zoomAngleStart = 0;
	private float zoomPointStartX = 0;
	private float zoomPointStartY = 0;
	private float lastPanX = 0;
	private float lastPanY = 0;
	private float lastScaleDiff = 0;
	/**
	 * Pixel thresholds fixed when the view is built: 20, 70 and 8 times displayScale. At
	 * displayScale 3 a gesture starts after 60 px of travel, a three-finger swipe needs 210 px to
	 * undo or redo, and a touch that moves more than 24 px can no longer sample a colour.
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
	/**
	 * Cleared when a touch moves too far, when a second finger lands, or when the active layer is
	 * not full; the gesture timer samples only while it is set.
	 */
	boolean samplingPossible = true;
	boolean samplingStroke = false;
	/**
	 * Set once a drag on the size display travels more than 5 × displayScale px; the release then
	 * applies the size, and onClick does not open the size dialog.
	 */
	private boolean isToolSizeTouchEvent = false;
	private int deltaFromStart = 0;
	int moveCount = 0;
	/**
	 * Set from getDisplaySize().x when a three-finger vertical swipe starts; half of it is the
	 * travel that changes the tool size by 100.
	 */
	int tmpScreenHeight = 400;
	private float toolSizeDelta = 0;
	private float startToolSizeX = 0;
	/**
	 * Height of the lit top-bar button image plus normal padding, computed on the first drawing
	 * move and then reused; -1 until then.
	 */
	int topBarHeightPlusPadding = -1;
	boolean topBarTemporarilyHidden = false;
	boolean popupTemporarilyHidden = false;
	/**
	 * Shows the pop-up body as the open animation starts and drops the animation objects once it
	 * ends.
	 */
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
	/**
	 * Hides both pop-up containers when the close animation ends.
	 */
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
	/**
	 * Hands over to afterHideToolBar when the bar's hide animation ends.
	 */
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
	/**
	 * Leaves the bar visible without an animation when the show animation ends.
	 */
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
	/**
	 * Size of a painting just made by createNewPainting; reassignBitmap uses it instead of asking
	 * the bridge for the canvas size, then resets both to -1.
	 */
	public int currentPaintingWidth = -1;
	public int currentPaintingHeight = -1;
	boolean isCurrentlyReassigningBitmap = false;
	public Context mContext;

	/**
	 * Only stores the context; no child views exist until init runs, so every other method needs
	 * init first.
	 */
	public MainView(Context context) {
		super(context);
		this.mContext = context;
	}

	/**
	 * Builds the static UI: inflates full_layout, sets canvasImage to matrix scaling, watches the
	 * canvas container for size changes, creates the settings and tools pop-ups and PresetManager,
	 * and allocates the first canvas and shadow bitmaps. createSettingsPopUp must run before
	 * brushProxyImage is looked up, because that view lives in the settings pop-up.
	 */
	public void init(Context ctx) {

		// set up main layout

		LayoutInflater inflater = LayoutInflater.from(ctx);
		// Inflates against a throwaway parent so the root's layout params are resolved without
		// attaching it; addView then attaches it to this view.
		fullLayout = (FrameLayout) inflater.inflate(R.layout.full_layout,
				new LinearLayout(mContext), false);
		this.addView(fullLayout );

		// get screen dimensions
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		ArtRageUtil.setDisplay(wm.getDefaultDisplay());
		setStartRotation();
		// With this false, getDisplaySize uses Display.getSize, which leaves out system decoration
		// areas, rather than the real size.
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
		
		canvasImage.setScaleType(ImageView.ScaleType.MATRIX);
		canvasImage.setBackgroundColor(0x0);
		canvasImageContainer = (LinearLayout) this.findViewById(R.id.canvasImageContainer);
		
		// The size is divided by displayScale before comparing, so the bridge is asked to update
		// rotation only when the container's scaled size really changes. A 2160×1080 px layout at
		// displayScale 3 is stored as 720×360.
		canvasImageContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// check if we need to notify the activity
				int receivedWidth = right - left;
				int receivedHeight = bottom - top;
				ArtRageUtil.logWarning("--------onLayoutChange: " + receivedWidth + "/" + receivedHeight);
				receivedWidth /= MainActivity.displayScale;
				receivedHeight /= MainActivity.displayScale;
				// check for canvas size changed
								
				if((receivedWidth != mScreenWidthResize) || (receivedHeight != mScreenHeightResize)){
					mScreenWidthResize = receivedWidth;
					mScreenHeightResize = receivedHeight;
					if(mActivityCallback != null){
						mActivityCallback.updateCanvasRotation();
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
		presetManager = new PresetManager(this, mActivityCallback);

		// The first bitmap size starts from getDisplaySize and then loses the status bar and one
		// pods button height.
		Point displaySize = getDisplaySize();
		try {
			
			if(mActivityCallback != null){
				int statusBarHeight = mActivityCallback.getStatusBarHeight();
				// A status bar height outside 15 to 40 times displayScale is not subtracted.
				if(statusBarHeight > 15 * MainActivity.displayScale && statusBarHeight < 40 * MainActivity.displayScale){
					displaySize.y -= statusBarHeight;
				}
				
			}
			displaySize.y -= getResources().getDimension(R.dimen.pods_button_width);
			
			// Limit the canvas size to a maximum of 1024 on its longer side.
			if (displaySize.x > 1024 || displaySize.y > 1024) {
				// Example: a 1536×2048 area gives a ratio of 0.5 and a 768×1024 bitmap.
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
		
		// Any other Error leaves mBitmap null; the activity is then asked to show a message and
		// finish.
		if(mBitmap == null){
			// notify the user
			ArtRageUtil.logWarning("mBitmap is null!!!!!!!!!!!!");
			if (mActivityCallback != null) {
				mActivityCallback.showToast("Something went wrong. Please try again.");
				mActivityCallback.finishActivity();
			}
		}
		
		if (mBitmap != null)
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
		xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		zoomString = getResources().getString(R.string.zoom);
		
		
		// Shows only the first two dot-separated parts of versionName: "3.1.2" becomes "v3.1",
		// while a name with fewer than two dots is shown whole.
		TextView splashVersionTXV = (TextView) fullLayout.findViewById(R.id.splash_version);
		if(splashVersionTXV != null){
			//version name
			String version = MainActivity.versionName;		
			int firstDotIndex = MainActivity.versionName.indexOf(".");
			int secondDotIndex = MainActivity.versionName.indexOf(".", firstDotIndex + 1);

			if(secondDotIndex != -1 && secondDotIndex > firstDotIndex){
				version = MainActivity.versionName.substring(0, secondDotIndex);
			}		
			
			splashVersionTXV.setText("v" + version + " (" + this.getResources().getString(R.string.free) + ")");
			
		}

	}

	/**
	 * Converts the display's Surface rotation into degrees with the quarter turns mirrored, so
	 * ROTATION_90 becomes 270 and ROTATION_270 becomes 90; an unknown value becomes 0.
	 */
	private void setStartRotation() {
		// The display may not be set yet when this runs, so it is fetched from the window manager.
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
		// First start-up stage, on the UI thread: builds the layout, wires the splash progress
		// views and starts PaintingLoadTask, which runs the later stages. Each stage adds its
		// elapsed milliseconds to MainActivity.lastSavePath.
		init(context);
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
		// showProgress forwards the bridge's start-up progress to this instance until initiated is
		// set.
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

	/**
	 * Opens the intro only once: FIRST_TIME_OPEN defaults to true, and showIntro writes false
	 * before starting the intro activity.
	 */
	private void showGalaxyWelcomeAndIntro() {

		if (ArtRageUtil.preferences.getBoolean("FIRST_TIME_OPEN", true)) {
			showIntro();
		}
	}

	private void showIntro() {
		SharedPreferences.Editor edit = ArtRageUtil.preferences.edit();
		edit.putBoolean("FIRST_TIME_OPEN", false);
		edit.commit();
		mContext.startActivity(new Intent(mContext, IntroPagerActivity.class));
	}

	/**
	 * Second start-up stage, run on PaintingLoadTask's worker thread. It passes the canvas and
	 * preview bitmaps, core count, language, asset manager, storage paths, rotation and
	 * displayScale to setupEnv, and returns true only when setupEnv succeeds; an Error from the
	 * call is logged and yields false.
	 */
	public boolean init2(Context context) {
		boolean fromExported = false;
		try {
			// When getDeviceDefaultOrientation returns 1 the rotation index is advanced one
			// quarter, wrapping ROTATION_270 back to ROTATION_0; for example ROTATION_90, value 1,
			// is sent as 2.
			int sysOrientation = ArtRageUtil.display.getRotation();
			if (mActivityCallback.getDeviceDefaultOrientation() == 1 && ++sysOrientation > Surface.ROTATION_270) {
				sysOrientation = Surface.ROTATION_0;
			}
			if(!this.mActivityCallback.setupEnv(mBitmap,mytoolPreviewBitmap,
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

	/**
	 * Third stage: sets up the project and, only if that works, makes 4900 the default brush and
	 * tells the bridge. An Error from the bridge is logged.
	 */
	public void init3(Context context) {
		try {
			if (!mActivityCallback.setupProject())
				ArtRageUtil.logWarning("ERROR SETTING UP PROJECT init3");
			else {

				ArtRageUtil.defaultBrushType = 4900;
				mActivityCallback.toolChanged(ArtRageUtil.defaultBrushType);
			}
		} catch (Error e) {
			ArtRageUtil.logWarning("Could not setup Project. Native call failed: " + e);
			Toast.makeText(mContext, R.string.please_reinstall, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True when a current painting name is set, is not just ".ptg", and that file exists in
	 * paintingsDir; PaintingLoadTask uses it only to pick the progress step and label.
	 */
	public boolean init4a() {
		return !"".equals(ArtRageUtil.currentName) && !".ptg".equals(ArtRageUtil.currentName) && new File(ArtRageUtil.paintingsDir + ArtRageUtil.currentName).exists();
	}

	/**
	 * Decodes an image from a content URI in two passes: a bounds-only pass reads the size, then a
	 * second stream decodes it. Images no larger than 1024 on both sides decode whole; larger ones
	 * use inSampleSize equal to the longer side divided by 1024, truncated, so 3000×2000 decodes
	 * at about 1500×1000. Returns null on IOException or SecurityException.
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
			if (outWidth <= 1024 && outHeight <= 1024) {
				bmp = BitmapFactory.decodeStream(input);
			} else {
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
	 * Treats the URI's path as a file path. inSampleSize is the larger of width/1024 and
	 * height/1024 and is set only when one of them exceeds 1: for 2500×1800 that is 2, while a
	 * 2047 px wide image stays full size because 2047/1024 is 1.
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
	 * Full-size decode through MediaStore; any exception gives null.
	 */
	private Bitmap getScaledBitmapFromUri4(Uri uri) {
		try {
			return MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Fourth stage. With a URI it imports the image as a new painting, trying the three decoders
	 * in turn and then tmpSend.png in the app's files; without one it reopens the saved current
	 * painting. Both paths then attach the touch listener, queue a canvas reset and reassign the
	 * bitmap.
	 */
	public void init4(Context context, Uri uri) {
		boolean sameAsTemplate = false;
		if (uri != null) {
			Bitmap bmp = getScaledBitmapFromUri2(uri);
			if (bmp == null)
				bmp = getScaledBitmapFromUri3(uri);
			if (bmp == null)
				bmp = getScaledBitmapFromUri4(uri);
			// The fallback file is deleted after it is read, so it is used at most once.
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
				// On a successful import the painting gets a fresh untitled name and
				// setBackboneDataBool(2, true) is called; sameAsTemplate then skips setting up a
				// blank project.
				if (mActivityCallback.importImageToNewPainting(bmp)) {
					forceNewUniquePaintingName();
					mActivityCallback.setBackboneDataBool(2L, true);
					sameAsTemplate = true;
				}
				// The decoded image is no longer needed once the bridge has imported it.
				bmp.recycle();
			}
			// When nothing was imported a blank project is set up, and the activity finishes if
			// that fails too.
			if (!sameAsTemplate && !mActivityCallback.setupProject()) {
				ArtRageUtil.logWarning("ERROR LOADING PAINTING from URI init4 - IOException");
				if (mActivityCallback != null)
					mActivityCallback.finishActivity();
			}
			ensurePaintingHasName();
		} else {
			// Without a URI, the current name is reopened only when its file exists and is not
			// empty; an empty file is deleted.
			if (!"".equals(ArtRageUtil.currentName) && !".ptg".equals(ArtRageUtil.currentName)) {
				File f = new File(ArtRageUtil.paintingsDir + ArtRageUtil.currentName);
				if (f.exists() && f.length() > 0) {
					// A false result from loading by name is treated as a failed load, after which
					// a blank project is set up under an ensured name.
					boolean didFallAsleep = !mActivityCallback.setBackboneDataString(2L, ArtRageUtil.currentName);
					if (didFallAsleep) {
						ensurePaintingHasName();
						if (!mActivityCallback.setupProject())
							ArtRageUtil.logWarning("ERROR LOADING PAINTING init4");
					}
				} else f.delete();

			}
			mActivityCallback.setBackboneDataBool(2L, false);
		}
		setTouch();
		resetCanvasSizeAndPos(null);
		reassignBitmap();
	}

	/**
	 * Fifth stage: normalises the current name, starts GalleryLoadTask, and reads PEN_MODE into
	 * ArtRageUtil.pendingSave and SAMPLING_ENABLED into ArtRageUtil.dirty. onTouch uses
	 * pendingSave to refuse finger drawing, and the gesture timer uses dirty to allow colour
	 * sampling.
	 */
	public void init4b() {
		setCurrentPaintingName(ArtRageUtil.currentName);
		new GalleryLoadTask().execute();
		ArtRageUtil.pendingSave = ArtRageUtil.preferences.getBoolean("PEN_MODE", false);
		ArtRageUtil.dirty = ArtRageUtil.preferences.getBoolean("SAMPLING_ENABLED", false);
	}

	/**
	 * Last stage, run on the UI thread from finishLoading: creates the remaining pop-ups,
	 * registers pen hover, selects tool 4900, restores tool size, rotation lock, bar position and
	 * touch calibration, and then sets initiated so clicks and touches are accepted. It also
	 * reports and clears a CURRENTLY_SAVING flag left by an interrupted save.
	 */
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
		// A bare View carrying the tool button id is passed to onToolSelect; its tag is null, so
		// no preset task starts.
		View v = new View(context);
		v.setId(settingsManager.getToolButtonId(4900));
		onToolSelect(v);
		// The bridge keeps the size as a fraction; 0.35 is shown as 35.
		setToolSize((int) (mActivityCallback.getBackboneDataFloat(2L) * 100f), true, true);
		initPopUp();
		ArtRageUtil.defaultBrushType = -1;
		updateUIElements();
		View newPrstBtn = fullLayout.findViewById(R.id.newPresetIconLayout);
		newPrstBtn.setOnTouchListener(this);
		lockRotation = ArtRageUtil.preferences.getBoolean("LOCK_ROTATION", false);
		if (mActivityCallback != null)
			mActivityCallback.applyOrientationLock(lockRotation, false, false);
		// ArtRageUtil.autoSaveEnabled records here whether TOP_BAR_POS is "top", ignoring case;
		// code throughout the class reads it to place bars, pop-ups and animations at the top or
		// the bottom.
		String barPos = ArtRageUtil.preferences.getString("TOP_BAR_POS", "top");
		ArtRageUtil.autoSaveEnabled = (barPos.compareToIgnoreCase("top") == 0);
		readTouchPressureCalibration();
		if (!ArtRageUtil.autoSaveEnabled) {
			setTopBarPosition(true);
		}

		setToolSizeTextSize();

		initiated = true;

		if (ArtRageUtil.display.getRotation() != MainActivity.lastRotation)
			mActivityCallback.updateCanvasRotation();

		ensurePaintingHasName();
		// savePaintingWithoutTask writes CURRENTLY_SAVING true before saving and false after it,
		// so finding it true here means the previous save did not reach its end.
		boolean wasSaving = ArtRageUtil.preferences.getBoolean("CURRENTLY_SAVING", false);
		if (wasSaving) {
			if (mActivityCallback != null) {
				mActivityCallback.showToast(R.string.disrupted_saving_message);
			}
			SharedPreferences.Editor edit = ArtRageUtil.preferences.edit();
			edit.putBoolean("CURRENTLY_SAVING", false);
			edit.commit();
		}
	}

	/**
	 * Enables finger pressure only when calibration was done and the user turned it on; otherwise
	 * the stored offset, amplitude and mode are not read and getPressure returns 1 for fingers.
	 */
	void readTouchPressureCalibration() {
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

	/**
	 * Gives the size display a weight of 1 when an eighth of the display height is at least 42 ×
	 * displayScale, and a proportionally larger weight on shorter screens. Height 960 at
	 * displayScale 3 gives 120 against 126, so the weight is 126/120 = 1.05.
	 */
	public void setToolSizeTextSize() {
		int displayHeight = getDisplaySize().y;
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
		// Binds the colour pod, parks the sample preview off screen, loads the sampling mask and
		// background, and fills the swatch grid from the global swatches; the context must be a
		// MainActivity for the swatch lookup.
		colourPod = (ColourPod) fullLayout.findViewById(R.id.ic_colour_new);
		colourPod.bind(this, mActivityCallback);
		colourSamplePreview = (ImageView) fullLayout.findViewById(R.id.colourSamplePreview);
		colourSamplePreview.setVisibility(View.VISIBLE);
		colourSamplePreview.setX(-1000);
		colourSamplePreview.setY(-1000);
		samplingAlphaMask = BitmapFactory.decodeResource(getResources(), R.drawable.sample_alpha_mask);
		samplingBackground = BitmapFactory.decodeResource(getResources(), R.drawable.sample_background);


		colourPopUp = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.colour_popup, new LinearLayout(mContext), false);
		swatchGrid = (GridView) colourPopUp.findViewById(R.id.colour_samples_grid);
		if (swatchGrid != null) {
			ArrayList<Integer> swatchColours = ((MainActivity) getContext()).loadGlobalSwatches();
			swatchAdapter = new SwatchAdapter(mContext, swatchColours, this);
			swatchGrid.setAdapter(swatchAdapter);
			swatchAdapter.restoreSort();

			// Outside selection mode, tapping a swatch makes its colour current and sends it to
			// both the colour pod and the bridge.
			swatchGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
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
		// Caches the pop-up views; it must run before positionPopup, closePopUp or the animation
		// listeners use them, which is why init5 calls it before the first tool selection
		// completes.
		popup_container = (FrameLayout) fullLayout.findViewById(R.id.popup_container);
		popup_title = (TextView) fullLayout.findViewById(R.id.popup_title);
		popup_body = (LinearLayout) fullLayout.findViewById(R.id.popup_body);
		popup_container_wrap = (LinearLayout) fullLayout.findViewById(R.id.popup_container_wrap);
	}

	/**
	 * Applies one step of a two-finger gesture to canvasMatrix around the pivot: move the pivot to
	 * the origin, add the pan, rotate, scale, then move back. The step's scale is limited so the
	 * total stays between 0.2 and 8; at currentScale 6 a step of 1.5 becomes 8/6, about 1.33.
	 */
	protected void setCanvasZoomAndPos(float offsetX, float offsetY, float pivotX, float pivotY,
									   float deltaScale, float deltaAngle) {
		float[] v = new float[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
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
		// The pivot is converted for screen rotation only, without the inverse canvas matrix, and
		// truncated to whole pixels.
		PointF pt = getGlobalCoords(pivotX, pivotY, false);
		pivotX = (int) pt.x;
		pivotY = (int) pt.y;
		// A NaN, which a 0/0 finger spacing can produce, would spread into every later matrix
		// value, so such a step is dropped.
		if (Float.isNaN(offsetX) || Float.isNaN(offsetY) || Float.isNaN(pivotX) || Float.isNaN(pivotY) || Float.isNaN(deltaScale)) {
			ArtRageUtil.logWarning("setCanvasZoomAndPos: NaN!!!");
			return;
		}
		canvasMatrix.postTranslate(-pivotX, -pivotY);
		canvasMatrix.postTranslate(offsetX, offsetY);

		canvasMatrix.postRotate(deltaAngle);
		canvasMatrix.postScale(deltaScale, deltaScale);

		canvasMatrix.postTranslate(pivotX, pivotY);

		applyImageMatrixAndShadow();

		canvasMatrix.getValues(v);
		currentXOffset = v[2];
		currentYOffset = v[5];
		currentScale = (float) Math.sqrt(v[0] * v[0] + v[3] * v[3]);
		// Math.acos returns 0 to π radians, so the direction of the rotation is not kept in
		// currentRotation.
		currentRotation = (float) Math.acos(v[0] / currentScale);

		fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(View.VISIBLE);
		((TextView) fullLayout.findViewById(R.id.zoomText)).setText(getResources().getString(R.string.zoom) + "\n" + Math.round(currentScale * 100) + " %");
	}

	/**
	 * Saves on the UI thread through a posted Runnable, without a progress dialog, and only when
	 * getBackboneDataFlag(5) is true. currentTask is SAVE_WITHOUT_TASK meanwhile, which stops
	 * doInvalidate from redrawing, and CURRENTLY_SAVING brackets the save so init5 can spot an
	 * interrupted one.
	 */
	public  void savePaintingWithoutTask(){


		if (!this.mActivityCallback.getBackboneDataFlag(5L, false))
			return;
		this.currentTask = SAVE_WITHOUT_TASK;
		this.fullLayout.findViewById(R.id.is_saving_layout).setVisibility(VISIBLE);

		this.post(new Runnable() {

			@Override
			public void run() {

				ensurePaintingHasName();
				SharedPreferences.Editor editor = ArtRageUtil.preferences.edit();
				editor.putBoolean("CURRENTLY_SAVING", true);
				editor.commit();
				// On a successful save the name is also stored under CURRENT_PAINTING_NAME.
				if (mActivityCallback.setBackboneDataString(1L, ArtRageUtil.currentName)){
					setCurrentPaintingName(ArtRageUtil.currentName);
					editor.putString("CURRENT_PAINTING_NAME", ArtRageUtil.currentName);
					editor.commit();
				}


				editor.putBoolean("CURRENTLY_SAVING", false);
				editor.commit();
				if (!ArtRageUtil.preferences.getBoolean("CURRENT_PAINTING_DIRTY", false))
					MainActivity.setPaintingDirty(true);

				fullLayout.findViewById(R.id.is_saving_layout).setVisibility(View.GONE);
				currentTask = NO_TASK;
				currentAction = IDLE;

				String cacheService = ArtRageUtil.currentName;

				if (cacheService.endsWith(".ptg")) {
					cacheService = cacheService.substring(0, cacheService.length() - 4);
				}
				if (mActivityCallback != null) {
					mActivityCallback.showToast(getResources().getString(R.string.save_tmp_message));
				}

			}
		});
	}

	/**
	 * Used before GalleryLoadTask has finished: the save, when asked for, runs on this thread, and
	 * the gallery opens afterwards either way.
	 */
	private void saveAndOpenGalleryWithoutTask(boolean openGallery) {
		savePainting(openGallery);
		mActivityCallback.openGallery();


	}

    /**
     * Deletes each entry in paintingsDir and in the app files' tmp folder; File.delete does not
     * remove a folder that still has contents, so such subfolders stay.
     */
    public void deleteInternalPaintingFiles() {
        String list[] = (new File(ArtRageUtil.paintingsDir)).list();
        if (list != null) {
            for (int i = 0; i < list.length; i++)
                if (list[i] != null) {
                    File file = new File(new File(ArtRageUtil.paintingsDir), list[i]);
                    file.delete();
                }

        }
        String list2[] = (new File((new StringBuilder(String.valueOf(mContext.getFilesDir()))).append("/tmp/").toString())).list();
        if (list2 != null) {
            for (int i = 0; i < list2.length; i++)
                if (list2[i] != null) {
                    File file = new File((new StringBuilder(String.valueOf(mContext.getFilesDir()))).append("/tmp/").toString(), list2[i]);
                    file.delete();
                }

        }
        System.gc();
    }

    void goToMarketToBuyArtRage() {
        mActivityCallback.openStore(true);
    }

    void doSavePaintingFromHelpThenBuy() {
        (new SaveAndBuyTask()).execute(new Boolean[0]);
    }

    /**
     * Saves through the bridge under fileName, then copies the working file from paintingsDir to
     * saveDir. An empty name means the current one, and ".ptg" is added when missing: "sky"
     * becomes "sky.ptg" while "a.ptg" stays. Returns true only when the copy worked;
     * SavePaintingTask calls it off the UI thread.
     */
    boolean doSavePainting(String fileName) {
        boolean saveComplete = false;
        if (fileName.compareTo("") == 0)
            fileName = ArtRageUtil.currentName;
        if (fileName.length() < 5 || fileName.substring(fileName.length() - 4, fileName.length()).compareToIgnoreCase(".ptg") != 0)
            fileName = (new StringBuilder(String.valueOf(fileName))).append(".ptg").toString();
        // Captured before the rename so the working copy under the old name can be removed after
        // the copy.
        String oldFileName = ArtRageUtil.currentName;
        ensurePaintingHasName();
        try {
            if (mActivityCallback.setBackboneDataString(1L, fileName)) {
                setCurrentPaintingName(fileName);
                File internalFileName = new File((new StringBuilder(String.valueOf(ArtRageUtil.paintingsDir))).append(fileName).toString());
                File externalFileName = new File((new StringBuilder(String.valueOf(ArtRageUtil.saveDir))).append(fileName).toString());
                if (ArtRageUtil.copyFile(internalFileName, externalFileName)) {
                    saveComplete = true;
                    ArtRageUtil.logVerbose((new StringBuilder("int: ")).append((new File((new StringBuilder(String.valueOf(ArtRageUtil.paintingsDir))).append(fileName).toString())).lastModified()).append("ext: ").append((new File((new StringBuilder(String.valueOf(ArtRageUtil.saveDir))).append(fileName).toString())).lastModified()).toString());
                    SharedPreferences.Editor edit = ArtRageUtil.preferences.edit();
                    edit.putBoolean("FIRST_TIME_SAVE_DONE", true);
                    edit.commit();
                    // Writes the large preview only after the file exists in saveDir, because the
                    // preview is rendered from that file.
                    saveLargePreview();
                    mActivityCallback.setBackboneData(3L);
                    saveComplete = true;
                } else if (mActivityCallback != null)
                    mActivityCallback.showToast(R.string.could_not_save);
                // Runs only when the copy to saveDir succeeded.
                if (saveComplete && fileName.compareTo("") != 0 && oldFileName.compareTo("") != 0) {
                    // Removes the working copy under the previous name from paintingsDir; when the
                    // name did not change this is the file just saved, whose copy now lives in
                    // saveDir.
                    File file = new File((new StringBuilder(String.valueOf(ArtRageUtil.paintingsDir))).append(oldFileName).toString());
                    file.delete();
                }
            }
        } catch (Error err) {
            err.printStackTrace();
        }
        return saveComplete;
    }

    /**
     * Renders the saved .ptg from saveDir into a canvas-sized bitmap and writes it as PNG into the
     * previews folder under the painting name minus its four-character extension. Nothing is
     * written when the bridge reports a non-positive size or returns -1 in either result slot;
     * exceptions are printed and swallowed.
     */
    private void saveLargePreview() {
        try {
            long result[] = {
                    -1L, -1L
            };
            long dimensions[] = mActivityCallback.getCurrentCanvasSize();
            if (dimensions[0] <= 0L || dimensions[1] <= 0L)
                return;
            Bitmap previewBitmap = Bitmap.createBitmap((int) dimensions[0], (int) dimensions[1], android.graphics.Bitmap.Config.ARGB_8888);
            result = mActivityCallback.getPTGBitmapForBitmap(previewBitmap, (new StringBuilder(String.valueOf(ArtRageUtil.saveDir))).append(ArtRageUtil.currentName).toString(), -1L, -1L);
            if (result[0] != -1L && result[1] != -1L) {
                String previewFilename = (new StringBuilder(String.valueOf(MainActivity.getPreviewsDir(false)))).append(ArtRageUtil.currentName.substring(0, ArtRageUtil.currentName.length() - 4)).append(".png").toString();
                FileOutputStream fos = new FileOutputStream(previewFilename);
                previewBitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 90, fos);
                mActivityCallback.notifyMedia(previewFilename);
                fos.close();
            } else {
                ArtRageUtil.logWarning("Could not save Large Preview");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With updateSavePainting it saves through the bridge, copies the file to saveDir and then
     * empties the working folders. Either way it stores the current name and clears
     * CURRENT_PAINTING_DIRTY, even when the save failed.
     */
    private void savePainting(boolean updateSavePainting) {
        if (updateSavePainting) {
            ensurePaintingHasName();
            if (mActivityCallback.setBackboneDataString(1L, ArtRageUtil.currentName)) {
                setCurrentPaintingName(ArtRageUtil.currentName);
                File internalFileName = new File((new StringBuilder(String.valueOf(ArtRageUtil.paintingsDir))).append(ArtRageUtil.currentName).toString());
                File externalFileName = new File((new StringBuilder(String.valueOf(ArtRageUtil.saveDir))).append(ArtRageUtil.currentName).toString());
                if (ArtRageUtil.copyFile(internalFileName, externalFileName)) {
                    deleteInternalPaintingFiles();
                    mActivityCallback.setBackboneData(3L);
                } else if (mActivityCallback != null) {
                    mActivityCallback.showToast(R.string.could_not_save);
                }
            } else {
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(mContext, (new StringBuilder(String.valueOf((String) mContext.getText(R.string.could_not_save)))).append(" ").append(ArtRageUtil.currentName).toString(), 1).show();
            }
        }
        SharedPreferences.Editor edit = ArtRageUtil.preferences.edit();
        edit.putString("CURRENT_PAINTING_NAME", ArtRageUtil.currentName);
        edit.putBoolean("CURRENT_PAINTING_DIRTY", false);
        edit.commit();
    }

    /**
     * Entry point for saves that may need a name choice. A null name returns at once and an empty
     * one means the current name; every trailing ".ptg" is stripped, so "a.ptg.ptg" becomes "a".
     * If no first save has been recorded, a file of that name exists in saveDir and showDialog is
     * set, a dialog offers a new name or overwrite; otherwise SavePaintingTask starts directly
     * with action as its follow-up.
     */
    void doSavePaintingTask(MenuAction action, final String fileName, final String imageFilePath, final boolean showDialog) {
    	
    	if(fileName == null) {
    		return;
    	}
        final boolean firstTimeSaveDone = ArtRageUtil.preferences.getBoolean("FIRST_TIME_SAVE_DONE", false);
        String tempFileName = fileName;
        if (tempFileName.compareToIgnoreCase("") == 0) {
            ensurePaintingHasName();
            tempFileName = ArtRageUtil.currentName;
        }
        for (; tempFileName.length() > 4 && tempFileName.substring(tempFileName.length() - 4, tempFileName.length()).compareToIgnoreCase(".ptg") == 0; tempFileName = tempFileName.substring(0, tempFileName.length() - 4))
            ;
        boolean fileExists = (new File((new StringBuilder(String.valueOf(ArtRageUtil.saveDir))).append(tempFileName).append(".ptg").toString())).exists();
        if (!firstTimeSaveDone && fileExists && showDialog) {
            boolean tooLong = false;
            // Cuts two characters at a time until the name's byte length in the platform charset
            // fits max_length_title; with a limit of 10, "abcdefghijkl" becomes "abcdefghij".
            if (tempFileName.getBytes().length > getResources().getInteger(R.integer.max_length_title))
                tooLong = true;
            for (; tooLong; tooLong = tempFileName.getBytes().length > getResources().getInteger(R.integer.max_length_title))
                tempFileName = tempFileName.substring(0, tempFileName.length() - 2);

            android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(mContext);
            alert.setTitle(R.string.save_painting_as);
            LayoutInflater li = LayoutInflater.from(mContext);
            final LinearLayout layout = (LinearLayout) li.inflate(R.layout.overwrite_message, fullLayout, false);
            if (layout == null)
                return;
            alert.setView(layout);
            final EditText nameEdit = (EditText) layout.findViewById(R.id.create_new_edit_text);
            String newTitle = ArtRageUtil.createUntitledName(mContext);
            for (; newTitle.length() > 4 && newTitle.substring(newTitle.length() - 4, newTitle.length()).compareToIgnoreCase(".ptg") == 0; newTitle = newTitle.substring(0, newTitle.length() - 4))
                ;
            nameEdit.setText(newTitle);
            TextView existingFilename = (TextView) layout.findViewById(R.id.replace_file_name);
            existingFilename.setText(tempFileName);
            final String defaultName = tempFileName;
            // OK starts a fresh SavePaintingTask under the existing name when replace was picked,
            // otherwise under the typed name.
            alert.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    savePaintingTask = new SavePaintingTask();
                    savePaintingTask.paintingName = replaceFile ? defaultName : nameEdit.getText().toString();
                    savePaintingTask.imagePath = imageFilePath;
                    savePaintingTask.showProgress = showDialog;
                    savePaintingTask.execute(new MenuAction[]{action});
                }


            });
            alert.setNegativeButton(R.string.cancel, null);
            final AlertDialog dialog = alert.create();
            if (mActivityCallback != null && !mActivityCallback.isFinishing()) {
                dialog.show();
            }
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // -1 is DialogInterface.BUTTON_POSITIVE; OK stays disabled until one of the two
            // choices is tapped.
            if (dialog.getButton(-1) != null)
                dialog.getButton(-1).setEnabled(false);
            final View createNewLayout = layout.findViewById(R.id.create_new_popup_layout);
            final View replaceLayout = layout.findViewById(R.id.replace_existing_file_layout);
            // Picking create-new highlights it and enables OK only when the typed name is not
            // blank and no such .ptg exists in saveDir.
            createNewLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    createNewLayout.setBackgroundColor(getResources().getColor(R.color.lime_green));
                    replaceLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    replaceFile = false;
                    boolean disable = new File(new StringBuilder(String.valueOf(ArtRageUtil.saveDir)).append(nameEdit.getText().toString()).append(".ptg").toString()).exists() || nameEdit.getText().toString().trim().compareTo("") == 0;
                    if (dialog.getButton(-1) != null)
                        dialog.getButton(-1).setEnabled(!disable);
                }


            });
            // Picking replace always allows OK, since overwriting the existing file is the point.
            replaceLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    replaceLayout.setBackgroundColor(getResources().getColor(R.color.lime_green));
                    createNewLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    replaceFile = true;
                    dialog.getButton(-1).setEnabled(true);
                }


            });
            nameEdit.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    createNewLayout.setBackgroundColor(getResources().getColor(R.color.lime_green));
                    replaceLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    replaceFile = false;
                    boolean disable = new File(new StringBuilder(String.valueOf(ArtRageUtil.saveDir)).append(nameEdit.getText().toString()).append(".ptg").toString()).exists() || nameEdit.getText().toString().trim().compareTo("") == 0;
                    if (dialog.getButton(-1) != null)
                        dialog.getButton(-1).setEnabled(!disable);
                }
            });
            // Each edit re-checks the typed name against saveDir so OK never accepts a blank or
            // taken name.
            nameEdit.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable editable) {
                    boolean disable = new File((new StringBuilder(String.valueOf(ArtRageUtil.saveDir))).append(nameEdit.getText().toString()).append(".ptg").toString()).exists() || nameEdit.getText().toString().trim().compareTo("") == 0;
                    if (dialog.getButton(-1) != null)
                        dialog.getButton(-1).setEnabled(!disable);
                }

                public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
                }

                public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
                }
            });
            nameEdit.setOnKeyListener(new android.view.View.OnKeyListener() {

                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter key confirms the dialog
                    if (event.getAction() == 0 && keyCode == 66) {
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService("input_method");
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        dialog.getButton(-1).performClick();
                        return true;
                    } else {
                        return false;
                    }
                }
            });

        } else {
            // No clash to resolve: the save runs straight away with the stripped name.
            savePaintingTask = new SavePaintingTask();
            savePaintingTask.paintingName = tempFileName;
            savePaintingTask.imagePath = imageFilePath;
            savePaintingTask.showProgress = showDialog;
            savePaintingTask.execute(new MenuAction[]{action});
        }
    }

    /**
     * Must be set before init, because init builds ToolSettingsPanel and PresetManager with the
     * callback held at that moment.
     */
    public void setActivityCallback(ArtEngineBridge callback) {
        mActivityCallback = callback;
    }

    /**
     * Pen support is assumed when the system lists the pen feature, when the model starts with
     * "GT-N", or when a Samsung device matches a listed model or contains SM-N910 or SM-N915.
     */
    public boolean isSPenSupported() {
        FeatureInfo features[] = mContext.getPackageManager().getSystemAvailableFeatures();
        for (FeatureInfo feature : features) {
            if ("com.sec.feature.spen_usp".equalsIgnoreCase(feature.name))
                return true;
        }

        if (android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("GT-N")) {
            return true;
        }
        if ("SAMSUNG".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            for (String s : mSPenDevices) {
                if (s.equalsIgnoreCase(android.os.Build.MODEL)) {
                    return true;
                }
            }

            if (android.os.Build.MODEL.contains("SM-N910") || android.os.Build.MODEL.contains("SM-N915")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes canvasImageContainer and two listener objects to spenHelper; the first listener's
     * methods forward events to onTouch or only log, and the second's only log.
     */
    private void registerSPen1() {
        if (canvasImageContainer == null)
            return;
        com.a.b.a.a.b spenHelper = new com.a.b.a.a.b();
        spenHelper.a(canvasImageContainer, new com.a.c.a.c() {

            public boolean a(View v, MotionEvent event) {
                onTouch(v, event);
                return false;
            }

            public boolean b(View v, MotionEvent event) {
                ArtRageUtil.logWarning("onTouchPen");
                onTouch(v, event);
                return true;
            }

            public boolean c(View v, MotionEvent event) {
                ArtRageUtil.logWarning("onTouchFinger");
                onTouch(v, event);
                return true;
            }

            public void d(View v, MotionEvent event) {
                ArtRageUtil.logWarning("onTouchButtonUp");
            }

            public void e(View v, MotionEvent event) {
                ArtRageUtil.logWarning("onTouchButtonDown");
            }

        });
        spenHelper.a(mContext, canvasImageContainer, new com.a.c.a.b() {

            public boolean a(View v, MotionEvent event) {
                ArtRageUtil.logVerbose((new StringBuilder("on Hover: ")).append(event.getAction()).toString());
                return true;
            }

            public void b(View v, MotionEvent event) {
                ArtRageUtil.logDebug("S Pen Button Down on Hover");
            }

            public void c(View v, MotionEvent event) {
                ArtRageUtil.logDebug("S Pen Button Up on Hover");
            }

        }
                , null);
    }

    /**
     * Turns a hover with the pen button held into a stroke. Once the button has been held for
     * holdDelayMs, the first such hover switches to tool 4909 and is replayed to onTouch as a
     * down, and later hovers as moves. A timer polling every 500 ms ends the stroke when no hover
     * has arrived for 800 ms.
     */
    private void registerSPen() {
        canvasImageContainer.setOnHoverListener(new android.view.View.OnHoverListener() {
            TimerTask sampleTask;
            boolean buttonDown;
            boolean hovering;
            long pressStart;
            int holdDelayMs;
            long lastHoverTime;
            Timer hoverTimer;

            public boolean onHover(final View v, final MotionEvent event) {
                // Holding the pen button while hovering is turned into a touch stroke
                if (event.getButtonState() == 32 || event.getButtonState() == 2) {
                    if (!buttonDown) {
                        pressStart = (new Date()).getTime();
                        ArtRageUtil.logVerbose("S Pen Button Down on Hover");
                    }
                    buttonDown = true;
                    // The hover starts painting only once the button has been down longer than the
                    // hold delay: pressed at time t, events after t + 400 ms paint.
                    if ((new Date()).getTime() - (long) holdDelayMs > pressStart) {
                        if (!hovering) {
                            mActivityCallback.toolChanged(4909);
                            // The action is rewritten to ACTION_DOWN (0), later ACTION_MOVE (2),
                            // so onTouch handles the hover like a touch.
                            event.setAction(0);
                            onTouch(canvasImageContainer, event);
                            hoverTimer = new Timer();
                            // A copy is kept because the framework may reuse the original event
                            // after onHover returns, and the timer needs it later.
                            final MotionEvent hoverEvent = MotionEvent.obtain(event);
                            sampleTask = new TimerTask() {

                                public void run() {
                                    if ((new Date()).getTime() - lastHoverTime > 800L) {
                                        ArtRageUtil.logWarning("on Hover sampling UP ");
                                        // The timer runs on its own thread, so ending the hover is
                                        // posted to the UI thread.
                                        MainView.this.post(new Runnable() {
                                            public void run() {
                                                endHover(hoverEvent);
                                            }
                                        });
                                        cancel();
                                        if (hoverTimer != null)
                                            hoverTimer.cancel();
                                        if (sampleTask != null)
                                            sampleTask.cancel();
                                    }
                                }

                            }
                            ;
                            hoverTimer.schedule(sampleTask, 0L, 500L);
                        }
                        hovering = true;
                        lastHoverTime = (new Date()).getTime();
                        event.setAction(2);
                        onTouch(canvasImageContainer, event);
                    }
                    // 10 is ACTION_HOVER_EXIT; the pen leaving ends the stroke at once.
                    if (event.getAction() == 10)
                        endHover(event);
                } else {
                    endHover(event);
                }
                // Hover enter (9) and exit (10) reset the button state so the next press starts
                // from scratch.
                if (event.getAction() == 10 || event.getAction() == 9) {
                    buttonDown = false;
                    hovering = false;
                }
                return true;
            }

            // Sends a final ACTION_UP (1) when a hover stroke is running, then stops the polling
            // timer.
            private void endHover(final MotionEvent event) {
                if (buttonDown && hovering) {
                    event.setAction(1);
                    onTouch(canvasImageContainer, event);
                    final Timer endTimer = new Timer();
                    // Waits for finishStroke, which clears dontProcessGestures, before switching
                    // back to the default brush; it checks every 50 ms after a first 20 ms delay
                    // and stops itself when done.
                    endTimer.schedule(new TimerTask() {

                        public void run() {
                            ArtRageUtil.logDebug("TimerTask run");
                            if (!dontProcessGestures) {
                                ArtRageUtil.logWarning("TimerTask waitingForGesture == false");
                                mActivityCallback.toolChanged(ArtRageUtil.defaultBrushType);
                                if (endTimer != null) {
                                    endTimer.cancel();
                                    endTimer.purge();
                                }
                            }
                        }

                    }
                            , 20L, 50L);
                }
                hovering = false;
                buttonDown = false;
                if (hoverTimer != null) {
                    hoverTimer.cancel();
                    hoverTimer.purge();
                    hoverTimer = null;
                }
                if (sampleTask != null)
                    sampleTask.cancel();
            }

            {
                buttonDown = false;
                hovering = false;
                pressStart = 0L;
                holdDelayMs = 400;
                lastHoverTime = -1L;
                hoverTimer = new Timer();
            }
        });
    }

    /**
     * Variant built on spenHelper with a 200 ms hold. In the listener's code a press and release
     * without hovering toggles the precise colour picker, and a failure to register turns
     * MainActivity.isLocked off.
     */
    private void registerSPen2() {
        if (canvasImageContainer == null)
            return;
        try {
            canvasImageContainer.setOnHoverListener(new android.view.View.OnHoverListener() {

                public boolean onHover(View v, MotionEvent event) {
                    ArtRageUtil.logWarning("on Hover VIEW");
                    return false;
                }

            });
            com.a.b.a.a.b spenHelper = new com.a.b.a.a.b();
            MainActivity.isLocked = isSPenSupported();
            spenHelper.a(mContext, canvasImageContainer, new com.a.c.a.b() {

                public boolean a(View v, MotionEvent event) {
                    if (buttonDown && (new Date()).getTime() - (long) holdDelayMs > pressStart) {
                        ArtRageUtil.logWarning("on Hover with button down");
                        if (!hovering) {
                            mActivityCallback.toolChanged(4909);
                            event.setAction(0);
                            onTouch(canvasImageContainer, event);
                        }
                        hovering = true;
                        event.setAction(2);
                        onTouch(canvasImageContainer, event);
                    }
                    return false;
                }

                public void b(View v, MotionEvent event) {
                    pressStart = (new Date()).getTime();
                    buttonDown = true;
                    ArtRageUtil.logVerbose("S Pen Button Down on Hover");
                }

                public void c(View v, MotionEvent event) {
                    if (hovering) {
                        event.setAction(1);
                        onTouch(canvasImageContainer, event);
                        mActivityCallback.toolChanged(ArtRageUtil.defaultBrushType);
                    } else if (buttonDown && (new Date()).getTime() - (long) holdDelayMs <= pressStart) {
                        colourPod.togglePrecisePicker();
                    }
                    hovering = false;
                    buttonDown = false;
                    ArtRageUtil.logDebug("S Pen Button Up on Hover");
                }

                boolean buttonDown;
                boolean hovering;
                long pressStart;
                int holdDelayMs;

                {
                    buttonDown = false;
                    hovering = false;
                    pressStart = 0L;
                    holdDelayMs = 200;
                }
            }
                    , null);
        } catch (Exception e) {
            ArtRageUtil.logWarning("SPen Hover not supported");
            MainActivity.isLocked = false;
        } catch (Error err) {
            ArtRageUtil.logWarning("SPen Hover not supported");
            MainActivity.isLocked = false;
        }
    }

    /**
     * Counts /sys/devices/system/cpu entries named cpu plus one digit and uses that count when it
     * finds more than one; otherwise, or on an exception, it falls back to availableProcessors.
     * The pattern matches only cpu0 to cpu9, so at most ten are counted.
     */
    private long getNumCores() {
        class CpuDirectoryFilter implements FileFilter {

            @Override
            public boolean accept(File pathname) {
                if (Pattern.matches("cpu[0-9]", pathname.getName()))
                    return true;
                else
                    return false;
            }

        }
        int numCores = Runtime.getRuntime().availableProcessors();
        try {
            File dir = new File("/sys/devices/system/cpu/");
            if (dir.exists()) {
                File files[] = dir.listFiles(new CpuDirectoryFilter());
                if (files.length > 1) {
                    numCores = files.length;
                    return numCores;
                }
            }
        } catch (Exception exc) {
            ArtRageUtil.logWarning("CPU Count: Failed.");
            exc.printStackTrace();
            numCores = Runtime.getRuntime().availableProcessors();
        }
        return numCores;
    }

    /**
     * Appends ".ptg" unless the name already ends with it, leaves an empty name empty, stores the
     * result in ArtRageUtil.currentName and tells the activity. "sky" becomes "sky.ptg".
     */
    public void setCurrentPaintingName(String name) {
        if (name.compareTo("") != 0 && name.length() <= 4 || name.length() > 4 && name.substring(name.length() - 4, name.length()).compareToIgnoreCase(".ptg") != 0)
            name = (new StringBuilder(String.valueOf(name))).append(".ptg").toString();
        ArtRageUtil.currentName = name;
        if (mActivityCallback != null)
            mActivityCallback.setCurrentPaintingName(name);
    }

    private void setTouch() {
        View container = fullLayout.findViewById(R.id.canvasImageContainer);
        container.setOnTouchListener(this);
    }

    /**
     * Recycles the previous scratch bitmap before making a new ARGB one, each side at least 1 px;
     * after an OutOfMemoryError it returns null. Whoever still holds the previous bitmap then has
     * a recycled one.
     */
    public Bitmap getBitmapForSize(long width, long height, long aAlpha, boolean aSemitransparent, boolean aBacking) {
        try {
            if (tmpBitmap != null) {
                tmpBitmap.recycle();
                tmpBitmap = null;
            }
            tmpBitmap = Bitmap.createBitmap((int) Math.max(1L, width), (int) Math.max(1L, height), android.graphics.Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            ArtRageUtil.logWarning("OutOfMemoryError - tmpBitmap");
            if (tmpBitmap != null) {
                tmpBitmap.recycle();
                tmpBitmap = null;
            }
        }
        return tmpBitmap;
    }

    /**
     * Null data yields a blank 100×100 bitmap; data that cannot be decoded yields null.
     */
    public Bitmap getBitmapForByteArray(byte[] data, boolean colourPodReady) {
        if (data == null) {
            return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        }
        tmpBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (tmpBitmap == null) {
            ArtRageUtil.logWarning("bitmap == null");
            return tmpBitmap;
        }
        ArtRageUtil.logDebug("config: "+tmpBitmap.getConfig().toString()+", w/h: "+tmpBitmap.getWidth()+"/"+tmpBitmap.getHeight());

        return tmpBitmap;
    }

    /**
     * Drains inputBuffer by calling processEvent until it is empty. It does nothing while a
     * previous call runs, while a finished stroke awaits its StrokeEventTask, or while a touch is
     * still undecided. If a stroke has paused for over 50 ms, the last move is queued again so the
     * bridge keeps receiving input.
     */
    public synchronized void onHeartBeat() {
        if (processing || pauseProcessingTmp) return;
        processing = true;

        if (inputBuffer != null) {
            // A first value of 2 is MotionEvent.ACTION_MOVE.
            if (inputBuffer.size() == 0 && lastEvent != null && lastEvent[0] == 2) {
                if ((new Date().getTime() - lastEventProcessed) > 50) {
                    inputBuffer.add(lastEvent);
                }
            }

            if (inputBuffer.size() > 0 && inputBuffer.get(0) != null && !waitingForGesture) {
                for (; inputBuffer.size() > 0; processEvent()) {
                }
            }
        }
        processing = false;
    }

    /**
     * Sends the head of inputBuffer to the bridge and then removes it; the event stays at the head
     * while it is handled.
     */
    private void processEvent() {
        if (inputBuffer.size() <= 0) {
            return;
        }

        float[] event = inputBuffer.get(0);
        if (event.length < 7) {
            // Events shorter than seven floats are padded, with -1 for a missing fifth or sixth
            // value and 0 for a missing stylus flag. Index 0 to 3 must always be present.
            event = new float[]{
                    event[0], event[1], event[2], event[3], event.length < 5 ? -1 : event[4], event.length < 6 ? -1 : event[5], 0};
        }

        // event[0]: 0 = stroke start, 1 = stroke end, 2 = stroke continue
        if (event[0] == 0) {
            // A starting stroke blocks gestures until finishStroke, so a late second finger cannot
            // turn it into a zoom.
            dontProcessGestures = true;
            strokeCount++;
        }

        // Once the gallery has loaded, events go through StrokeEventTask on the one-thread pool,
        // and the end event pauses onHeartBeat until that task reports the stroke done. Before
        // that, the bridge is called here directly and the stroke finishes here too.
        if (galleryLoaded) {
            if (event[0] == 1) {
                // Tool 4921 shows the busy icon while its stroke is completed.
                if (showBusyForTool(ArtRageUtil.defaultBrushType)) {
                    showBusy(0);
                }
            }

            if (event[0] == 0) {
                startTime = new Date().getTime();
            }
            new StrokeEventTask(event).executeOnExecutor(mThreadPool);
            if (event[0] == 1) {
                pauseProcessingTmp = true;
            }
        } else {
            PointF coords = getGlobalCoords(event[1], event[2], true);
            mActivityCallback.onMouseEventDroid((int) event[0], coords.x,
                    coords.y, event[3], event[4], event[5], event[6]);
            if (event[0] == 1) {
                finishStroke();
                pauseProcessingTmp = false;
            }
        }

        inputBuffer.remove(0);
    }

    /**
     * Resets the UI after a stroke: refreshes undo and redo, updates the layer preview when the
     * layers pop-up is open, returns from temporary sampling or erasing to the default brush,
     * hides the busy icon and sample preview, brings hidden bars back, and allows gestures again.
     */
    private void finishStroke() {
        checkUndoRedo();
        if (currentlyOpenPopUpId == R.id.ic_layers) {
            layersManager.updateLayerPreview();
        }
        // if we've temporarily been in sampling or eraser, we return to the current
        // paintbrush
        if (isTmpSampling || isTmpErasing) {
            mActivityCallback.toolChanged(ArtRageUtil.defaultBrushType);
            isTmpSampling = false;
            isTmpErasing = false;
        }
        showBusy(2);
        currentAction = IDLE;
        bringTemporaryHiddenUIElementsBack();
        hideColourPreview();
        dontProcessGestures = false;
    }

    /**
     * Drops queued events up to the next end event, keeping that end event, so the bridge still
     * closes the stroke; with no end event queued the whole buffer is emptied. waitingForGesture
     * is raised meanwhile so onHeartBeat does not start draining.
     */
    public void cancelStroke() {
        waitingForGesture = true;
        while (inputBuffer.size() > 0 && inputBuffer.get(0)[0] != 1) {
            inputBuffer.remove(0);
        }
        waitingForGesture = false;
    }

    /**
     * Display size in pixels, or the real size on KitKat and later when useRealSize is set; once
     * the canvas container has been laid out, its size replaces both. A container stored as
     * 360×600 at displayScale 3 gives 1080×1800.
     */
    @SuppressLint("NewApi")
    Point getDisplaySize() {
        Point point = new Point();
        if (ArtRageUtil.display != null) {
            ArtRageUtil.display.getSize(point);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ArtRageUtil.useRealSize) {
                ArtRageUtil.display.getRealSize(point);
            }
        }
        if (mScreenWidthResize > 0 && mScreenHeightResize > 0) {
            point.x = (int) (mScreenWidthResize * MainActivity.displayScale);
            point.y = (int) (mScreenHeightResize * MainActivity.displayScale);
        }
        return point;
    }

    /**
     * Turns a screen point into painting terms. It first undoes the screen rotation in
     * ArtRageUtil.state; with getLocal it also applies the inverse of canvasMatrix and truncates
     * to whole pixels, giving a position in the painting bitmap.
     */
    PointF getGlobalCoords(float x, float y, boolean getLocal) {
        int h1;
        int h2;
        float tmpX;
        Point point = getDisplaySize();
        h1 = point.y;
        h2 = point.x;
        tmpX = x;
        // Maps screen coordinates into the unrotated frame for ArtRageUtil.state. With h1 taken from
        // point.y, offset evaluates to 0. For example, at 180 on a 1080x1920 display, (100,200)
        // becomes (980,1720).
        switch (ArtRageUtil.state) {
            case 90:
            case -270: {
                float offset = (Math.abs(h1 - point.y)) / 2;
                // At 90 on a 1080 px wide display, (100, 200) becomes (200, 980).
                x = y + offset;
                y = (h2 - tmpX) + offset;
                break;
            }
            case 180:
            case -180: {
                x = h2 - x;
                y = h1 - y;
                break;
            }
            case -90:
            case 270: {
                float offset = (Math.abs(h1 - point.y)) / 2;
                // At 270 on a 1920 px tall display, (100, 200) becomes (1720, 100).
                x = h1 - y - offset;
                y = tmpX - offset;
                break;
            }
            default: {
            }
        }
        if (!getLocal) {
            return new PointF(x, y);
        } else {
            Matrix globalCoords = new Matrix();
            // Works on a copy so canvasMatrix itself is not inverted.
            globalCoords = new Matrix(canvasMatrix);
            globalCoords.invert(globalCoords);
            float[] fArray1;
            fArray1 = new float[]{x, y};
            globalCoords.mapPoints(fArray1);
            return new PointF((int) fArray1[0], (int) fArray1[1]);
        }
    }

    /**
     * Opposite of getGlobalCoords: applies canvasMatrix to a bitmap point, then rotates it back
     * into screen terms for ArtRageUtil.state. At 90 on a 1080 px wide display, a matrix-mapped
     * (200, 980) returns to (100, 200). setSamplePreview uses it to place the preview over the
     * sampled pixel.
     */
    private PointF getLocalCoords(float x, float y) {
        int h1;
        int h2;
        float[] f = new float[]{x, y};
        canvasMatrix.mapPoints(f);
        x = f[0];
        y = f[1];
        float tmpX = x;
        float tmpY = y;
        Point point = getDisplaySize();
        h1 = point.y;
        h2 = point.x;
        switch (ArtRageUtil.state) {
            case 90:
                x = h2 - tmpY;
                y = tmpX;
                break;
            case -90:
                x = tmpY;
                y = h1 - tmpX;
                break;
            case 180:
                x = h2 - tmpX;
                y = h1 - tmpY;
                break;
            case -180:
                x = h2 - tmpX;
                y = h1 - tmpY;
                break;
            case 270:
                x = tmpY;
                y = h1 - tmpX;
                break;
            case -270:
                x = h2 - tmpY;
                y = tmpX;
                break;
            default:
                break;
        }

        return new PointF(x, y);
    }

    /**
     * Posted so it runs on the UI thread; the start time is recorded when the prompt appears.
     */
    void showSavePrompt() {
        if (fullLayout.findViewById(R.id.save_prompt_layout) != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    savePromptTimeStarted = new Date().getTime();
                    fullLayout.findViewById(R.id.save_prompt_layout).setVisibility(VISIBLE);
                    ArtRageUtil.logWarning("Show Save Prompt");
                }
            });
        }
    }

    void hideSavePrompt() {
        if (fullLayout.findViewById(R.id.save_prompt_layout) != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    hideSavePromptNow();
                }
            });
        }
    }

    /**
     * Besides hiding the prompt, it stores 600000 under SAVE_PROMPT_TIME.
     */
    void hideSavePromptNow() {
        if (fullLayout.findViewById(R.id.save_prompt_layout) != null) {
            fullLayout.findViewById(R.id.save_prompt_layout).setVisibility(GONE);
            SharedPreferences.Editor editor = ArtRageUtil.preferences.edit();
            editor.putInt("SAVE_PROMPT_TIME", 600000);
            editor.commit();
        }
    }

    /**
     * Undoes on the UI thread what hideUIElementsAtThisPoints did during a stroke: clears
     * reference highlights, fades the tool pod's marker, brings the colour pod back from the edge,
     * slides the bar back if it was moved, and fades a hidden pop-up and the basic menu bar back
     * in.
     */
    private void bringTemporaryHiddenUIElementsBack() {
        post(new Runnable() {
            @Override
            public void run() {
                if (refsCanvas != null) {
                    refsCanvas.clearHighlights();
                }
                if (toolPod != null) {
                    toolPod.fadeOutSelectedTool();
                }
                if (colourPod != null) {
                    colourPod.restoreFromEdge();
                }
                if (topBarTemporarilyHidden) {
                    // Slides from where the hide animation left the bar, above for a top bar and
                    // below for a bottom one, back to its place.
                    TranslateAnimation anim = new TranslateAnimation(0, 0,
                            ArtRageUtil.autoSaveEnabled ? -topBarHeightPlusPadding : topBarHeightPlusPadding,0);
                    anim.setDuration(200);
                    anim.setInterpolator(new AccelerateInterpolator(1.0f));
                    anim.setFillAfter(true);
                    fullLayout.findViewById(R.id.top_pods).startAnimation(anim);
                }
                topBarTemporarilyHidden = false;
                if (isUIVisible && popupTemporarilyHidden) {
                    bringBackHiddenPopUp();
                }
                fullLayout.findViewById(R.id.basic_menu_bar).setVisibility(View.VISIBLE);
                if (basicMenuBarHiddenTemporarily) {
                    AlphaAnimation anim = new AlphaAnimation(0, 1);
                    anim.setFillAfter(true);
                    anim.setDuration(300);
                    fullLayout.findViewById(R.id.basic_menu_bar).startAnimation(anim);
                }
                basicMenuBarHiddenTemporarily = false;
            }
        });
    }

    /**
     * Shows a sampled colour at the given point in mode 2, which draws the preview rather than
     * applying the colour.
     */
    public void showColourSampler(long sampleColourR, long sampleColourG, long sampleColourB, long x, long y) {
        setSamplePreview(Color.rgb((int)sampleColourR, (int)sampleColourG, (int)sampleColourB), (int)x, (int)y, 2, false, false);
    }

    /**
     * Does nothing unless the active layer is full or force is set. Non-local points go through
     * getLocalCoords. Modes 1 and 3 hide the preview and push the current HSV colour to the pod
     * and the bridge; other modes draw the icon centred on x with its bottom 10 × displayScale
     * above the point.
     */
    void setSamplePreview(final int c, final int tmpX, final int tmpY, int mode, boolean force, boolean isLocal) {
        if (layersManager.isActiveLayerFull() || force) {
            PointF point;
            if (isLocal) {
                point = new PointF(tmpX, tmpY);
            } else {
                point = getLocalCoords(tmpX, tmpY);
            }
            final int x = (int) point.x;
            final int y = (int) point.y;
            final int finalMode = mode;
            post(new Runnable() {
                     @Override
                     public void run() {

                         // modes 1 and 3 end the sampling and apply the colour
                         if (finalMode != 1 && finalMode != 3) {
                             if (sampleIconWidth == 0 || sampleIconHeight == 0) {
                                 sampleIconWidth = samplingAlphaMask.getWidth();
                                 sampleIconHeight = samplingAlphaMask.getHeight();
                             }
                             colourSamplePreview.setX(x - sampleIconWidth / 2);
                             colourSamplePreview.setY(y - (sampleIconHeight + 10 * MainActivity.displayScale));

                             // The icon is built in three layers: a solid fill of the colour, the
                             // mask with DST_IN to cut it to shape, then the background drawn on
                             // top.
                             Bitmap preview = Bitmap.createBitmap(sampleIconWidth, sampleIconHeight, Bitmap.Config.ARGB_8888);
                             Bitmap tmp = Bitmap.createBitmap(sampleIconWidth, sampleIconHeight, Bitmap.Config.ARGB_8888);
                             tmp.eraseColor(c);
                             Canvas canvas = new Canvas(preview);
                             canvas.drawBitmap(tmp, 0, 0, null);
                             canvas.drawBitmap(samplingAlphaMask, 0, 0, xferPaint);
                             canvas.drawBitmap(samplingBackground, 0, 0, null);
                             colourSamplePreview.setImageBitmap(preview);
                         } else {
                             hideColourPreview();
                             changeColour(true, true);
                         }
                     }
                                 }
            );
        }
    }

    /**
     * Same icon as setSamplePreview, but positioned from the preview view's own size and with the
     * icon's bottom 10 × displayScale below the point.
     */
    protected void setColourPreview(final int x, final int y, final int c, boolean b) {

        if (colourSamplePreview != null && samplingAlphaMask != null && samplingAlphaMask!= null) {
            colourSamplePreview.setX(x - colourSamplePreview.getWidth() / 2);
            colourSamplePreview.setY(y - colourSamplePreview.getHeight() + (10 * MainActivity.displayScale));
            Bitmap bmp = Bitmap.createBitmap(samplingAlphaMask.getWidth(), samplingAlphaMask.getHeight(), Bitmap.Config.ARGB_8888);
            Bitmap tmpBmp = Bitmap.createBitmap(samplingAlphaMask.getWidth(), samplingAlphaMask.getHeight(), Bitmap.Config.ARGB_8888);
            tmpBmp.eraseColor(c);
            Canvas canvas = new Canvas(bmp);

            canvas.drawBitmap(tmpBmp, 0, 0, null);
            canvas.drawBitmap(samplingAlphaMask, 0, 0, xferPaint);

            canvas.drawBitmap(samplingBackground, 0, 0, null);
            colourSamplePreview.setImageBitmap(bmp);
        }
    }

    /**
     * Parks the preview off screen at (-1000, -1000), the same place createColourPopUp first put
     * it, instead of hiding it.
     */
    public void hideColourPreview() {
        post(new Runnable() {
            @Override
            public void run() {
                if (colourSamplePreview != null) {
                    colourSamplePreview.setX(-1000);
                    colourSamplePreview.setY(-1000);
                }
            }
        }
        );
    }

    /**
     * Redraws only when no task runs, so redraw requests during saving and loading are dropped.
     */
    void doInvalidate() {
        try {
            if (currentTask == NO_TASK) canvasImage.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a bitmap rectangle to view pixels using only the current offset and scale: with offset
     * (40, 60) and scale 2, (10, 10)–(20, 20) becomes (60, 80)–(80, 100).
     */
    void doInvalidateRect(int x1, int y1, int x2, int y2) {
        try {
            if (currentTask == NO_TASK)
                canvasImage.postInvalidate((int) (currentXOffset + (x1) * currentScale), (int) (currentYOffset + (y1) * currentScale), (int) (currentXOffset + (x2) * currentScale), (int) (currentYOffset + (y2) * currentScale));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress from the bridge. Before init5 completes, values from 41 to 99 move the splash bar;
     * afterwards the value goes to the task named by currentTask, and for a save only when it is
     * above the dialog's current progress. Errors are swallowed.
     */
    public void showProgress(long index, long percent, String message) {
        try {
            if (!initiated) {
                if (percent > 40 && percent < 100) {
                    firstLoadTask.updateProgress((int) percent);
                }
            } else {
                switch (currentTask)
                {
                    case SAVE_TASK:
                        if (progressDialog.getProgress() < percent) {
                            savePaintingTask.onProgressUpdate((int)percent);
                        }
                        break;

                    case LOAD_TASK:
                        closeGalleryTask.onProgressUpdate((int)percent);
                        break;

                    case FIRST_LOAD_TASK:
                        firstLoadTask.updateProgress((int)percent);
                        break;
                }
            }
        } catch (Error e) {
        }
    }

    /**
     * 0 shows and 2 hides the loading icon, on the UI thread; other values change nothing.
     */
    public void showBusy(final long state) {
        post(new Runnable() {
            @Override
            public void run() {
                if (state == 0) {
                    fullLayout.findViewById(R.id.loading_icon).setVisibility(VISIBLE);
                }
                if (state == 2) {
                    fullLayout.findViewById(R.id.loading_icon).setVisibility(GONE);
                }
            }
        });
    }

    public void showMemoryWarning() {
        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, getResources().getString(R.string.low_memory_message), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Limits reassignBitmap: attempts older than five minutes are pruned, and with more than 15
     * left a warning is shown instead. The 16th attempt within five minutes still runs, the 17th
     * does not.
     */
    public void doReassignBitmap() {
        Date date = new Date();

        Iterator<Date> iter = reassignmentTries.iterator();
        while (iter.hasNext()) {
            Date d = iter.next();
            if (date.getTime() - d.getTime() > 5 * 60 * 1000) {
                iter.remove();
            }
        }

        if (reassignmentTries.size() > 15) {
            showGeneralWarning();
        } else {
            reassignBitmap();
            reassignmentTries.add(date);
        }
    }

    /**
     * The flag blocks further toasts until a timer clears it 5000 ms later; the clearing is posted
     * through handler so it runs on the view's thread.
     */
    public void showGeneralWarning() {
        try {
            if (!currentlyShowingWarning) {
                currentlyShowingWarning = true;
                if (mActivityCallback != null)
                    mActivityCallback.showToast("We are sorry about that, the app probably needs a reset. Please save your work and restart.");
                new java.util.Timer().schedule(
                        new java.util.TimerTask() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    public void run() {
                                        currentlyShowingWarning = false;
                                    }
                                });
                            }
                        },
                        5000
                );
            }
        } catch (Error e) {
        }

    }

    /**
     * Adds the hidden-layer warning only when no view with its tag is present; it stays for one
     * second, fades over half a second, and fadeListener removes it.
     */
    public void showWarningIcon(long event) {
        post(new Runnable() {
            @Override
            public void run() {
                if (fullLayout.findViewWithTag("warnNoPaintIcon") == null) {
                    warnNoPaintHolder = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.layer_hidden_warning, new FrameLayout(mContext), false);
                    warnNoPaintHolder.setTag("warnNoPaintIcon");
                    AlphaAnimation anim = new AlphaAnimation(1, 0);
                    anim.setInterpolator(new AccelerateInterpolator());
                    anim.setStartOffset(1000);
                    anim.setAnimationListener(fadeListener);
                    anim.setDuration(500);
                    anim.setFillAfter(true);
                    warnNoPaintHolder.setAnimation(anim);
                    fullLayout.addView(warnNoPaintHolder);
                }
            }
        });
    }

	/**
	 * When only saveDir has the painting, it is copied into an emptied paintingsDir first;
	 * LoadPaintingTask then loads it and, since skipGalleryClose is false, runs afterCloseGallery.
	 */
	public void loadPaintingFromSplash(String paintingName) {
		if (!new File(ArtRageUtil.paintingsDir + "/" + paintingName).exists()
				&& new File(ArtRageUtil.saveDir + "/" + paintingName).exists()) {
			// Clear the paintings dir before copying the painting into it
			MainActivity.clearDirectory(ArtRageUtil.paintingsDir);

			boolean copied = ArtRageUtil.copyFile(
					new File(ArtRageUtil.saveDir + "/" + paintingName), new File(
							ArtRageUtil.paintingsDir + "/" + paintingName));

			if (!copied && mActivityCallback != null) {
				mActivityCallback.showToast(R.string.could_not_load);
			}
		}
		closeGalleryTask = new LoadPaintingTask();
		closeGalleryTask.skipGalleryClose = false;
		closeGalleryTask.execute(new String[] { paintingName });
	}

	void loadPaintingByPosition(int position) {
		new OpenGalleryPaintingTask().execute(new Integer[] { Integer.valueOf(position) });
	}

	/**
	 * Runs on OpenGalleryPaintingTask's worker thread: empties the share temp folder and
	 * paintingsDir, copies the painting in, updates the orientation, loads it through the bridge,
	 * then refreshes bitmap, name, canvas fit, references and trace. Any failure reports
	 * could_not_load and stops.
	 */
	void loadPainting(String paintingName) {
		// Delete the sharing temporary directory.
		MainActivity.clearDirectory(Environment.getExternalStorageDirectory() + "/ArtRage/tmp/");

		// Clear the paintings dir before copying the painting into it
		MainActivity.clearDirectory(ArtRageUtil.paintingsDir);

		File srcFile = new File(ArtRageUtil.saveDir + "/" + paintingName);
		File destFile = new File(ArtRageUtil.paintingsDir + "/" + paintingName);

		if (!srcFile.exists()) {
			if (mActivityCallback != null) {
				mActivityCallback.showToast(R.string.could_not_load);
			}
			return;
		}

		try {
			// Creates the empty target first; an IOException is only printed, and the copy is
			// still tried.
			destFile.createNewFile();
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		}
		if (!ArtRageUtil.copyFile(srcFile, destFile)) {
			if (mActivityCallback != null) {
				mActivityCallback.showToast(R.string.could_not_load);
			}
			return;
		}
		updateCurrentOrientation();
		if (!mActivityCallback.setBackboneDataString(2L, paintingName)) {
			if (mActivityCallback != null) {
				mActivityCallback.showToast(R.string.could_not_load);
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
		int cOrientation = display.getRotation();

		int numberOfLayers = mActivityCallback.getDeviceDefaultOrientation();
		if (numberOfLayers == 1)
		{
			cOrientation++;
			if (cOrientation > 3) {
				cOrientation = 0;
			}
		}
		// Same quarter-turn adjustment that init2 applies before setupEnv.
		mActivityCallback.setCurrentOrientation((long) cOrientation);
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
		// Replaces refsCollection with a new empty list behind a new adapter, makes this view the
		// trace opacity bar's listener, creates refsCanvas only when none exists, and clears any
		// references.
		refTracePopUp = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.ref_trace_popup,
				new LinearLayout(mContext), false);
		refsList = (ListView) refTracePopUp.findViewById(R.id.refs_base);
		((CustomSeekBar) refTracePopUp.findViewById(R.id.traceOpacity_bar)).setOnSeekBarChangeListener(this);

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
		// Rows are measured with one recycled view at an unspecified height; the list height then
		// becomes the rows plus the dividers between them.
		if (refsAdapter == null || refsList == null)
			return;
		int totalHeight = 0;
		View item = null;
		int totalW = refsList.getWidth();
		int desiredWidth = View.MeasureSpec.makeMeasureSpec(totalW, View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < refsAdapter.getCount(); i++) {
			item = refsAdapter.getView(i, item, refsList);
			if (i == 0) {
				item.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			item.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
			totalHeight += item.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = refsList.getLayoutParams();
		// Three 80 px rows with 2 px dividers give 3 × 80 + 2 × 2 = 244.
		int sumDividers = refsList.getDividerHeight() * (refsList.getCount() - 1);
		totalHeight += sumDividers;
		params.height = totalHeight;
		refsList.setLayoutParams(params);
	}

	/**
	 * Rebuilds the TraceController so its state matches the painting just loaded.
	 */
	private void loadTracingPreviewFromProject() {
		createTracePopUp();
	}

	/**
	 * Clears references from canvas and list, then redraws and resizes the list on the UI thread.
	 */
	private void loadRefImagesFromProject() {
		refsCanvas.clearRefs();
		refsCollection.removeAll(refsCollection);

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

	/**
	 * Returns display width, display height, rotation 0, centre x, centre y and scale for a new
	 * reference. A wider image's width becomes a third of a landscape screen's width or half of a
	 * portrait one's; otherwise its height becomes half or a third of the screen height. A
	 * 1200×800 image on 1920×1080 gets scale 0.533 and shows at 640×427.
	 */
	private float[] getNewRefPos(int w, int h) {
		float[] values = new float[6];

		Random random = new Random();
		Point size = getDisplaySize();
		int screenW = size.x;
		int screenH = size.y;
		
		float scale;
		if (w > h)
			scale = ((float) screenW / (screenW > screenH ? 3.0f : 2.0f)) / (float) w;
		else
			scale = ((float) screenH / (screenW > screenH ? 2.0f : 3.0f)) / (float) h;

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

	/**
	 * Scrolls the tool list to its bottom, sends touches on the size display to onTouch for
	 * drag-to-resize, and gives the display a minimum width of 47 × displayScale × font scale; at
	 * 3 and 1.15 that is 162 px.
	 */
	private void createToolsPopUp() {
		toolPod = (ToolPod) fullLayout.findViewById(R.id.ic_tools_new);
		toolPod.setParent(this);

		((ScrollView) fullLayout.findViewById(R.id.tools_list)).fullScroll(View.FOCUS_DOWN);

		fullLayout.findViewById(R.id.tool_size_display_layout).setOnTouchListener(this);

		// Assign a min width to the tool size display layout, scaled by the font scale
		float test = this.getResources().getConfiguration().fontScale;
		int myMinWidth = (int) (47 * MainActivity.displayScale * test);
		fullLayout.findViewById(R.id.tool_size_display_layout).setMinimumWidth(myMinWidth);
	}

	private void createTracePopUp() {
		tracingManager = new TraceController(this, mActivityCallback);
	}

	/**
	 * Makes the swatch's colour current and sends it to the pod and the bridge.
	 */
	public void changeToSwatch(int swatchIndex) {
		int col = swatchAdapter.getSwatchColor(swatchIndex);
		float[] hsv = new float[3];
		Color.colorToHSV(col, hsv);

		hue = hsv[0];
		saturation = hsv[1];
		light = hsv[2];

		changeColour(true, true);
	}

	/**
	 * Converts the stored HSV to an ARGB int. fromEngine updates the colour pod, and fromColPod
	 * sends the red, green and blue bytes to the bridge; hue 120 with both other values 1 sends 0,
	 * 255, 0.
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
			mActivityCallback.colourChanged(r >> 16 & 0xff, r >> 8 & 0xff, r >> 0 & 0xff);
		}
	}

	/**
	 * Runs on the UI thread; RGBToHSV overwrites the three values put into hsv, and only the pod
	 * is updated, not the bridge.
	 */
	public void changeColourUI(final int[] swatchColor, boolean swatchStopTrack) {
		post(new Runnable() {
			public void run() {
				float[] hsv = {hue, saturation, light};
				Color.RGBToHSV(swatchColor[0], swatchColor[1], swatchColor[2], hsv);

				hue = hsv[0];
				saturation = hsv[1];
				light = hsv[2];

				changeColour(false, true);
			}
		});
	}

	/**
	 * Resets name, canvas and references, rebuilds the reference overlay, and clears
	 * FIRST_TIME_SAVE_DONE so the first save of the imported painting may ask about a name clash.
	 */
	protected void finishImportPhotoToPainting() {
		resetPainting();

		updateUIElements();
		refsCanvas.clearRefs();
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
				mActivityCallback.setBackboneDataFloat(3001000325L, customSeekBar.getProgress() / 100f);
			} else if (id == R.id.traceOpacity_bar) {
				mActivityCallback.setBackboneDataFloat(3001000334L, customSeekBar.getProgress() / 100f);
			}
		}
	}

	@Override
	public void onProgressChanged(CustomSeekBar customSeekBar, int progress, boolean fromUser) {
		if (customSeekBar.getId() == R.id.metallic_bar_np) {
			mActivityCallback.setBackboneDataFloat(3001000325L, customSeekBar.getProgress() / 100f);
		}
		return;
	}

	/**
	 * Selects tool 4900 whatever view was passed, updates the tool icon and, when the view carries
	 * a tag, loads that tag as a preset path in the background.
	 */
	public void onToolSelect(View view) {

		ArtRageUtil.defaultBrushType = 4900;
		mActivityCallback.toolChanged(ArtRageUtil.defaultBrushType);

		setToolPreview(ArtRageUtil.defaultBrushType);

		if (view != null && view.getTag() != null)
			new PresetLoadTask().execute(new String[] { view.getTag().toString() });
	}

	/**
	 * Shows the size, or "..." for tools 4921 and 4909, and moves the settings slider to match;
	 * the pod slider also moves on low-resolution screens or when fromLayers is set. The bridge's
	 * size is changed by changeToolSize, not here.
	 */
	protected void setToolSize(int size, boolean fromLayers, boolean fromGoTo) {
		if (ArtRageUtil.defaultBrushType != 4921 && ArtRageUtil.defaultBrushType != 4909) {
			((TextView) fullLayout.findViewById(R.id.tool_size_display)).setText("" + size);
			fullLayout.findViewById(R.id.tool_size_percent_display).setVisibility(View.VISIBLE);
		} else {
			((TextView) fullLayout.findViewById(R.id.tool_size_display)).setText("...");
			fullLayout.findViewById(R.id.tool_size_percent_display).setVisibility(View.GONE);
		}
		settingsManager.setSizeProgress(size);

		if (MainActivity.lowResScreen || fromLayers) {
			((CustomSeekBar) ((LinearLayout) toolPod.findViewById(R.id.tool_size_slider_layout)).getChildAt(0))
					.setProgress(size);
		}
	}

	/**
	 * Greys out the size display when disabled; on low-resolution screens the pod slider is hidden
	 * as well.
	 */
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

	/**
	 * A tool type missing from toolIconMap makes the unboxing throw a NullPointerException.
	 */
	private void setToolPreview(int type) {
		selectedToolImage.setImageResource(ToolSettingsPanel.toolIconMap.get(type).intValue());
	}

	private void updateSettingsPopUp() {
		settingsManager.rebuildSettingsList();
	}

	/**
	 * Refreshes the brush preview while idle or when forced. Tool 4905 renders in ToolPreviewTask,
	 * which ignores touches until it finishes; other tools render on this thread into
	 * mytoolPreviewBitmap.
	 */
	void updateToolPreviewImage(boolean force) {
		if (currentAction == IDLE || force) {
			if (ArtRageUtil.defaultBrushType == 4905) {
				new ToolPreviewTask().execute(new Void[0]);
			} else {
				boolean gotPreview = mActivityCallback.updateToolPreviewImage();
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

	/**
	 * With unsaved changes it asks first: item 0 saves with NEWPAINTING as follow-up, item 1 opens
	 * NewPaintingActivity without saving. A clean painting goes straight to that screen.
	 */
	private void promptToSaveThenCreateNewPainging() {
                if (mActivityCallback.getBackboneDataFlag( 5L, false ) ||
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
                        if ((mActivityCallback != null) && (! mActivityCallback.isFinishing()))
			        alert.show();
			alert.setCanceledOnTouchOutside(true);
		} else {
			startNewPaintingActivity();
		}
	}

	void promptToSaveThenBuyArtRage() {
		doSavePaintingTask(MenuAction.BUYARTRAGE, "", "", true);
	}

	/**
	 * Request code 5 lets the activity recognise the new-painting result.
	 */
	private void startNewPaintingActivity() {
		closePopUp(true, false);
		Intent newActivity = new Intent(mContext, NewPaintingActivity.class);
		newActivity.putExtra("NEW_PAINTING", true);
		((MainActivity) mContext).startActivityForResult(newActivity, 5);
	}

	/**
	 * With no changes, at least one gallery entry and a clean flag, the gallery opens without a
	 * save, since a save task without showProgress saves nothing. Otherwise a dialog asks: item 0
	 * saves with progress, then opens the gallery; item 1 opens it without saving.
	 */
	private void promptToSaveThenOpenGallery() {
		if (!mActivityCallback.getBackboneDataFlag(5L, false) && ArtRageUtil.entries.size() > 0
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
                        if ((mActivityCallback != null) && (! mActivityCallback.isFinishing()))
			        alert.show();
			alert.setCanceledOnTouchOutside(true);
		}
	}

	
	/**
	 * Date in the user's locale format, two spaces, then the short time.
	 */
	private CharSequence formatDate(Date date) {
		String dateString = DateFormat.getDateFormat(mContext.getApplicationContext()).format(date);
		String timeString = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(date);
		return dateString + "  " + timeString;
	}

	/**
	 * fadeButtons true fades references out at once and blocks their touches; false unblocks them
	 * and fades in after 500 ms, then refFadeListener marks refsCanvas visible. The animation is
	 * started through handler because the Timer runs on its own thread.
	 */
	void fadeRefs(boolean fadeButtons) {
		if (refsCanvas != null) {
			final Animation animation = AnimationUtils.loadAnimation(mContext, fadeButtons ? R.anim.fast_fade_out
					: R.anim.fast_fade_in);

			animation.setFillAfter(true);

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
		currentAction = IDLE;

		MainActivity.setPaintingDirty(false);
		if (mActivityCallback != null) {
			mActivityCallback.setCurrentPaintingName(ArtRageUtil.currentName);
		}
		saveOnActivityChange = true;
	}

	public void setCurrentSaveFile(String fileName) {
		SharedPreferences.Editor prefsEditor = ArtRageUtil.preferences.edit();
		prefsEditor.putString("CURRENT_SAVE_FILE", fileName);
		prefsEditor.commit();
	}

	public String getCurrentSaveFile() {
		String latestFileName = ArtRageUtil.preferences.getString("CURRENT_SAVE_FILE", "");
		return latestFileName;
	}

	/**
	 * Offers import or camera for a painting import, a reference or a trace, chosen from the
	 * view's id and tag, and tags the view "import", "ref" or "trace" before passing it on so the
	 * receiver knows which it is.
	 */
	void showNewRefTraceChoice(final View view) {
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
				mActivityCallback.takeNewPhoto(view);
			}
		});
		AlertDialog alert = builder.create();
                if ((mActivityCallback != null) && (! mActivityCallback.isFinishing()))
		        alert.show();
		alert.setCanceledOnTouchOutside(true);
	}

	/**
	 * Handles buttons inside the pop-ups; like onClick it ignores clicks while the UI is hidden, a
	 * touch action runs or a task is active.
	 */
	public void onPopUpSettingsClick(View view) {
		if (!isUIVisible || currentAction != IDLE || currentTask != NO_TASK)
			return;

		switch (view.getId()) {

		case (R.id.new_import_image): {
			((MainActivity) getContext()).onLoadImage(view);
			closePopUp(true, false);
			break;
		}

		case (R.id.blendmode_button): {

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.blend_title);
			builder.setItems(getResources().getStringArray(R.array.blendmodes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The chosen position goes to the bridge as a float, and the label shows the
					// entry at the value read back.
					mActivityCallback.setToolProperty(3000000071L, (float) which);
					final TextView textView = (TextView) settingsManager.settingsPopup.findViewById(R.id.blendmode_text);
					textView.setText(getResources().getString(R.string.blend_title) + " " + getResources().getStringArray(R.array.blendmodes)[(int) mActivityCallback.getToolProperty(3000000071L)]);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			if (mActivityCallback != null && !mActivityCallback.isFinishing()) {
				builder.show();
			}
			break;

		}

		case (R.id.new_layer_button): {
			layersManager.onLayerToolbarAction(12, layersManager.getSelectedPosition());
			break;
		}

		case (R.id.new_preset_button): {
			showNewPresetPopUp(null, true);
			break;
		}
		
		// The tag holds the layer's index in the bridge, while the local list runs the other way,
		// so index i is list entry size − 1 − i: with four layers, layer 0 is entry 3. The new
		// state is the opposite of whether layer property 2 reads 1.
		case (R.id.layer_visible): {
			if (view.getTag() == null || layersManager.layers.size() <= 0) {
				break;
			}

			int layerIdx = 0;
			try {
				layerIdx = Integer.parseInt(view.getTag().toString());
			} catch (NumberFormatException nfe) {
			}

			final boolean visible = mActivityCallback.getLayerPropFloat(2L, layerIdx) != 1;
			int index = layersManager.layers.size() - 1 - layerIdx;
			// Update the layers array and redraw the canvas
			if (index >= 0 && index < layersManager.layers.size()) {
				layersManager.layers.get(index).setOpacity(visible ? 1.0f : 0.0f);
				((ImageButton) view).setImageResource(visible ? R.drawable.ic_visible_on : R.drawable.ic_visible_off);
				layersManager.rebuilding = true;
				mActivityCallback.setLayerPropFloat(3001000291L, visible ? 1.0f : 0.0f, layerIdx);
			}

			break;
		}
		// Saves the bridge's current colour as a global swatch and scrolls the grid to show it.
		case (R.id.new_swatch_button): {
			final long[] mColor = mActivityCallback.getBackboneDataColourArray(1L);

			int color = Color.rgb((int) mColor[0], (int) mColor[1], (int) mColor[2]);

			((MainActivity) getContext()).saveGlobalSwatch(color);

			swatchAdapter.addSwatch(color);
			swatchAdapter.notifyDataSetChanged();
			swatchGrid.smoothScrollToPosition(swatchAdapter.getCount());
			break;
		}
		// Deletes the selected swatches only after confirmation, then leaves selection mode.
		case (R.id.swatch_selection_ok): {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.delete_swatch);
			builder.setMessage(getResources().getString(R.string.delete_multiple_swatches_confirmation));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (swatchAdapter.selectedSwatches.size() > 0) {
						swatchAdapter.saveSwatches();
						setSwatchSelectionMode(false, true);
					}
				}

			});
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog dialog = builder.create();
			if (mActivityCallback != null && !mActivityCallback.isFinishing()) {
				dialog.show();
			}
			dialog.setCanceledOnTouchOutside(true);
			break;
		}
		case (R.id.swatch_selection_cancel): {
			setSwatchSelectionMode(false, true);
			break;
		}

		
		case (R.id.reset_settings_button): {
			mActivityCallback.setBackboneData(1L);
			updateSettingsPopUp();
			break;

		}

		
		case (R.id.preset_selection_ok): {

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.delete_multiple_presets);
			builder.setMessage(getResources().getString(R.string.delete_multiple_presets_confirmation));
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (presetAdapter.selectedPositions.size() > 0) {
						presetManager.deleteSelectedPresets();
						setPresetSeletionMode(false, true);
					}
				}

			});
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog dialog = builder.create();
			if (mActivityCallback != null && !mActivityCallback.isFinishing()) {
				dialog.show();
			}
			dialog.setCanceledOnTouchOutside(true);
			break;
		}
		case (R.id.preset_selection_cancel): {
			setPresetSeletionMode(false, true);
			break;
		}
		// The tag holds the reference's position; a tag that is not a number is ignored.
		case (R.id.ref_visible): {
			try {
				if (view.getTag() != null) {
					final int tmpPos = Integer.parseInt(view.getTag().toString());
					toogleRefVisibility(tmpPos);
				}
			} catch (NumberFormatException nfe) {
			}
			break;
		}

		case (R.id.new_take_photo): {
			mActivityCallback.takeNewPhoto(view);
			closePopUp(true, false);
			break;
		}
		case (R.id.trace_visible): {
			mActivityCallback.setBackboneDataFloat(3001000168L, 0.0f);
			final boolean visible = mActivityCallback.getBackboneDataFlag(1L, true);
			((ImageView) tracingManager.container.findViewById(R.id.trace_visible)).setImageResource(visible ? R.drawable.ic_visible_on : R.drawable.ic_visible_off);
			break;
		}
		case (R.id.traceImage):
		case (R.id.trace_popup_new): {
			showNewRefTraceChoice(view);
			break;
		}
		case (R.id.new_ref_button): {
			view.setTag("ref");
			showNewRefTraceChoice(view);
			break;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Ignores positions out of range; otherwise refsCanvas flips the reference and its list
	 * entry's opacity follows as 1 or 0.
	 */
	private void toogleRefVisibility(int pos) {
		if (pos < 0 || pos >= refsCollection.size()) {
			return;
		}

		refsCanvas.toggleRefVisibility(pos);
		refsCanvas.invalidate();
		refsCollection.get(pos).setOpacity(refsCanvas.isRefVisible(pos) ? 1.0f : 0.0f);
		updateRefsPopUp();
	}

	/*
	 * 
	 * UTIL
	 */
	private String getUniqueToolNameForToolId(int mActiveToolIndex, boolean newItem) {
		// try to avoid overwriting existing presets
		String toolName = settingsManager.getToolName(mActiveToolIndex);
		// For a new item, adds _1, _2 and so on until no .prs of that name exists in the brush's
		// preset folder: with "Oil" and "Oil_1" taken it returns "Oil_2".
		String newName = toolName;
		if (!newItem) {
			return newName; // overwrite previous item;
		} else {
			int i = 1;
			while ((new File(MainActivity.getToolPresetsDir() + ArtRageUtil.getBrushName(ArtRageUtil.defaultBrushType) + "/" + newName + ".prs")).exists()) {
				newName = toolName + "_" + i;
				i++;
			}
		}
		return newName;
	}

	/**
	 * Opens the new-preset dialog with a suggested or kept name and a preview; canvas touches stay
	 * blocked and, when resetPreviewFromActiveBrush is set, references fade out. Cancel, dismiss
	 * and a finished creation end in finishCreatingNewPreset; choosing a sample from the canvas
	 * closes the dialog and shows the draggable square instead.
	 */
	private void showNewPresetPopUp(Bitmap tmpPreviewBitmap, Boolean resetPreviewFromActiveBrush) {
		presetsPopUp.findViewById(R.id.new_preset_button).setEnabled(false);
		presetsPopUp.findViewById(R.id.presets_menu).setEnabled(false);
		closePopUp(true, false);
		dontProcessTouches = true;
		if (resetPreviewFromActiveBrush) {
			fadeRefs(true);
		}
		fullLayout.findViewById(R.id.newPresetIconLayout).setVisibility(INVISIBLE);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.new_preset);
		ViewGroup nullParent = new LinearLayout(mContext);
		final View dialog_layout = LayoutInflater.from(mContext).inflate(R.layout.new_preset_popup, nullParent, false);
		builder.setView(dialog_layout);
		((ImageView) dialog_layout.findViewById(R.id.checkUnique)).setVisibility(View.GONE);
		final EditText nameField = (EditText) dialog_layout.findViewById(R.id.new_preset_name);
		nameField.setText(newPresetTmpName.compareTo("") == 0 ? getUniqueToolNameForToolId(ArtRageUtil.defaultBrushType, true) : newPresetTmpName);
		// Names are limited to 50 characters and to the characters MainActivity.filenameFilter
		// allows.
		nameField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50), MainActivity.filenameFilter });
		final ImageView previewView = (ImageView) dialog_layout.findViewById(R.id.new_preset_preview);
		if (tmpPreviewBitmap == null) {
			int mActiveToolIcon = ToolSettingsPanel.toolIconMap.get(ToolSettingsPanel.toolIconMap.get(ArtRageUtil.defaultBrushType));
			previewView.setImageResource(mActiveToolIcon);
		} else {
			previewView.setImageBitmap(tmpPreviewBitmap);
		}

		TextView tv = (TextView) dialog_layout.findViewById(R.id.new_preset_name_title);
		tv.setText(getResources().getString(R.string.name) + ":");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				final String name = nameField.getText().toString();
				final boolean blankname = (nameField.getText().toString().trim().compareTo("") == 0);
				final boolean nameIsDuplicate = (new File(MainActivity.getToolPresetsDir() + ArtRageUtil.getBrushName(ArtRageUtil.defaultBrushType) + "/" + nameField.getText().toString().trim() + ".prs")).exists();
				if (!blankname && !nameIsDuplicate) {
					createNewPreset(previewView, name.toString());

				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(R.string.new_preset);
					builder.setMessage(R.string.duplicate_item_message);
					// Rename reopens the dialog with the rejected name and the same preview.
					builder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							newPresetTmpName = name;
							showNewPresetPopUp(((BitmapDrawable) previewView.getDrawable()).getBitmap(), false);
						}
					});
					// Overwrite creates the preset under the typed name; a blank name only ends
					// the flow.
					builder.setNegativeButton(R.string.overwrite, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// A blank name creates no preset; the creation ends either way.
							if (name.trim().compareTo("") != 0) {
								createNewPreset(previewView, name);
							} else {
								finishCreatingNewPreset();
							}
						}
					});
					AlertDialog duplicateDialog = builder.create();
					duplicateDialog.setCanceledOnTouchOutside(true);
					duplicateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finishCreatingNewPreset();
						}
					});
					if (mActivityCallback != null && !mActivityCallback.isFinishing()) {
						duplicateDialog.show();
					}
				}

			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finishCreatingNewPreset();
			}
		});

		final AlertDialog dialog = builder.create();
		dialog_layout.findViewById(R.id.new_preset_preview_layout).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.select_preview);
				builder.setItems(getResources().getStringArray(R.array.preset_preview_choices), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface choiceDialog, int which) {
						// Choice 0 uses the tool's icon; any other choice closes the dialog, keeps
						// the name, fits the canvas and shows the sample square.
						if (which == 0) {
							int mActiveToolIcon = ToolSettingsPanel.toolIconMap.get(ToolSettingsPanel.toolIconMap.get(ArtRageUtil.defaultBrushType));
							previewView.setImageResource(mActiveToolIcon);
						} else {
							dialog.dismiss();
							newPresetTmpName = nameField.getText().toString();
							resetCanvasSizeAndPos(null);
							showPresetIconPicker();
						}
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				if (mActivityCallback != null && !mActivityCallback.isFinishing()) {
					builder.show();
				}

			}
		});

		// The dialog does not count as a touch action, so currentAction returns to idle.
		currentAction = IDLE;

		nameField.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
					return true;
				}
				return false;
			}
		});
		if (mActivityCallback != null && !mActivityCallback.isFinishing()) {
			dialog.show();
		}
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finishCreatingNewPreset();
			}
		});
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		// Posted so the preset buttons, disabled when the dialog opened, are enabled again on the
		// next UI pass.
		post(new Runnable() {
			public void run() {
				presetsPopUp.findViewById(R.id.new_preset_button).setEnabled(true);
				presetsPopUp.findViewById(R.id.presets_menu).setEnabled(true);
			}
		});
	}

	/**
	 * Flattens the preview onto white, asks the bridge to create the preset, reloads the list and,
	 * when the brush has a selected group, records "path;group" under TOOL_PRESET_GROUPS_ plus the
	 * brush. A fresh HashSet is built because the set returned by getStringSet must not be changed
	 * in place.
	 */
	private void createNewPreset(final ImageView previewView, final String name) {
		if (name.trim().compareTo("") == 0) {
			return;
		}

		File newPresetDir = new File(MainActivity.getToolPresetsDir() + ArtRageUtil.getBrushName(ArtRageUtil.defaultBrushType) + "/");
		if (!newPresetDir.exists()) {
			newPresetDir.mkdirs();
		}
		Bitmap bmp = Bitmap.createBitmap(((BitmapDrawable) previewView.getDrawable()).getBitmap().getWidth(), ((BitmapDrawable) previewView.getDrawable()).getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
		Canvas bmpCanvas = new Canvas(bmp);
		bmpCanvas.drawColor(0xFFFFFFFF);
		bmpCanvas.drawBitmap(((BitmapDrawable) previewView.getDrawable()).getBitmap(), 0, 0, null);
		if (mActivityCallback != null) {
			final String group = ArtRageUtil.preferences.getString("TOOL_PRESET_SELECTED_GROUP_" + ArtRageUtil.defaultBrushType, "");
			if (!mActivityCallback.createPreset(name, bmp)) {
				mActivityCallback.showToast(R.string.preset_not_created);
				ArtRageUtil.logWarning("Creating Preset didnt work");
			} else {
				presetManager.reload();
				if (group.compareToIgnoreCase("") != 0) {
					final Set<String> list = new HashSet<String>(ArtRageUtil.preferences.getStringSet("TOOL_PRESET_GROUPS_" + ArtRageUtil.defaultBrushType, new HashSet<String>()));
					list.add(MainActivity.getToolPresetsDir() + ArtRageUtil.getBrushName(ArtRageUtil.defaultBrushType) + "/" + name + ".prs" + ";" + group);
					SharedPreferences.Editor editor = ArtRageUtil.preferences.edit();
					editor.putStringSet("TOOL_PRESET_GROUPS_" + ArtRageUtil.defaultBrushType, list);
					editor.commit();
				}

			}
			finishCreatingNewPreset();

		}
		// Reports a failure whenever the .prs file is missing afterwards.
		if (!new File(MainActivity.getToolPresetsDir() + ArtRageUtil.getBrushName(ArtRageUtil.defaultBrushType) + "/" + name + ".prs").exists() && mActivityCallback != null) {
			mActivityCallback.showToast(R.string.preset_not_created);
		}
	}

	/**
	 * Hides the pods, inflates the sample square into its holder and sends its touches to onTouch,
	 * where dragging moves it over the canvas.
	 */
	public void showPresetIconPicker() {

		LinearLayout pickerLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.new_preset_icon_layout, (FrameLayout) fullLayout.findViewById(R.id.newPresetIconHolder), false);
		fullLayout.findViewById(R.id.podsLayout).setVisibility(View.GONE);
		fullLayout.findViewById(R.id.bottom_pods_container).setVisibility(View.GONE);
		((FrameLayout) fullLayout.findViewById(R.id.newPresetIconHolder)).removeAllViews();
		((FrameLayout) fullLayout.findViewById(R.id.newPresetIconHolder)).addView(pickerLayout);
		fullLayout.findViewById(R.id.newPresetIconLayout).setOnTouchListener(this);
		fullLayout.findViewById(R.id.newPresetIconHolder).setVisibility(View.VISIBLE);

	}

	/**
	 * Undoes the state set by showNewPresetPopUp and showPresetIconPicker: faded references, blocked
	 * touches, the hidden pods and the kept name.
	 */
	public void finishCreatingNewPreset() {
		currentAction = IDLE;
		fadeRefs(false);
		fullLayout.findViewById(R.id.newPresetIconHolder).setVisibility(View.GONE);
		fullLayout.findViewById(R.id.bottom_pods_container).setVisibility(View.VISIBLE);
		newPresetTmpName = "";
		dontProcessTouches = false;
	}

	/*
	 * 
	 * Reference Images
	 */
	public void showRefMenu(final int pos) {
		// A throwaway view with id ref_menu and the position as tag makes showListOfOptions open
		// the single-reference menu.
		View v = new View(mContext);
		v.setTag(pos);
		v.setId(R.id.ref_menu);
		showListOfOptions(v);
	}

	/**
	 * -1 deletes every reference; other positions are clamped into range first, so 99 with three
	 * references deletes the last. The list and overlay change only after the bridge confirms, and
	 * the references pop-up closes when none remain.
	 */
	private void deleteThisRefImage(int position) {
		if (position != -1) {
			position = Math.max(0, Math.min(refsCollection.size() - 1, position));
		}
		if (!mActivityCallback.deleteRefImage(position)) {
			ArtRageUtil.logWarning("Could not remove reference image # " + position);
		} else if (refsCanvas != null && refsCollection != null && refTracePopUp != null && refsList != null) {
			if (position == -1) {
				refsCanvas.clearRefs();
				refsCollection.removeAll(refsCollection);
				refsCanvas.invalidate();
				refsList.invalidate();
			} else if (position < refsCollection.size() && position >= 0) { // consistency
				refsCollection.remove(position);
				refsCanvas.removeRefById(position);
				refsCanvas.invalidate();
				refsList.invalidate();
			}

			if (refsCanvas.getRefCount() == 0) {
				if (currentlyOpenPopUpId == R.id.ic_refs) {
					closePopUp(false, false);
				}
			}
		}

		updateRefsPopUp();
	}

	/**
	 * Renders the tool 4905 preview off the UI thread. It only renders when no touch action is
	 * running, and it holds currentAction at UPDATE_TOOL_PREVIEW until onPostExecute shows the
	 * bitmap and returns to IDLE.
	 */
	private class ToolPreviewTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... ignore) {
			return buildToolPreview(ignore);

		}

		protected Boolean buildToolPreview(Void... ignore) {
			Boolean success = false;
			if (currentAction == IDLE) {
				currentAction = UPDATE_TOOL_PREVIEW;
				success = mActivityCallback.updateToolPreviewImage();
				if (!success) {
					ArtRageUtil.logWarning("Error UpdateToolPreviewImage");
				}
			}
			return success;
		}

		protected void showToolPreview(Boolean success) {
			if (success) {
				brushProxyImage.setImageBitmap(mytoolPreviewBitmap);
			}
			currentAction = IDLE;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showToolPreview(result);
		}
	}

    /**
     * Shows the options dialog that matches the view's id: all-layer, reference, single-layer,
     * preset, tracing, single-reference or swatch options. Disabled and checked positions reach
     * TraceDialogAdapter as indexes, so they must follow the order of the string arrays.
     */
    public void showListOfOptions(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        
	    switch(view.getId()) {
	    case R.id.layers_settings_button:
	    {
	    	builder.setTitle(R.string.layer_options);
	        
	        final ListView listView = new ListView(mContext);
	        List<Integer> disabledPositions = new ArrayList<Integer>();

	        // Option 2 is disabled while getBackboneDataInt(1) is at most 1.
	        if(mActivityCallback.getBackboneDataInt(1L) <= 1)
	        {
	            disabledPositions.add(2);
	        }
	        List<Integer> checkedPositions = new ArrayList<Integer>();

	        if(mActivityCallback.getBackboneDataFlag(7L, true))
	        {
	            checkedPositions.add(5);
	        }
	        listView.setPadding((int)(1.5 * getResources().getDimension(R.dimen.normal_padding)), 0, (int)(1.5 * getResources().getDimension(R.dimen.normal_padding)), 0);
	        
	        String[] optionsArray = getResources().getStringArray(R.array.all_layers_options_array);
	        listView.setAdapter(new TraceDialogAdapter(mContext, android.R.layout.simple_list_item_1, optionsArray, disabledPositions, checkedPositions, null));
	        builder.setView(listView);
	        builder.setNegativeButton(R.string.close, null);
	        
	        final AlertDialog dialog = builder.create();
	        
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	            public void onItemClick(AdapterView<?> adapt, View view,
	                    int position, long id) {
	            	
	            	layersManager.onLayerMenuItem(position);
	            	
	                // Choice 4 also closes the pop-up.
	                if (position == 4)
	                {
	                    closePopUp(true, false);
	                }

	                if (dialog != null)
	                    dialog.dismiss();
	            }
	        });

	        dialog.setCanceledOnTouchOutside(true);

	        if(mActivityCallback != null && !mActivityCallback.isFinishing())
	            dialog.show();
	            
	        break;
	    }

        case R.id.refs_settings_button: // refs options button
            builder.setTitle(R.string.refs_options);
            
            ArrayList<String> refsOptionsArray = new ArrayList<String>();
            
            // "New reference" is put first, which shifts the array's options by one: positions 1
            // to 3 are hide, show and delete all, and all three are disabled when there are no
            // references.
            refsOptionsArray.add(getResources().getString(R.string.new_reference));

            String[] optionsArray = getResources().getStringArray(R.array.refs_options_array);
            
            for(String optionAdd : optionsArray) {
            	refsOptionsArray.add(optionAdd);
            }
            
            List<Integer> disabledPositions = new ArrayList<Integer>();
            if(refsCollection == null || refsCollection.size() == 0) {
                disabledPositions.add(1);
                disabledPositions.add(2);
                disabledPositions.add(3);
            }
            
            TraceDialogAdapter adapter = new TraceDialogAdapter(mContext, android.R.layout.simple_list_item_1, refsOptionsArray.toArray(new String[0]), disabledPositions, null, null);
            final ListView listView = new ListView(mContext);
            listView.setAdapter(adapter);
            builder.setView(listView);
            
            builder.setNegativeButton(R.string.cancel, null);

            final AlertDialog dialog = builder.create();
            
            dialog.setCanceledOnTouchOutside(true);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> adapt, View view, int position, long id) {
                    switch(position) {
                    case 0: // Add Ref
                    	view.setTag("ref");
                        showNewRefTraceChoice(view);
                        break;
                    case 1: //hide all refs
                        refsCanvas.setAllRefsVisibility(false);
                        setAllRefsVisible(false);
                        refsCanvas.invalidate();
                        updateRefsPopUp();
                        break;
                    case 2: // show all refs
                        refsCanvas.setAllRefsVisibility(true);
                        setAllRefsVisible(true);
                        refsCanvas.invalidate();
                        updateRefsPopUp(); 
                        break;
                    case 3: // delete all refs
                    	deleteThisRefImage(-1);
                    	break;
                    default:
                        break;
                    }
                	
                    dialog.dismiss();
                }
            });
            
	        if(mActivityCallback != null && !mActivityCallback.isFinishing())
	            dialog.show();

            break;

        case R.id.single_layer_settings: // open layer properties
        {
        	// The tag holds the bridge's layer index.
        	String tag = view.getTag().toString();
        	int layerID = -1;
        	if(tag != null)
        		layerID = Integer.parseInt(tag);
        	
        	if(layerID == -1)
        		break;
        	
        	builder.setTitle(R.string.layer_options);
            
            final ListView singleLayerListView = new ListView(mContext);
            List<Integer> singleLayerDisabledOptions = new ArrayList<Integer>();

            String[] singleLayerOptionsArray = getResources().getStringArray(R.array.single_layer_options_array);
            
            // Option 5 is disabled for layer 0, and options 4 and 3 when layer properties 9 and 8
            // read 0.
            if(layerID == 0)
                singleLayerDisabledOptions.add(5);

            if(mActivityCallback.getLayerPropFloat(9L, layerID) == 0)
            {
                singleLayerDisabledOptions.add(4);
            }
            if(mActivityCallback.getLayerPropFloat(8L, layerID) == 0)
            {
                singleLayerDisabledOptions.add(3);
            }
            
            List<Integer> singleLayerDisabledCheckedOptions = new ArrayList<Integer>();

	        if(mActivityCallback.getLayerPropFloat(6L, layerID) == 1.0f)
	        {
	            singleLayerDisabledCheckedOptions.add(0);
	        }

            ArtRageUtil.logWarning("LayerID: " + layerID + ",  blend: " + (int)mActivityCallback.getLayerPropFloat(4L, layerID)
					+ ", bump: " + (int)mActivityCallback.getLayerPropFloat(5L, layerID));
            
            // The layer's blend value is turned into a list position by findBlendMode before its
            // name is looked up.
            singleLayerOptionsArray[1] =  getResources().getString(R.string.blend_title) + " " + getResources().getStringArray(R.array.blendmodes)[findBlendMode((int)mActivityCallback.getLayerPropFloat(4L, layerID))];
            singleLayerOptionsArray[2] =  getResources().getString(R.string.bump_mode) + ": " + getResources().getStringArray(R.array.bumpmodes)[(int)mActivityCallback.getLayerPropFloat(5L, layerID)];

            singleLayerListView.setAdapter(new TraceDialogAdapter(mContext, android.R.layout.simple_list_item_1,
				    singleLayerOptionsArray, singleLayerDisabledOptions, singleLayerDisabledCheckedOptions, null));


			LayoutInflater layInfl = LayoutInflater.from(mContext);
	        LinearLayout singleLayerView = (LinearLayout) layInfl.inflate(R.layout.single_layer_popup, new LinearLayout(mContext), false);
	        singleLayerView.setOrientation(LinearLayout.VERTICAL);
	        
	        LinearLayout singleLayerOptionList = (LinearLayout) singleLayerView.findViewById(R.id.single_layer_options_list);

			if (singleLayerOptionList != null)
			    singleLayerOptionList.addView(singleLayerListView);

			CustomSeekBar opacitySeekBar = (CustomSeekBar) singleLayerView.findViewById(R.id.single_layer_opacity_bar);

			if (opacitySeekBar != null)
			    opacitySeekBar.setTag(view.getTag());
			    
			// Layer opacity is shown as a percentage and sent back as a fraction when the finger
			// lifts.
			opacitySeekBar.setProgress((int)(mActivityCallback.getLayerPropFloat(1L, layerID)*100));
			final int capturedLayerId = layerID;

			opacitySeekBar.setOnSeekBarChangeListener(new SeekBarListener()
			{
				@Override
				public void onProgressChanged(CustomSeekBar sb, int p, boolean f)
				{
				}

				@Override
				public void onStartTrackingTouch(CustomSeekBar sb) {}

				@Override
				public void onStopTrackingTouch(CustomSeekBar sb)
				{
				    mActivityCallback.setLayerPropFloat(3001000289L, sb.getProgress() / 100.0f, capturedLayerId);
				}
			});
			
            builder.setView(singleLayerView);
            
            builder.setNegativeButton(R.string.close, null);

            final AlertDialog singleLayerDialog = builder.create();
            singleLayerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> adapt, View view,
                        int position, long id) {
                	layersManager.runLayerAction(position, capturedLayerId);
                	
                    // Choice 6 also closes the pop-up.
                    if (position == 6)
                    {
                        closePopUp(true, false);
                    }
                    
                    if (singleLayerDialog != null)
                    	singleLayerDialog.dismiss();
                }
            });
            
            singleLayerDialog.setCanceledOnTouchOutside(true);

	        if(mActivityCallback != null && !mActivityCallback.isFinishing())
	            singleLayerDialog.show();

            break;
        	
        }
        
        case R.id.presets_menu: // presets options

            builder.setTitle(R.string.preset_options);
        	
            final ListView presetListView = new ListView(mContext);
            disabledPositions = new ArrayList<Integer>();
            
            // Option 1, selection for deletion, needs at least one preset.
            if (presetManager.presets.size() < 1)
                disabledPositions.add(1);
            presetListView.setPadding((int)(1.5 * getResources().getDimension(R.dimen.normal_padding)), 0, (int)(1.5 * getResources().getDimension(R.dimen.normal_padding)), 0);
            presetListView.setAdapter(new TraceDialogAdapter(mContext, android.R.layout.simple_list_item_1,
				    getResources().getStringArray(R.array.preset_options_array), disabledPositions, null, null));

            builder.setView(presetListView);

            builder.setNegativeButton(R.string.cancel, null);
            final AlertDialog presetDialog = builder.create();

            presetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> adapt, View view,
                        int position, long id) {
                	presetDialog.dismiss();
                	if(position == 1)
                		setPresetSeletionMode(true, true);
                	else if(position == 0) {
	                    presetManager.unhideCurrentPresets();
                	}
                }
            });
            presetDialog.setCanceledOnTouchOutside(true);
            
            if(mActivityCallback != null && !mActivityCallback.isFinishing())
                presetDialog.show();
            
            break;
	    
	    case R.id.trace_settings: // tracing options
	    	tracingManager.showTracingOptions();
	    	break;
	    	
        case R.id.ref_menu: // single reference image options
            builder.setTitle(R.string.refs_options);
            
            String[] refItemOptionsArray = getResources().getStringArray(R.array.single_ref_options_array);
            int ref = -1;
            
            try {
            	ref = Integer.parseInt(view.getTag().toString());
            } catch (NumberFormatException e) {}
            
            // Offers "show" instead of "hide" when the reference is currently hidden.
            if(ref >= 0 && !refsCanvas.isRefVisible(ref))
            	refItemOptionsArray[1] = getResources().getString(R.string.show_ref);
            
            builder.setItems(refItemOptionsArray, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int choice) {
                    if(view.getTag() == null)
                        return;
                    
                    int index = 0;
                    
                    try {
                        index = Integer.parseInt(view.getTag().toString());
                    } catch (NumberFormatException e) {}

                    switch(choice) {
                    case 0: // Fit To Screen
                    	refsCanvas.fitRefToScreen(index);
                    	refsCanvas.invalidate();
                    	setRefsListHeight();
                    	break;
                        
                    case 1: // Show/Hide current image
                        toogleRefVisibility(index);
                        refsCanvas.invalidate();
                        updateRefsPopUp();
                        break;
                        
                    case 2: // Delete current image
                    	deleteThisRefImage(index);
                    	
                        break;
                        
                    // Sends the reference's preview to the bridge as the trace image; the trace
                    // panel resets only if that worked.
                    case 3: // Switch to Tracing Mode
                    	if(index < 0 || index >= refsCollection.size()) //sanity check
                    		return;
                    	
                        if(!mActivityCallback.setBackboneMessageBitmap(0L, refsCollection.get(index).getPreview()))
                        	ArtRageUtil.logWarning("Could not convert reference image #" + index + " to tracing image");
                        else
                        	tracingManager.resetTraceImage();
                        
                        break;
                    }
                }
            });
            AlertDialog refItemDialog = builder.create();
            
            refItemDialog.setCanceledOnTouchOutside(true);
            
            if(mActivityCallback != null && !mActivityCallback.isFinishing())
                refItemDialog.show();
            
            break;
            
        case R.id.swatch_settings_button: // Swatch options dialog
        	
        	// The swatch menu opens only when there are swatches.
        	if(swatchAdapter.swatches.size() > 0) {
        	
                builder.setTitle(R.string.swatch_options);
                
	            final ListView swatchListView = new ListView(mContext);
	            
	            List<Integer> checkedPositions = new ArrayList<Integer>();
	            
	            int swatchSortSetting = ArtRageUtil.preferences.getInt("GLOBAL_SWATCHES_SORT", -1);
	            
	            // The stored sort setting is the row position plus one, so setting 3 checks row 2;
	            // rows below 6 sort with position + 1, which keeps the two in step.
	            if(swatchSortSetting > -1)
	            	checkedPositions.add(swatchSortSetting - 1);

	            swatchListView.setAdapter(new TraceDialogAdapter(mContext, android.R.layout.simple_list_item_1,
						getResources().getStringArray(R.array.swatch_options_array), null, checkedPositions, null));
	
	            builder.setView(swatchListView);
	
	            builder.setNegativeButton(R.string.cancel, null);
                final AlertDialog swatchDialog = builder.create();
                
                swatchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
	                public void onItemClick(AdapterView<?> adapt, View view, int position, long id) {
	                	swatchDialog.dismiss();
	                	// Row 7 enters selection mode, row 6 deletes every swatch, and the others
	                	// sort.
	                	if(position == 7)
	                		setSwatchSelectionMode(true, true);
	                	else if(position == 6)
	                		swatchAdapter.deleteAllSwatches();
	                	else 
	                		swatchAdapter.sortSwatches(position + 1);
	                }
	            });
		            
	            swatchDialog.setCanceledOnTouchOutside(true);

	            if(mActivityCallback != null && !mActivityCallback.isFinishing())
	                swatchDialog.show();
        	}
            
            break;
        }
    }

	/**
	 * Returns the position whose mapped value equals mode, or 0 when none does, since the loop
	 * then ends at -1 and the clamp lifts it to 0. A mode of 27 gives 1.
	 */
	protected int findBlendMode(long mode)
	{
		int i = blendModesMapping.length - 1;

		while (i >= 0)
		{
			if (blendModesMapping[i] == mode)
				break;

			i--;
		}

		return Math.max(0, Math.min(blendModesMapping.length - 1, i));
	}

    /**
     * Swaps the swatch buttons for the selection bar, or back; OK starts disabled until something
     * is selected.
     */
    void setSwatchSelectionMode(boolean isInSelectionMode, boolean clearSelected) {
    	if(swatchAdapter != null) {
    		if(clearSelected)
    			swatchAdapter.selectedSwatches = new ArrayList<Integer>();
    		
    		swatchAdapter.selectionMode = isInSelectionMode;
            colourPopUp.findViewById(R.id.swatch_buttons).setVisibility(isInSelectionMode ? View.GONE : View.VISIBLE);
            colourPopUp.findViewById(R.id.swatch_selection_mode).setVisibility(isInSelectionMode ? View.VISIBLE : View.GONE);
            colourPopUp.findViewById(R.id.swatch_selection_ok).setEnabled(false);	
    		swatchAdapter.notifyDataSetChanged();
    	}
    }

    
    /**
     * Same switch for the presets pop-up.
     */
    private void setPresetSeletionMode(boolean isInSelectionMode, boolean clearSelected) {
    	if(presetAdapter != null) {
    		if(clearSelected)
    			presetAdapter.selectedPositions = new ArrayList<Integer>();
    		
    		presetAdapter.selectionMode = isInSelectionMode;
    		presetsPopUp.findViewById(R.id.preset_buttons_layout).setVisibility(isInSelectionMode ? View.GONE : View.VISIBLE);
    		presetsPopUp.findViewById(R.id.preset_selection_mode).setVisibility(isInSelectionMode ? View.VISIBLE : View.GONE);
    		presetsPopUp.findViewById(R.id.preset_selection_ok).setEnabled(false);
    		presetAdapter.notifyDataSetChanged();
    	}
    }

    
    private void setAllRefsVisible(boolean visible) {
    	for(int i = 0; i < refsCollection.size(); i++) {
    		if(i >= 0 && i < refsCollection.size()) {
		    	ReferenceLayer ref = refsCollection.get(i);
		    	ref.setOpacity(visible ? 1.0f : 0.0f);
    		}
    	}
    }

    
	/**
	 * Stores the current HSV colour as a global swatch.
	 */
	private void addGlobalSwatchToBundle() {
		float[] colour = {hue, saturation, light};
		
		((MainActivity)getContext()).saveGlobalSwatch(Color.HSVToColor(colour));
	}

    private void cancelSampling() {
        hideColourPreview();
    }

    
    /**
     * Sharing reads the file in saveDir, so a changed or never saved painting is saved first, with
     * SHARE as follow-up, which reopens the share choices; cancelling shares nothing.
     */
    private void askForSaveThenSharePainting(final int type, boolean fromGallery) {
    	File checkFile = new File(ArtRageUtil.saveDir + ArtRageUtil.currentName);
        if(isProjectDirty() || !checkFile.exists()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setTitle(getResources().getStringArray(R.array.gallery_export_share)[0]);
            dialog.setMessage(R.string.save_painting_message);

            final String filePath = ArtRageUtil.paintingsDir + ArtRageUtil.currentName;

            dialog.setPositiveButton(R.string.save_painting, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int choice) {
                	doSavePaintingTask(MenuAction.SHARE, ArtRageUtil.currentName, "", true);
                }
            });
            
            dialog.setNegativeButton(R.string.cancel, null);
            
            AlertDialog saveDialog = dialog.create();
            
            if(mActivityCallback != null && !mActivityCallback.isFinishing())
                saveDialog.show();
            
            saveDialog.setCanceledOnTouchOutside(true);
        }
        else {
	    	sharePainting(type, fromGallery);
        }
    }

    
    /**
     * Type 0 shows a chooser between saving to Pictures (type 1) and sharing a file (type 2); type
     * 1 writes a JPEG into Pictures and type 2 shares a JPEG.
     */
    private void sharePainting(int type, boolean toGallery) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.share); 

		switch(type) {
		case 0: //get options
	        builder.setTitle(R.string.share);
	        builder.setItems(getResources().getStringArray(R.array.gallery_export), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int choice) {
	                switch(choice) {
	                case 0:
	                    sharePainting(1, true);
	                    break;
	                case 1:
	                    sharePainting(2, true);
	                    break;
	                }
	            }
	        });
	        builder.setNegativeButton(R.string.cancel, null);
            AlertDialog askTypeDialog = builder.create();

            if(mActivityCallback != null && !mActivityCallback.isFinishing())
                askTypeDialog.show();
            
            askTypeDialog.setCanceledOnTouchOutside(true);
			break;
		case 1: // save to pictures
			shareToPictures(0);
			break;
		case 2: // share file
			shareFile(1);
			break;
		default:
			break;
		}
	}

	// fileType 0 saves a JPEG on a white background, anything else a PNG
	private void shareToPictures(int fileType) {
		// Renders the saved painting at canvas size, flattens it onto white for JPEG, writes it to
		// the Pictures path and counts it saved only if the file then exists. A toast always
		// follows, saying whether it worked.
		String fileName = ArtRageUtil.currentName;
		String filePath = ArtRageUtil.saveDir + ArtRageUtil.currentName;
		
		File toCopy = new File(filePath);
		
		if(!toCopy.exists())
			return;
		
		boolean saved = false;
		
		try {
			// save to pictures
            Bitmap bmp = null;
			long[] canvasDims = mActivityCallback.getCurrentCanvasSize();
			if (canvasDims[0] > 0 && canvasDims[1] > 0)
            {
				bmp = Bitmap.createBitmap((int)canvasDims[0], (int)canvasDims[1], Bitmap.Config.ARGB_8888);
				
				mActivityCallback.getPTGBitmapForBitmap(bmp, filePath, -1, -1);
				// JPEG has no alpha channel, so the render is drawn over white first.
				if(fileType == 0) {
					Bitmap bgBmp = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
					bgBmp.eraseColor(Color.WHITE);
					
					Bitmap combined = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
					Canvas canvas = new Canvas(combined);
	
					canvas.drawBitmap(bgBmp, new Matrix(), null);
					canvas.drawBitmap(bmp, new Matrix(), null);
					
					bmp = combined;
				}
				
		        if(bmp != null && bmp.getWidth() > 0 && bmp.getHeight() > 0) {
		
					String galleryFilePath = ArtRageUtil.getPicturesFilePath(fileName, fileType == 0);
					
					FileOutputStream f = new FileOutputStream(galleryFilePath);
					try {
						bmp.compress(fileType == 0 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, f); // 90% quality
						if(mActivityCallback != null)
							mActivityCallback.notifyMedia(galleryFilePath);
					}
					finally {
						f.close();
					}
					
					if(new File(galleryFilePath).exists()) {
						saved = true;
					}
		        }
		
			} else saved = false;
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if(!saved)
			Toast.makeText(mContext, R.string.not_saved_to_pictures, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(mContext, R.string.saved_to_pictures, Toast.LENGTH_LONG).show();
	}

	/**
	 * Same flow as PresetLoadTask, but its follow-up rebuilds the settings list twice instead of
	 * refreshing the preset preview.
	 */
	class ActivatePresetTask extends AsyncTask<String, Void, Boolean> {

		protected void onPreExecute() {
			showBusy(0L);
			closePopUp(false, false);
		}

		protected Boolean doInBackground(String... presetNames) {
			return activateThisPreset(presetNames[0]);
		}

		protected void onPostExecute(Boolean activated) {
			settingsManager.rebuildSettingsList();
			updateSettingsPopUp();
			showBusy(2L);
		}
	}

	/**
	 * Writes the display bitmap as test.png into the public Pictures folder and announces it to
	 * the media scanner.
	 */
	private void saveCurrentCanvasToFile() {
		String name = Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES) + "/test.png";
		// exports to file
		try {
			FileOutputStream fos = new FileOutputStream(name);
			mBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			if (mActivityCallback != null)
				mActivityCallback.notifyMedia(name);

			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Asks for a size from 1 to 100, prefilled from the bridge's size times 100. Text that is not
	 * a number keeps the current size, and numbers out of range are clamped: 250 becomes 100 and 0
	 * becomes 1.
	 */
	private void showToolSizePopUp() {
		int maxSize = 100;
		int minSize = 1;

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mContext.getResources().getString(R.string.tool_size) + ":");

		LinearLayout inputDialog = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.tool_size_popup, new LinearLayout(mContext), false);

		final EditText input = (EditText) inputDialog.findViewById(R.id.tool_size_edit_text);
		input.setText("" + (int) (mActivityCallback.getBackboneDataFloat(2) * 100.0f));
		builder.setView(inputDialog);
		input.selectAll();
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				int value = 0;
				try {
					value = Integer.parseInt(input.getText().toString());
				} catch (NumberFormatException e) {
					value = (int) (mActivityCallback.getBackboneDataFloat(2) * 100.0f);
				}
				value = Math.max(1, Math.min(100, value));

				if (value >= minSize && value <= maxSize) {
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

					dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
					return true;
				} else
					return false;
			}
		});

		if (mActivityCallback != null && !mActivityCallback.isFinishing())
			dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Dispatches top-bar and menu clicks. Before init5 finishes every click is ignored; afterwards
	 * a click first hides the colour sample preview, then is ignored while the UI is hidden, a
	 * touch action runs or a task is active.
	 */
	@Override
	public void onClick(View view) {
		if (!initiated)
			return;
		cancelSampling();

		// clicks are ignored while the UI is hidden or busy
		if (isUIVisible == false || currentAction != IDLE || currentTask != NO_TASK) {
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
			// Save is clickable only when the painting has changes.
			if (ArtRageUtil.preferences.getBoolean("CURRENT_PAINTING_DIRTY", false) || mActivityCallback.getBackboneDataFlag(5, false)) {
				menuPopUp.findViewById(R.id.ic_save_painting).setClickable(true);
				((TextView) menuPopUp.findViewById(R.id.ic_save_painting_text)).setTextColor(getResources().getColor(R.color.text_dark));
			} else {
				menuPopUp.findViewById(R.id.ic_save_painting).setClickable(false);
				((TextView) menuPopUp.findViewById(R.id.ic_save_painting_text)).setTextColor(Color.LTGRAY);
			}
			showPopUp(view);
		}

		else if (id == R.id.ic_help) {
			mActivityCallback.openHelp(false);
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
			// The Boolean is true when the clicked id is an undo button, so UndoRedoTask undoes;
			// the redo branch runs the same test, which is false there.
			new UndoRedoTask().execute(new Boolean[] { view.getId() == R.id.ic_undo || view.getId() == R.id.ic_undo_basic });
		}

		else if (id == R.id.ic_redo || id == R.id.ic_redo_basic) {
			new UndoRedoTask().execute(new Boolean[] { view.getId() == R.id.ic_undo || view.getId() == R.id.ic_undo_basic });
		}

		else if (id == R.id.tool_settings_presets_button) {
			// The button stays disabled until showPresetsPopup re-enables it on the next UI pass,
			// so a double tap cannot open two dialogs.
			view.setClickable(false);
			view.setEnabled(false);
			ArtRageUtil.logWarning("open Presets PopUp : " + ArtRageUtil.preferences.getStringSet("HIDDEN_PRESETS", new HashSet<String>()).toString());
			setPresetSeletionMode(false, true);
			// A name ending in ".mp3" loses those four characters before it is stored as the
			// brush's selected preset.
			String name = mActivityCallback.getBackboneDataString(1);
			if (name.endsWith(".mp3"))
				name = name.substring(0, name.length() - 4);
			PresetManager.presetNames.put(ArtRageUtil.defaultBrushType, name);
			ArtRageUtil.logVerbose("set selected preset1: " + name + "(" + ArtRageUtil.defaultBrushType + ")");
			showPresetsPopup(view);
		} else if (id == R.id.buy_artrage_button) {
			mActivityCallback.buyArtRage();
		}

		else if (id == R.id.tool_size_display_layout) {
			// A tap opens the size dialog, but not after a drag that changed the size.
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
			mActivityCallback.openHelp(true);
		}

		else if (id == R.id.ic_pen_up_post) {
			closePopUp(false, false);
			mActivityCallback.postToPenUp();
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
				mActivityCallback.resetSavePromptTimer();
			// An empty action array leaves afterSaveAction at NONE, and an empty name saves under
			// the current one.
			savePaintingTask = new SavePaintingTask();
			savePaintingTask.showProgress = true;
			savePaintingTask.execute(new MenuAction[] {});
		} else if (id == R.id.btn_close_save_prompt) {
			hideSavePrompt();
			if (mActivityCallback != null)
				mActivityCallback.resetSavePromptTimer();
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

		// Nothing is shared unless the painting exists in saveDir. Image formats are rendered from
		// that file at canvas size into the shared-files path; a .ptg with changes, a dirty flag
		// or an empty gallery first asks to save and then shares from SaveAndSharePtgTask.
		String fileName = ArtRageUtil.currentName;
		String filePath = ArtRageUtil.saveDir + fileName;
		File ptgFile = new File(filePath);
		boolean success = new File(filePath).exists();

		if (success) {
			if (format == 1 || format == 2) {
				success = true;
				try {

					final long layerSelectIds[] = { -1, -1 };
					long[] ids = mActivityCallback.getCurrentCanvasSize();
					if (ids[0] > 0 && ids[1] > 0) {
						Bitmap selectedLayerCanvas = Bitmap.createBitmap((int) (ids[0]), (int) (ids[1]), Bitmap.Config.ARGB_8888);
						mActivityCallback.getPTGBitmapForBitmap(selectedLayerCanvas, filePath, layerSelectIds[0], layerSelectIds[1]);

						if (format == 1) {
							// draw on a white background
							Bitmap bgCanvas = Bitmap.createBitmap(selectedLayerCanvas.getWidth(), selectedLayerCanvas.getHeight(), Bitmap.Config.ARGB_8888);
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
							try {
								// The result of compress decides success, so a failed encode
								// shares nothing.
								success = selectedLayerCanvas.compress(format == 1 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, fos);

								if (mActivityCallback != null)
									mActivityCallback.notifyMedia(filePath);
							}
							finally {
								fos.close();
							}

							ptgFile = new File(filePath);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					success = false;
				}
			} else if (format == 0) {
				ArtRageUtil.logWarning("int: " + (new File(ArtRageUtil.paintingsDir + fileName).lastModified()) + ", ext: " + ptgFile.lastModified());
				boolean showSavePrompt = mActivityCallback.getBackboneDataFlag(5, false) || ArtRageUtil.entries.size() <= 0;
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
					if (mActivityCallback != null && !mActivityCallback.isFinishing()) {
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

	/**
	 * Builds an ACTION_SEND intent with a type for the format and a FileProvider URI for the app's
	 * authority. Files over 1,000,000 bytes ask first, showing the size in MB, so 2,500,000 bytes
	 * reads 2.5MB; smaller ones go to startShareIntent.
	 */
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
			// getUriForFile throws IllegalArgumentException for a file outside the provider's
			// configured paths; sharing is then abandoned.
			sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, "com.elbevia.artrage.oils", streamFile));
			sendIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return;
		}
		ArtRageUtil.logWarning("-----------sharePaintingFile 3");
		final Intent finalIntent = sendIntent;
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

			if (mActivityCallback != null && !mActivityCallback.isFinishing()) {
				builder.show();
			}
		} else if (new File(filePath).exists()) {
			try {
				ArtRageUtil.logWarning("-----------sharePaintingFile 5: " + filePath);
				mActivityCallback.startShareIntent(finalIntent, format, filePath);
			} catch (android.content.ActivityNotFoundException e) {
				Toast.makeText(mContext, R.string.intent_not_found, Toast.LENGTH_LONG).show();
			} catch (Error e) {
				Toast.makeText(mContext, "Could not share the painting at this time. Please save your work, restart the app and try again.", Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Prints the composite at canvas size, scaled to fit the page.
	 */
	private void printCanvas() {
		PrintHelper photoPrinter = new PrintHelper(mContext);
		photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);

		final long layerSelectIds[] = { -1, -1 };
		long[] ids = mActivityCallback.getCurrentCanvasSize();
		if (ids[0] > 0 && ids[1] > 0) {
			Bitmap selectedLayerCanvas = Bitmap.createBitmap((int) (ids[0]), (int) (ids[1]), Bitmap.Config.ARGB_8888);
			mActivityCallback.getCompositeBitmap(selectedLayerCanvas);
			photoPrinter.printBitmap("ArtRage Canvas Print (" + ArtRageUtil.currentName + ")", selectedLayerCanvas);
		}
	}

	/**
	 * Starts a save through doSavePaintingTask, then shares the file in paintingFile if it exists
	 * and shareName is not empty.
	 */
	private class SaveAndSharePtgTask extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {
			doSavePaintingTask(MenuAction.NONE, "", "", true);
		}

		protected Void doInBackground(Void... values) {
			return null;
		}

		File paintingFile;
		String shareName = "";

		protected void onPostExecute(Void v) {
			ArtRageUtil.logWarning("-----------SavePaintingAndSharePtgTask onPostExecute: " + paintingFile.getAbsolutePath() + "[" + paintingFile.exists() + "]");
			if (paintingFile != null && paintingFile.exists() && !shareName.equalsIgnoreCase("")) {
				ArtRageUtil.logWarning("-----------SavePaintingAndSharePtgTask before sharePaintingFile");
				sharePaintingFile(0, paintingFile, shareName);
			}
		}

	}

	
	
	/**
	 * Suggests a new name: trailing digits go up until no such .ptg exists in saveDir, so "Sky7"
	 * with "Sky8" taken becomes "Sky9", and a name without trailing digits gets "_001". A
	 * non-empty useThisName replaces the suggestion, which is how Rename reopens the dialog.
	 * currentName must be at least four characters long for the extension check.
	 */
	private void savePaintingAs(String useThisName)
	{
		
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setTitle(R.string.save_painting_as);
		LayoutInflater li = LayoutInflater.from(mContext);
		LinearLayout savePaintingDialog =(LinearLayout) li.inflate(R.layout.painting_name_check, new LinearLayout(mContext),false);
		
		final EditText paintingName = (EditText) savePaintingDialog.findViewById(R.id.paintingNameCheck);
		paintingName.setSelectAllOnFocus(true);
		paintingName.setFilters(new InputFilter[] {
				 new InputFilter.LengthFilter(getResources().getInteger(R.integer.max_length_title)),MainActivity.filenameFilter
			     });
			
		 String currentNameWithoutExtension = "";
		 int i;
		 if (ArtRageUtil.currentName.substring(ArtRageUtil.currentName.length()-4, ArtRageUtil.currentName.length()).compareTo(".ptg") == 0 )
	    	currentNameWithoutExtension = ArtRageUtil.currentName.substring(0, ArtRageUtil.currentName.length()-4);
		else
			currentNameWithoutExtension = ArtRageUtil.currentName;
		 
		 // Find where the trailing digits of the name start
		 int[] digit = new int[currentNameWithoutExtension.length()]; 
		 boolean endsWithDigit = false;
		 // Walks back while characters are '0' to '9' (codes 48 to 57); i stops at the last
		 // non-digit, or at -1 when the whole name is digits.
		 for(i=currentNameWithoutExtension.length()-1; i>=0; i--)
		 {				
			digit[i] = currentNameWithoutExtension.charAt(i); 
			
			if((digit[i] < 48) || (digit[i] > 57))
				break;

		}
		 
		 if (i != currentNameWithoutExtension.length()-1)
				 endsWithDigit = true;
		 String fileNameSoFar = "";
		 String newName = "";
		 if (endsWithDigit) {
				 // Suggest the next free number after the current one
				 fileNameSoFar = currentNameWithoutExtension.substring(0, i+1);
				 // A run of digits too long for an int falls back to "_001".
				 try {
				 newName = currentNameWithoutExtension.substring(i+1, currentNameWithoutExtension.length());
					 int num = Integer.parseInt(newName)+1;
					 
					 while ((new File(ArtRageUtil.saveDir+fileNameSoFar + Integer.toString(num) + ".ptg")).exists()) {
						 num++;}
					 
					newName = fileNameSoFar + Integer.toString(num);
				}
				 catch (NumberFormatException e) {
					 ArtRageUtil.logWarning("Couldnt convert number here");
						newName = currentNameWithoutExtension+"_001";	
				}
		 }
			else {

				newName = currentNameWithoutExtension+"_001";			 
			}
		 
		 paintingName.setText(useThisName.compareTo("")==0 ? newName : useThisName);
		 paintingName.setGravity(Gravity.CENTER);
		 
		 alert.setView(savePaintingDialog);

		 alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, int whichButton) {
			 String finalName = paintingName.getText().toString().trim();

			 // Cut the name down until it fits the byte limit of a title
			 boolean noGood = finalName.getBytes().length > getResources().getInteger(R.integer.max_length_title);
			 
			 while (noGood) {
				 finalName = finalName.substring(0, finalName.length()-2);
				 if (finalName.getBytes().length <= getResources().getInteger(R.integer.max_length_title))
					 noGood = false;
			 }
			 
			 String fileName = finalName+".ptg";
			 // A taken or empty name opens a second dialog: Rename reopens this one with the name,
			 // and Overwrite marks FIRST_TIME_SAVE_DONE so doSavePaintingTask skips its own clash
			 // dialog.
			 boolean rename = ((new File(ArtRageUtil.saveDir+"/"+finalName+".ptg").exists())||(finalName.compareTo("")==0));
			 if (rename)
			 {
				 final String checkedName = finalName;
				
				 AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
				 alert.setTitle(R.string.save_painting_as);
				 alert.setMessage(R.string.duplicate_item_message);
				 alert.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
						 savePaintingAs(checkedName);
					 }
				 });
				 alert.setNegativeButton(R.string.overwrite, new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int whichButton) {
						 if (fileName.compareTo("")!=0)
						 {
							 SharedPreferences.Editor editor = ArtRageUtil.preferences.edit();
							 editor.putBoolean("FIRST_TIME_SAVE_DONE", true);
							 editor.commit();
							 ArtRageUtil.logWarning("do save painting: "+ checkedName);
							 savePainting1(checkedName);
							 }
					 }
				 });
				AlertDialog dialog1 = alert.create();
				dialog1.setCanceledOnTouchOutside(true);
				if (mActivityCallback != null)
					if (!mActivityCallback.isFinishing())
						dialog1.show();
			 }
			 else {
					savePainting1(fileName);
        	}
		 }
		 });
		 
		 
			 
		 alert.setNegativeButton(R.string.cancel, null);
		 final AlertDialog saveAsDialog = alert.create();
		 paintingName.setOnKeyListener(new OnKeyListener() {
	          public boolean onKey(View v, int keyCode, KeyEvent event) {
					String finalName = paintingName.getText().toString().trim();
					ArtRageUtil.logWarning("String char length: " + finalName.getBytes().length);
					ArtRageUtil.logWarning("String String length: " + finalName.length());
				  
	        	  if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
	                  (keyCode == KeyEvent.KEYCODE_ENTER))
	                {
	                	InputMethodManager imm =  (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
	        		 saveAsDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	        		 return(true);
	                }
	                return false;
	               }
	              });
		 saveAsDialog.setCanceledOnTouchOutside(true);
		 if (mActivityCallback != null) {
				if (!mActivityCallback.isFinishing())
					saveAsDialog.show();
			 }
		 saveAsDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); 

		 
		 closePopUp(false, false);
	
	}

	/**
	 * An empty name becomes a fresh untitled one.
	 */
	private void savePainting1(String fileName) {
		fileName = (fileName.compareTo("")==0) ? ArtRageUtil.createUntitledName(mContext) : fileName;
		doSavePaintingTask(MenuAction.NONE, fileName, "", true);
	}

	
	/**
	 * Full-screen transparent dialog with the basic menu: most items go to onClick and then
	 * dismiss, New painting asks about saving first, and a tap on the background dismisses.
	 */
	private void showBasicMenu() {
		final Dialog basicMenu = new Dialog(mContext,android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		basicMenu.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		basicMenu.setCanceledOnTouchOutside(true);
		basicMenu.setContentView(R.layout.system_popup_basic);
		basicMenu.findViewById(R.id.system_popup_basic_background).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				basicMenu.dismiss();
							
			}
		});		
		basicMenu.findViewById(R.id.ic_save_painting).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickBasic(v);
				basicMenu.dismiss();
			}
		});		
		basicMenu.findViewById(R.id.ic_new_painting).setOnClickListener(new OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				basicMenu.dismiss();
				askForSaveThenNewBasicPainting();
			}
		});		
		basicMenu.findViewById(R.id.ic_gallery).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickBasic(v);
				basicMenu.dismiss();
			}
		});		
		basicMenu.findViewById(R.id.ic_share).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickBasic(v);
				basicMenu.dismiss();
			}
		});		
		basicMenu.findViewById(R.id.ic_upgrade_info).setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				onClickBasic(v);
				basicMenu.dismiss();
			}
		});		
		basicMenu.findViewById(R.id.ic_help).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClickBasic(v);
				basicMenu.dismiss();
			}
		});		
		basicMenu.findViewById(R.id.system_popup_basic_background).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				basicMenu.dismiss();		
			}
		});
		if (mActivityCallback != null) {
			if (!mActivityCallback.isFinishing())
				basicMenu.show();
		}
	}

	
	
	/**
	 * With unsaved changes, item 0 saves and then opens the new-painting dialog through the
	 * NEWPAINTING follow-up, and item 1 opens it at once.
	 */
	protected void askForSaveThenNewBasicPainting() {
		if (isProjectDirty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.save_painting_message);
	        builder.setItems(getResources().getStringArray(R.array.save_painting_array), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            
	               if (item == 0)
	            	   doSavePaintingTask(MenuAction.NEWPAINTING, "", "", true);
	               else if (item == 1) {
	            	   newBasicPainting();}
            }
		});
			
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog alertDialog = builder.create();
			if (mActivityCallback != null) {
				if (!mActivityCallback.isFinishing())
					alertDialog.show();
			}
			alertDialog.setCanceledOnTouchOutside(true);
		
		}	
		else
			newBasicPainting();
	}

	/**
	 * Imports the image at data as a new painting, offering to save a changed one first; either
	 * list choice continues to the import through SavePaintingTask's IMAGETOPAINTING follow-up.
	 */
	protected void handleNewIntent(final String data) {
		if (isProjectDirty()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.save_painting_message);
	        builder.setItems(getResources().getStringArray(R.array.save_painting_array), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int item) {
	            	// Only the first item saves the current painting first
	            	doSavePaintingTask(MenuAction.IMAGETOPAINTING, "", data, item == 0);
            }
		});
			
			builder.setNegativeButton(R.string.cancel, null);
			AlertDialog alertDialog = builder.create();
			if (mActivityCallback != null) {
				if (!mActivityCallback.isFinishing())
					alertDialog.show();
			}
			alertDialog.setCanceledOnTouchOutside(true);
		
		}	
		else {
			mActivityCallback.importImageAsPainting(data);
		}
	}

	/**
	 * Asks for a name prefilled with the first free "untitled", "untitled1", "untitled2" and so
	 * on, and disables OK while the name is empty or taken. OK creates a painting at display size,
	 * capped at 1024 on the longer side, then resets name and UI through afterNewPainting.
	 */
	protected void newBasicPainting() 	{
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		alert.setTitle(R.string.new_painting);
		LayoutInflater li = LayoutInflater.from(mContext);
		LinearLayout newPaintingDetailsCheck =(LinearLayout) li.inflate(R.layout.painting_name_check, new LinearLayout(mContext),false);
		final ImageView checkUnique = (ImageView) newPaintingDetailsCheck.findViewById(R.id.checkUnique);
		
		final EditText paintingName = (EditText) newPaintingDetailsCheck.findViewById(R.id.paintingNameCheck);
		paintingName.setText(R.string.untitled);
		alert.setView(newPaintingDetailsCheck);
		alert.setNegativeButton(R.string.cancel, null);
		alert.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        // HSV 60, 5/255 and 1, which HSVToColor turns into RGB 255, 255, 250.
		        float[] initColor = {60.0f, 0.019607844f, 1.0f}; 
				  
				  String path = ArtRageUtil.saveDir;
					    File file = new File(path);
					    
					    if (!file.exists()) {
							file.mkdir();
						}
					 
					    int i = 1;
					    // Tries the typed name without a number first, then appends 1, 2 and so
					    // on until no such .ptg file exists.
					    File newFile = new File(path+paintingName.getText().toString()+".ptg");
					    while (newFile.exists()) {
					    	newFile = new File(path+paintingName.getText().toString()+i+".ptg");
					    	i++;
					    }
					   
					    String shortFileName = newFile.getName().substring(0, newFile.getName().length() - 4);
	
					 	Point size = new Point();
					 	
							size = getDisplaySize();
						// Limit the longer side of the canvas to 1024 pixels
						if (size.x > 1024 || size.y > 1024) {
							// A 1080×2160 display gives ratio 1024/2160 and a canvas of about
							// 512×1024.
							float ratio = (float) 1024 / (float) Math.max(size.x, size.y);
							size.x *= ratio;
							size.y *= ratio;
						}
						 // Color.WHITE lands in the presetIndex slot; as an int it is -1, so no
						 // canvas preset path is used.
						 createNewPainting(shortFileName, size.x, size.y, initColor, 
								 5,Color.WHITE, 0.5f, 0.0f, 0.5f, 1.0f, false); 
						 	afterNewPainting(false,shortFileName);
			}
		});
		
		checkUnique.setVisibility(View.INVISIBLE);
		final AlertDialog newPaintingDialog = alert.create();
		paintingName.setFilters(new InputFilter[] {
				MainActivity.filenameFilter
		     });
		paintingName.addTextChangedListener(new TextWatcher(){
			

			 @Override
			 public void afterTextChanged(Editable s) {
				 boolean noCanDoAtAll = (doesPaintingNameExist(paintingName.getText().toString() ));
				 noCanDoAtAll |= (paintingName.getText().length() == 0);
				 checkUnique.setVisibility(noCanDoAtAll ? View.VISIBLE : View.INVISIBLE);
		  
				 if (newPaintingDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null)
					 newPaintingDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!noCanDoAtAll);
				 
			 }
			 @Override
			 public void beforeTextChanged(CharSequence s, int start, int count,
					 int after) {
			 }
			 @Override
			 public void onTextChanged(CharSequence s, int start, int before,
					 int count) {
			 }
		});
		newPaintingDialog.setCanceledOnTouchOutside(true);

	   String path = ArtRageUtil.saveDir;
		 
	    int i = 1;
	    File newFile = new File(path+(String)mContext.getText(R.string.untitled)+".ptg");
	    while (newFile.exists()) {
	    	newFile = new File(path+(String)mContext.getText(R.string.untitled)+i+".ptg");
	    	i++;
	    }
	    paintingName.setText(newFile.getName().substring(0, newFile.getName().length() - 4));
	    if (mActivityCallback != null) {
			if (!mActivityCallback.isFinishing())
				newPaintingDialog.show();
	    	}
	    }

	private boolean doesPaintingNameExist(String inputFile) {
		return (new File(ArtRageUtil.saveDir+"/"+inputFile+".ptg")).exists();
	}

	
	private void onClickBasic(View view) {
		onClick(view);
	}

	

	/**
	 * Stops a pending delayed busy icon and hides it; the flag also covers a timer that has fired
	 * but whose posted Runnable has not run yet.
	 */
	void cancelBusyDelayed() {
		cancelBusyTimer = true;
		if (busyTimerDelayed != null) {
			busyTimerDelayed.cancel();
			ArtRageUtil.logVerbose("busy timer cancelled");
		}
		showBusy(2);
		
	}

	/**
	 * Shows the busy icon after ms milliseconds unless cancelBusyDelayed runs first; the Handler
	 * takes the work back to this thread.
	 */
	void showBusyDelayed(int ms) {
		cancelBusyTimer =false;
	    final Handler handler = new Handler();
	        busyTimerDelayed = new Timer();
	        TimerTask doAsynchronousTask = new TimerTask() {       
	            @Override
	            public void run() {
	                handler.post(new Runnable() {
	                    public void run() {    
	                            if(!cancelBusyTimer) {
	                            	ArtRageUtil.logDebug("show busy from timer");
	                            	showBusy(0);
	                            }
	                    }
	                });
	            }
	        };
	        busyTimerDelayed.schedule(doAsynchronousTask, ms);
	        
	   
	}

	
	void doUndoRedoTask(boolean undo) {
		new UndoRedoTask().execute(new Boolean[] { undo });
	}

	

	/**
	 * Centres the pop-up on its button, clamped to start no further left than minus normal_padding
	 * and to end within the display. A button at 500 with width 100 and a 732 px pop-up starts at
	 * 550 − 366 = 184. It then pins the pop-up to the top or bottom by bar position, shows it and
	 * runs the open animation.
	 */
	protected void positionPopup(View button) {
		int left = button.getLeft() + button.getWidth()/2 - getPopUpWidthForViewId(button.getId()) / 2;
		left = Math.max(-(int) getResources().getDimension(R.dimen.normal_padding), Math.min(getDisplaySize().x - getPopUpWidthForViewId(button.getId()), left)); 
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = ArtRageUtil.autoSaveEnabled ? Gravity.TOP : Gravity.BOTTOM;
		int bottomMargin = (int) ((ArtRageUtil.autoSaveEnabled ? 0 : (MainActivity.lowResScreen ? 3 : 30)) * MainActivity.displayScale);
		params.setMargins(left, (int) (MainActivity.lowResScreen ? 8 * MainActivity.displayScale : 0), 0, bottomMargin); 
		((LinearLayout) fullLayout.findViewById(R.id.popup_container_wrap)).setLayoutParams(params);
		
		if (MainActivity.lowResScreen && !ArtRageUtil.autoSaveEnabled) {
			fullLayout.findViewById(R.id.popup_top_cap).setVisibility(View.VISIBLE);
			fullLayout.findViewById(R.id.popup_body_shadow).setVisibility(View.GONE);
		} else {
			fullLayout.findViewById(R.id.popup_top_cap).setVisibility(View.GONE);
			fullLayout.findViewById(R.id.popup_body_shadow).setVisibility(View.VISIBLE);
		}
		popup_body.setVisibility(View.VISIBLE);
		popup_container_wrap.setVisibility(View.VISIBLE);
		popup_container.setVisibility(View.VISIBLE);
		
		Animation openPopUp = AnimationUtils.loadAnimation(mContext, ArtRageUtil.autoSaveEnabled ? R.anim.open_popup_anim_incl_alpha : R.anim.open_popup_anim_incl_alpha_bottom);
		if (openPopUp != null) {
			openPopUp.setAnimationListener(openPopUpListener);
			popup_container_wrap.startAnimation(openPopUp);
		}
		
		if (button.getId() == R.id.ic_layers) {
			layersManager.restoreListState(true);
		}
	}

	/**
	 * Estimates the pop-up width: a measured width once the view has been laid out, else fixed
	 * fallbacks, 200 × displayScale by default, and 44 × displayScale is always added. At
	 * displayScale 3 a layers pop-up is 714 + 132 = 846 px.
	 */
	private int getPopUpWidthForViewId(int id) {
		int width = (int) (200 * MainActivity.displayScale);
		switch (id) {
			case R.id.ic_system:
				menuPopUp.measure(ScrollView.LayoutParams.WRAP_CONTENT, ScrollView.LayoutParams.WRAP_CONTENT);
				width = menuPopUp.getWidth() > 0 ? menuPopUp.getWidth() : (int) (getResources().getDimension(R.dimen.pods_button_width) + 203 * MainActivity.displayScale); 
				break;
			case R.id.ic_settings:
				width = settingsManager.settingsPopup.getWidth() > 0 ? settingsManager.settingsPopup.getWidth() : (int) (318 * MainActivity.displayScale);
				break;
			case R.id.ic_layers:
				width = (int) (238 * MainActivity.displayScale);
				break;
			case R.id.ic_samples:
				width = (int) (getResources().getDimension(R.dimen.colour_chooser_size_incl_padding1));
		}
		return (int) (width + MainActivity.displayScale * 44);
	}

	
	

	/**
	 * Creates a PresetDialog for TOOL_PRESETS whose listener loads a chosen preset through
	 * PresetLoadTask and opens the new-preset dialog on cancel.
	 */
	private void showPresetsPopup(View button) {
		new PresetDialog(mContext, "TOOL_PRESETS").setListener(new ValueCallback() {

			@Override
			public void onCancel() {
				showNewPresetPopUp(null, true);
				
			}

			@Override
			public void onResult(Object object) {
				if (object instanceof Preset) {
					
					Preset result = (Preset) object;
					new PresetLoadTask().execute(result.getPath()); 
				}
			}
			
		});
		
		final View button1 = button;
		if (button != null)
		post(new Runnable() {
			
			@Override
			public void run() {
				button1.setClickable(true);
				button1.setEnabled(true);				

			}
		});
	}


	/**
	 * Swaps the chosen content into popup_body, first detaching it from any previous parent
	 * because a view can have only one, sets the title from the button's text, records the open id
	 * and positions it. Ids other than layers, refs, samples and settings get the system menu, and
	 * the button must be a TextView.
	 */
	void showPopUp( final View button)	{
		boolean isInitiated = initiated;
		if (!isInitiated)
			return;
		int id = button.getId();
		View content = id == R.id.ic_layers ? layersManager.layersView : id == R.id.ic_refs ? refTracePopUp
				: id == R.id.ic_samples ? colourPopUp : id == R.id.ic_settings ? settingsManager.settingsPopup : menuPopUp;
		popup_body.removeAllViews();
		if (content.getParent() != null)
			((ViewGroup) content.getParent()).removeView(content);
		popup_body.addView(content);
		popup_title.setText(((TextView) button).getText());
		currentlyOpenPopUpId = id;
		if (id == R.id.ic_refs)
			checkRefNewButton();
		positionPopup(button);
	}

	
	
	
	private void showPopUp1(View button) {	
		if (button.getId() == R.id.ic_system) {
			showBasicMenu();
		}
	}

	
	/**
	 * Disables adding references once getBackboneDataInt(3) reaches 20.
	 */
	private void checkRefNewButton() {
		if (refTracePopUp != null) {
			View newButton = refTracePopUp.findViewById(R.id.new_ref_button);
			if(newButton != null) {
				if(mActivityCallback.getBackboneDataInt(3) >= 20) {
					newButton.setEnabled(false);
	    		}
	    		else {
	    			newButton.setEnabled(true);	 
	    		}
				
			}
		}
	}

	/**
	 * Turns focusability of the top-bar buttons off and on again, clears the activity's focused
	 * view and moves focus to ic_fake.
	 */
	private void disableAllTopBarButtons() {
		findViewById(R.id.ic_settings).setFocusable(false);
		findViewById(R.id.ic_layers).setFocusable(false);
		findViewById(R.id.ic_refs).setFocusable(false);
		findViewById(R.id.ic_samples).setFocusable(false);
		findViewById(R.id.ic_system).setFocusable(false);
		
		findViewById(R.id.ic_settings).setFocusable(true);
		findViewById(R.id.ic_layers).setFocusable(true);
		findViewById(R.id.ic_refs).setFocusable(true);
		findViewById(R.id.ic_samples).setFocusable(true);
		findViewById(R.id.ic_system).setFocusable(true);
		if (mActivityCallback != null) {
			View canvas = mActivityCallback.getCurrentFocus();
			if (canvas != null)
				canvas.clearFocus();
		}
		View v = fullLayout.findViewById(R.id.ic_fake);
		if (v != null)
			v.requestFocus();

	}

	/**
	 * True when the bridge reports changes or CURRENT_PAINTING_DIRTY is set.
	 */
	public boolean isProjectDirty() {
		return (mActivityCallback.getBackboneDataFlag(5, false) ||
				ArtRageUtil.preferences.getBoolean("CURRENT_PAINTING_DIRTY", false));
	}

	
	/**
	 * Use sample draws the canvas container into a bitmap and copies a square of 60 × displayScale
	 * starting borderW inside the dragged square's corner, then reopens the dialog with it as
	 * preview.
	 */
	public void onPresetIconClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_sampling:
			showNewPresetPopUp(null, false);
			break;
		case R.id.use_sample:
			
				View view = fullLayout.findViewById(R.id.canvasImageContainer);
				Bitmap bitmap = Bitmap.createBitmap(view.getWidth(),
						view.getHeight(), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(bitmap));
				
				Point screenSize = getDisplaySize();
				ArtRageUtil.logWarning("size  : " + screenSize.x + "/" + screenSize.y);
				ArtRageUtil.logWarning("bitmap: " + bitmap.getWidth() + "/" + bitmap.getHeight());
				ArtRageUtil.logWarning("layout: " + fullLayout.findViewById(R.id.newPresetIconLayout).getWidth() + "/" + fullLayout.findViewById(R.id.newPresetIconLayout).getHeight());
				
				int sampleW = bitmap.getWidth();
				int sampleH = bitmap.getHeight();
				Bitmap sampleBitmap = Bitmap.createBitmap((int)(60 * MainActivity.displayScale), (int)(60 * MainActivity.displayScale), Bitmap.Config.ARGB_8888);

				int pickedX = (int)fullLayout.findViewById(R.id.newPresetIconLayout).getX();
				int pickedY = (int)fullLayout.findViewById(R.id.newPresetIconLayout).getY();
				
				ArtRageUtil.logWarning("get x/y: " + pickedX + "/" + pickedY);
				
				int borderW = (int) (20 * MainActivity.displayScale);
				// Clamps the corner so the sample square, borderW inside it, stays on the
				// container's bitmap. With displayScale 2 the square is 120 px and the border 40
				// px, so on a 1080-wide container pickedX is capped at 920.
				pickedX = Math.max(0, Math.min(sampleW - sampleBitmap.getWidth() - borderW, pickedX));
				pickedY = Math.max(0, Math.min(sampleH - sampleBitmap.getHeight() - borderW, pickedY));
				
				fullLayout.findViewById(R.id.newPresetIconLayout).setVisibility(View.INVISIBLE);

				if (bitmap != null) {
					for (int x = pickedX + borderW; x < pickedX + sampleBitmap.getWidth() + borderW; x++) {
						for (int y = pickedY + borderW; y < pickedY + sampleBitmap
								.getWidth() + borderW; y++) {
							sampleBitmap.setPixel(x - pickedX - borderW,
									y - pickedY - borderW, bitmap.getPixel(x, y));	
						}
					}
				}
				showNewPresetPopUp(sampleBitmap, false);
		default:
			break;
		}
	}

	/**
	 * Clears the brush's stored and in-memory selected preset and refreshes the preview and list.
	 */
	public void removeActivePreset() {
		SharedPreferences pref =  ArtRageUtil.preferences;
		SharedPreferences.Editor pe = pref.edit();
		pe.putString("PRESET_PREF_" + ArtRageUtil.defaultBrushType, "");
		pe.commit();
		PresetManager.presetNames.put(ArtRageUtil.defaultBrushType, "");
		ArtRageUtil.logVerbose("set selected preset2: --(" + ArtRageUtil.defaultBrushType + ")");

		settingsManager.updatePresetPreview();
		if (presetAdapter != null) {
			presetAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Records the path as the brush's selected preset before asking the bridge, so it stays
	 * recorded even if activation fails; PRESET_PREF_ plus the brush is written only on success.
	 */
	boolean activateThisPreset(String path) {
		PresetManager.presetNames.put(ArtRageUtil.defaultBrushType, path);
		ArtRageUtil.logVerbose("set selected preset3: " + path + "(" + ArtRageUtil.defaultBrushType + ")");

		if (!mActivityCallback.activatePreset(path)) {
			ArtRageUtil.logWarning("activateThisPreset failed: (" + path + ")");
			return false;
		}
		settingsManager.updatePresetPreview();
		SharedPreferences pref = ArtRageUtil.preferences;
		SharedPreferences.Editor pe = pref.edit();
		pe.putString("PRESET_PREF_" + ArtRageUtil.defaultBrushType, path);
		pe.commit();
		return true;
	}

	
	/**
	 * Sends the colour as RGB bytes together with the preset path for presetIndex.
	 */
	public void changeCanvasSettings(float[] hsv, int action, int presetIndex, float width, float length, float opacity, float tool) {
		int hsvColor = Color.HSVToColor(hsv);
		int r = Color.red(hsvColor);
		int g = Color.green(hsvColor);
		int b = Color.blue(hsvColor);
		
		String path = getPresetPathFromIndex(presetIndex) ; 
		mActivityCallback.setCanvasValues(r, g, b, length, width, opacity, tool, action, path);
	}

	/**
	 * Lists the bundled canvases in Resources_NDK/Canvases/Installed and returns the path of entry
	 * index without its four-character extension; "Linen.png" becomes
	 * "Resources_NDK/Canvases/Installed/Linen". A negative or too large index, or an asset error,
	 * gives an empty string.
	 */
	private String getPresetPathFromIndex(int index) {
		if (index >= 0) {
			String[] nameList;
			try {
				nameList = getResources().getAssets().list("Resources_NDK" + File.separator + "Canvases" + File.separator + "Installed");
				if (index < nameList.length) {
					// strip the four-character file extension
					String path = "Resources_NDK/Canvases/Installed/" + nameList[index].substring(0, nameList[index].length() - 4);
					return path;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Clears the display bitmap, then asks the bridge for a new painting with the colour from hsv,
	 * or RGB 255, 255, 250 when hsv is null, and the canvas preset path. On success it records the
	 * size for reassignBitmap, clears references and marks the painting clean; otherwise it shows
	 * could_not_create_new. Without mBitmap or context nothing happens and false is returned.
	 */
	public boolean createNewPainting(String path, int width, int height,  float[] hsv, int action, int presetIndex,  
			float size2, float size1, float opacityNextStroke, float gamma, boolean overwrite) {
		
		int color = 0x00FFFFFA;
		if (hsv != null)
			color = Color.HSVToColor(hsv);
		
		String prePath = getPresetPathFromIndex(presetIndex);
		
		boolean gotStarted = false;
		
		if (mBitmap != null && mContext != null) {
			mBitmap.eraseColor(mContext.getResources().getColor(R.color.canvas_background));
			
			gotStarted = mActivityCallback.createNewPainting(width, height, Color.red(color), Color.green(color),Color.blue(color), action, prePath, size2, size1, opacityNextStroke, gamma, overwrite, path);
			
			if (gotStarted) {
				mActivityCallback.setBackboneDataBool(2, false);
				loadRefImagesFromProject();
				
				afterCloseGallery();
				currentPaintingWidth = width;
				currentPaintingHeight = height;
				reassignBitmap();
			} else {
				String reason = "\n     " + mContext.getText(R.string.could_not_create_new) + "     \n";
				if (mActivityCallback != null)
					mActivityCallback.showToast(reason);
				
			}
		}
		
		return gotStarted;
	}

	/**
	 * FIRST_TIME_SAVE_DONE takes the value of OVERWRITE_THIS_TIME, which is then reset, so the
	 * first save may skip the clash dialog only when that flag was set.
	 */
	public void afterNewPainting(boolean askedForThumb, String path) {
		resetPainting();
		
		setCurrentPaintingName(path);
		
		refsCanvas.clearRefs();
		refsCanvas = new RefsCanvasView(mContext, this);
		refsCanvasContainer.removeAllViews();
		refsCanvasContainer.addView(refsCanvas);

		updateUIElements();
		fadeRefs(false);
		boolean overwriting = false;
		
		if (ArtRageUtil.preferences != null)
			overwriting = ArtRageUtil.preferences.getBoolean("OVERWRITE_THIS_TIME", false);

		SharedPreferences pref = ArtRageUtil.preferences;
		SharedPreferences.Editor pe = pref.edit();
		pe.putBoolean("FIRST_TIME_SAVE_DONE", overwriting);
		pe.putBoolean("OVERWRITE_THIS_TIME", false);
		pe.commit();
	}

	/**
	 * Clears the name, queues a canvas refit, refreshes undo and redo, and rebuilds the references
	 * pop-up.
	 */
	private void resetPainting() {
		setCurrentPaintingName("");
		resetCanvasSizeAndPos(null);
		checkUndoRedo();
		createReferencesPopUp();
	}

	/**
	 * On the UI thread, rebuilds canvasMatrix as the fitted scale followed by the centring offset
	 * from calculateDefaultScaleForCanvasSize. Because the scale comes first, the offsets are in
	 * screen pixels.
	 */
	void resetCanvasSizeAndPos(final Point size) {
		post(new Runnable() {
			@Override
			public void run() {
				currentXOffset = 0;
				currentYOffset = 0;
				calculateDefaultScaleForCanvasSize(size);
				currentScale = ArtRageUtil.brushScale;
				canvasMatrix = new Matrix();
				canvasMatrix.postScale(currentScale , currentScale);
				canvasMatrix.postTranslate(currentXOffset , currentYOffset);
				canvasImage.setScaleType(ImageView.ScaleType.MATRIX);
				applyImageMatrixAndShadow();
				canvasImage.postInvalidate();
			}
		});
	}

	
	/**
	 * Fits the painting inside the screen, or the locked size, and centres it. The painting's turn
	 * is the bridge's value 7 times 360 plus ArtRageUtil.state; widthL2 and heightL2 are swapped
	 * unless that is a quarter turn. A 1024×768 painting on 1080×1920 at angle 0 gets scale
	 * 1080/1024 ≈ 1.055 and a y offset of (1920 − 810)/2 = 555.
	 */
	void calculateDefaultScaleForCanvasSize(Point screenSize) {
		Point displaySize = getDisplaySize();
		if (screenSize == null) {
			screenSize = displaySize;
		}
		int defaultWidth = screenSize.x;
		int defaultHeight = screenSize.y;

		int lockWidth = ArtRageUtil.preferences.getInt("LOCK_WIDTH", -1);
		int lockHeight = ArtRageUtil.preferences.getInt("LOCK_HEIGHT", -1);
		
		if (lockRotation && lockWidth > 0 && lockHeight > 0) {
			defaultWidth = lockWidth;
			defaultHeight = lockHeight;
		}

		long[] size = mActivityCallback.getCurrentCanvasSize();
		int widthL2 = (int) size[0];
		int heightL2  = (int) size[1];
		float rotAngle = mActivityCallback.getBackboneDataFloat(7);
		
		// Only one wrap is applied: 0.75 × 360 + 270 = 540 becomes 180.
		rotAngle = rotAngle * 360.0f + ArtRageUtil.state;
		 
		if (rotAngle > 360) {
			rotAngle -= 360;
		}
		 if (rotAngle < -360) {
			 rotAngle += 360;
		 }
		 
		// swap the layer dimensions unless the canvas is turned by a quarter
		if (rotAngle != 90 && rotAngle != 270 && rotAngle != -90 && rotAngle != -270 ) {
			widthL2 = (int) size[1];
			heightL2  = (int) size[0];
		}
		
		float defaultDisplayAspect = (float)defaultWidth / (float)defaultHeight;
		float defaultImageAspect = ((float)heightL2) / ((float)widthL2);
		float newScale = 1;
		if (defaultDisplayAspect > defaultImageAspect) {
			newScale = (float)defaultHeight / (float)widthL2;
		} else {
			newScale = (float)defaultWidth / (float)heightL2;
		}
		 
		if (ArtRageUtil.state == 90 || ArtRageUtil.state == 270|| ArtRageUtil.state == -90 || ArtRageUtil.state == -270 ) {
			currentYOffset = (int) ((defaultWidth - (((float)heightL2)*newScale)) / 2.0f);
			currentXOffset = (int) ((defaultHeight - (((float)widthL2 )*newScale)) / 2.0f);

		} else {
			currentXOffset = (int) ((defaultWidth - (((float)heightL2)*newScale)) / 2.0f);
			currentYOffset = (int) ((defaultHeight - (((float)widthL2) *newScale)) / 2.0f);
		}
		 
		ArtRageUtil.brushScale = newScale;
	}

	

	/**
	 * Adds half of x and subtracts half of y; integer division truncates, so 5 moves 2.
	 */
	void updateCanvasOffset(int x, int y) {
		currentXOffset += x / 2;
		currentYOffset += -y / 2;
	}

	/**
	 * A blank or whitespace-only name is replaced with a fresh untitled one.
	 */
	void ensurePaintingHasName() {
		
		if (ArtRageUtil.currentName.trim().equalsIgnoreCase("")) {
			ArtRageUtil.currentName = ArtRageUtil.createUntitledName(mContext);
			
			if (mActivityCallback != null)
				mActivityCallback.setCurrentPaintingName(ArtRageUtil.currentName);
		}
		
	}

	void forceNewUniquePaintingName() {
		ArtRageUtil.currentName = ArtRageUtil.createUntitledName(mContext);
		if (mActivityCallback != null)
			mActivityCallback.setCurrentPaintingName(ArtRageUtil.currentName);
	}

	/**
	 * Starts the 400 ms decision window for a new touch: resets the travel, cancels both timers
	 * and schedules a fresh one. When it fires with the touch still held, sampling allowed, the
	 * tool not 4909, the touch not yet a stroke and the travel under the sampling threshold, the
	 * touch becomes a colour sample.
	 */
	private void startWaitingForGesture() {
		deltaFromStart = 0;
		waitingForGesture = true;
		startWaitForGestureTimer.cancel();
		startWaitForToolChangeTimer.cancel();
		startWaitForGestureTimer = new Timer();

		TimerTask t = new TimerTask() {
			@Override
			public void run() {
				// The check runs on the UI thread, where touch events also fill the held buffer.
				post(new Runnable() {
				@Override
				public void run() {
				if (waitingForGesture && samplingPossible
						&& ArtRageUtil.defaultBrushType != 4909) {
					if (currentAction < SINGLE_MOVE && ArtRageUtil.dirty && deltaFromStart < MAX_DELTA_FOR_COLOUR_SAMPLING) {
							ArtRageUtil.logVerbose("sampleStroke ----------------------------------------------------------------------");
							sampleStroke();
					}
				}
				// The pending flag clears whether or not a sample was taken.
				waitingForGesture = false;
				}
				});
			}
		};
		startWaitForGestureTimer.schedule(t, MS_BEFORE_STROKE_START);
	}

	/**
	 * Starts sampling at the last held point, or at (-1, -1) when nothing is held, switches to the
	 * temporary sampler state, and releases the held events to inputBuffer.
	 */
	private void sampleStroke() {
		float x = -1, y = -1;
		if (tmpInputBuffer != null && tmpInputBuffer.size() >= 1) {
			float[] lastInput = tmpInputBuffer.get(tmpInputBuffer.size() - 1);
			x = lastInput[1];
			y = lastInput[2];
		}

		if (lastDownEvent != null) {
			mActivityCallback.sampleThisStroke(x, y);
			isTmpSampling = true;
			currentAction = SINGLE_MOVE;
			samplingPossible = true;
		}

		if (tmpInputBuffer != null && tmpInputBuffer.size() >= 1 && tmpInputBuffer.get(tmpInputBuffer.size() - 1)[0] == 0) {
			float[] tmp = tmpInputBuffer.get(tmpInputBuffer.size() - 1);
			tmp[0] = 2;
			tmpInputBuffer.add(tmp);
		}

		moveTempEventsToBuffer();
	}

	/**
	 * Moves held events to inputBuffer in order and empties the hold; the counter counts moved
	 * events.
	 */
	private void moveTempEventsToBuffer() {
		if (tmpInputBuffer != null) {
			for (float[] in : tmpInputBuffer) {
				inputBuffer.add(in);
				moveCount++;
			}
			tmpInputBuffer.clear();
		}
	}

	/**
	 * Holds events back and stops the gesture timer until onSamplingToolChanged releases them.
	 */
	private void startWaitingForToolChange() {
		waitingForGesture = true;
		startWaitForGestureTimer.cancel();
	}

	/**
	 * Only acts while waitingForToolChange is set: it stops both timers and lets onHeartBeat send
	 * the held events.
	 */
	public void onSamplingToolChanged() {
		if (waitingForToolChange) {
			startWaitForToolChangeTimer.cancel();
			startWaitForGestureTimer.cancel();
			waitingForGesture = false;
			waitingForToolChange = false;
		}
	}

    //endregion

    //region	<------------------------------	TOUCH EVENTS	-------------------------------------->

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
            ArtRageUtil.logWarning("Movement occurred outside bounds of current screen element");
        }
        // Touches are ignored until init5 sets initiated and while a tool preview renders.
        if (initiated && currentAction != UPDATE_TOOL_PREVIEW) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { // hide colour preview
                if (colourSamplePreview != null) {
                    hideColourPreview();
                }
            }
            // Keeps parents such as scroll views from taking over the touch stream mid-stroke.
            if (MainView.this.getParent() != null) {
                MainView.this.getParent().requestDisallowInterceptTouchEvent(true);
            }
            switch (v.getId()) {
                //endregion

                //region	<--------------------------- TOOL SIZE MANAGE	------------------------------------>
                case R.id.tool_size_display_layout:
                    // Dragging the size display changes the size by one for each 5 px of
                    // horizontal travel, clamped to 1 to 100: a 50 px drag right from 30 gives 40.
                    // The first 5 × displayScale px only arm the drag; the bridge receives the
                    // size on release, or live while the settings pop-up is open.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            isToolSizeTouchEvent = false;
                            tmpToolSize = mActivityCallback.getBackboneDataFloat(2L) * 100;
                            startPopUpX = event.getX();
                            startToolSizeX = startPopUpX;
                            toolSizeDelta = 0;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            if (isToolSizeTouchEvent) {
                                setToolSize((int) tmpToolSize, true, true);
                                changeToolSize(tmpToolSize / 100f);
                                if (this.currentlyOpenPopUpId == R.id.ic_settings) {
                                    updateToolPreviewImage(true);
                                }
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            tmpToolSize += (event.getX() - startPopUpX) / 5.0f;
                            tmpToolSize = Math.min(100, Math.max(1, tmpToolSize));
                            if (isToolSizeTouchEvent) {
                                setToolSize((int) tmpToolSize, true, true);
                                if (this.currentlyOpenPopUpId == R.id.ic_settings) {
                                    changeToolSize(tmpToolSize / 100f);
                                    updateToolPreviewImage(false);
                                }
                            }
                            toolSizeDelta = Math.max(toolSizeDelta, Math.abs(event.getX() - startToolSizeX));
                            startPopUpX = event.getX();
                            if (toolSizeDelta > 5 * MainActivity.displayScale) {
                                isToolSizeTouchEvent = true;
                            }
                            break;
                    }
                    break;

                //endregion

                //region	<--------------------------- MOVE PRESET GESTURES ICON	------------------------------------>
                case R.id.newPresetIconLayout:// move tmp icon here
                    // Keeps the square inside the container, centred on the finger horizontally
                    // with its bottom at the finger; for a stylus it sits 20 × displayScale lower.
                    if (newPresetIconLayoutWidth <= 0 || newPresetIconLayoutHeight <= 0) {
                        newPresetIconLayoutWidth = fullLayout.findViewById(R.id.newPresetIconLayout).getWidth();
                        newPresetIconLayoutHeight = fullLayout.findViewById(R.id.newPresetIconLayout).getHeight();
                    }
                    Point size = new Point(fullLayout.findViewById(R.id.canvasImageContainer).getWidth(), fullLayout.findViewById(R.id.canvasImageContainer).getHeight());
                    int screenWidthTmp = size.x;
                    int screenHeightTmp = size.y;

                    int[] _canvasContainerPosition = new int[2]; // top left
                    fullLayout.findViewById(R.id.canvasImageContainer).getLocationOnScreen(_canvasContainerPosition);

                    v.setX(Math.max(0, Math.min(screenWidthTmp - newPresetIconLayoutWidth, (event.getRawX() - _canvasContainerPosition[0] - newPresetIconLayoutWidth / 2))));
                    v.setY(Math.max(0, Math.min(screenHeightTmp - newPresetIconLayoutHeight, (event.getRawY() - _canvasContainerPosition[1] - newPresetIconLayoutHeight + (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS ? 20 * MainActivity.displayScale : 0)))));
                    break;
                //endregion

                //region	<------------------------------	TOUCH MANAGE	-------------------------------------->
                case R.id.canvasImageContainer:
                    lastMotionEvent = event;

                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        tmpPointer1Start = new MotionEvent.PointerCoords();
                        event.getPointerCoords(0, tmpPointer1Start);
                    }
                    if (popupLocked || currentlyOpenPopUpId == 0) { // no open popup (or it is locked) - handle the canvas

                        //region	<----------------------------NORMAL TOUCH MANAGE	------------------------------------>
                        if (!dontProcessTouches) { // manage screen touches
                            switch (event.getActionMasked()) {
                                // A second finger starts a gesture only while the first touch is
                                // undecided; once the stroke has started reaching the bridge, held
                                // events are dropped instead.
                                case MotionEvent.ACTION_POINTER_DOWN: // gestures
                                    if (dontProcessGestures) {
                                        tmpInputBuffer.clear();
                                        currentAction = IDLE;
                                        break;
                                    }
                                    samplingPossible = false;

                                    if (waitingForGesture) {
                                        fullLayout.findViewById(R.id.zoomTextLayout).setAnimation(null);
                                        fullLayout.findViewById(R.id.zoomTextLayout).clearAnimation();
                                        fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(GONE);
                                        if (event.getPointerCount() == 2) {
                                            // Restarts the decision window so the two-finger
                                            // gesture gets its own 400 ms.
                                            startWaitingForGesture(); // start canvas move/zoom mode
                                            currentAction = DOUBLE_DOWN;

                                            actionPointer1Start = new MotionEvent.PointerCoords();
                                            event.getPointerCoords(0, actionPointer1Start);
                                            actionPointer2Start = new MotionEvent.PointerCoords();
                                            event.getPointerCoords(1, actionPointer2Start);

                                            int _dX1 = (int) (actionPointer1Start.x - actionPointer2Start.x);
                                            int _dY1 = (int) (actionPointer1Start.y - actionPointer2Start.y);
                                            zoomDeltaStart = (int) Math.sqrt((_dX1 * _dX1) + (_dY1 * _dY1));
                                            zoomPointStartX = (actionPointer1Start.x + actionPointer2Start.x) / 2.0f;
                                            zoomPointStartY = (actionPointer1Start.y + actionPointer2Start.y) / 2.0f;
                                            zoomAngleStart = getAngle(actionPointer1Start.x, actionPointer1Start.y, actionPointer2Start.x, actionPointer2Start.y);
                                            ArtRageUtil.logWarning("zoomAngleStart: " + zoomAngleStart);
                                            // Drops queued events of the first finger so nothing
                                            // of it is drawn.
                                            inputBuffer.clear();

                                        } else if (event.getPointerCount() == 3) { // three-finger gesture
                                            currentAction = TRIPPLE_DOWN;
                                            actionPointer1Start = new MotionEvent.PointerCoords();
                                            event.getPointerCoords(0, actionPointer1Start);
                                            inputBuffer.clear();
                                        }
                                    }
                                    break;

                                case MotionEvent.ACTION_POINTER_UP: // lifted a finger in a gesture
                                    break;

                                case MotionEvent.ACTION_DOWN: // drawing
                                    getParent().requestDisallowInterceptTouchEvent(true);

                                    // The eraser end of a stylus skips the decision window and
                                    // draws with tool 4906 at once.
                                    if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
                                        mActivityCallback.toolChanged(4906);
                                        currentAction = SINGLE_MOVE;
                                        addEvent(event, false);
                                        waitingForGesture = false;
                                        isTmpErasing = true;


                                        Toast.makeText(mContext, "ERASER", Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                    moveCount = 0;
                                    isTmpSampling = false;
                                    deltaFromStart = 0;
                                    samplingPossible = true;
                                    // Sampling needs the active layer to be full.
                                    if (!layersManager.isActiveLayerFull()) {
                                        samplingPossible = false;
                                    }

                                    startWaitingForGesture();

                                    if (ArtRageUtil.pendingSave && event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) { // won't allow using fingers for drawing
                                        penModeCount++;
                                        // Every fifth refused finger touch offers to turn pen mode
                                        // off; an ended gesture takes back the count its first
                                        // finger added.
                                        if (penModeCount == 5) {
                                            showStylusOnlyWarning();
                                            penModeCount = 0;
                                        }

                                        return true;
                                    }
                                    if (ArtRageUtil.pendingSave && event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                                        penModeCount = 0;
                                    }
                                    // Held events from an earlier touch are dropped before the new
                                    // down is held.
                                    tmpInputBuffer.clear();
                                    addEvent(event, true);

                                    lastDownEvent = new float[]{
                                            event.getActionMasked(),
                                            event.getX(),
                                            event.getY(),
                                            getPressure(event),
                                            getTilt(event),
                                            getOrientation(event),
                                            event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS ? 0 : 1
                                    };
                                    // Reset at each down so the first move of a stroke is kept.
                                    useThisEvent = true;

                                    eventCount = 0;
                                    currentAction = SINGLE_DOWN;
                                    firstDownTime = new Date().getTime();
                                    actionPointer1Start = new MotionEvent.PointerCoords();
                                    event.getPointerCoords(0, actionPointer1Start);
                                    break;

                                case MotionEvent.ACTION_MOVE: // DRAWING MANAGE
                                    switch (currentAction) {
                                        case SINGLE_DOWN:
                                            if (ArtRageUtil.pendingSave && event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
                                                return true;
                                            }
                                            addEvent(event, true);
                                            int _dX3 = 0;
                                            int _dY3 = 0;
                                            if (tmpInputBuffer.size() > 0) {
                                                _dX3 = (int) (event.getX() - tmpInputBuffer.get(0)[1]);
                                                _dY3 = (int) (event.getY() - tmpInputBuffer.get(0)[2]);
                                            }
                                            // Travel is measured from the held down event to the
                                            // current point.
                                            deltaFromStart = (int) Math.sqrt((_dX3 * _dX3) + (_dY3 * _dY3));
                                            if (deltaFromStart > MAX_DELTA_FOR_COLOUR_SAMPLING) { // moved too far to sample a colour
                                                samplingPossible = false;
                                            }
                                            if (deltaFromStart > MAX_DELTA_FOR_COLOUR_SAMPLING || !waitingForGesture) { // start drawing
                                                moveTempEventsToBuffer();
                                                currentAction = SINGLE_MOVE;
                                                waitingForGesture = false;
                                                samplingPossible = false;
                                                // Starting a stroke closes an unlocked pop-up.
                                                closePopUp(false, false);
                                            }
                                            break;

                                        case SINGLE_MOVE:
                                            if (ArtRageUtil.pendingSave && event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
                                                return true;
                                            }
                                            hideUIElementsAtThisPoints(event.getX(), event.getY());
                                            if (event.getHistorySize() > ((ArtRageUtil.defaultBrushType != 4916 && ArtRageUtil.defaultBrushType != 4918) ? 3 : 5)) { // many historical events: add them all
                                                addHistoricalEvents(event);
                                            } else { // add only every n-th event
                                                if (ArtRageUtil.defaultBrushType == 4916 || ArtRageUtil.defaultBrushType == 4918) {
                                                    eventCount++;
                                                    if (eventCount >= 4) { // skip enough events for better performance
                                                        addEvent(event, false);
                                                        eventCount = 0;
                                                    }
                                                } else { // other tools: every second event
                                                    if (useThisEvent) {
                                                        addEvent(event, false);
                                                        moveCount++;
                                                    }
                                                }
                                            }
                                            // Flips on every move, so for tools other than 4916
                                            // and 4918 every second live move is kept.
                                            useThisEvent = !useThisEvent;
                                            break;

                                        case DOUBLE_DOWN: // two fingers down, waiting to recognise zoom & pan
                                            if (event.getPointerCount() == 2) {
                                                MotionEvent.PointerCoords actionPointer1 = new MotionEvent.PointerCoords();
                                                event.getPointerCoords(0, actionPointer1);

                                                int _dX1 = (int) (actionPointer1.x - actionPointer1Start.x);
                                                int _dY1 = (int) (actionPointer1.y - actionPointer1Start.y);
                                                int _range1 = (int) Math.sqrt((_dX1 * _dX1) + (_dY1 * _dY1));

                                                MotionEvent.PointerCoords actionPointer2 = new MotionEvent.PointerCoords();
                                                event.getPointerCoords(1, actionPointer2);

                                                int _dX2 = (int) (actionPointer2.x - actionPointer2Start.x);
                                                int _dY2 = (int) (actionPointer2.y - actionPointer2Start.y);
                                                int _range2 = (int) Math.sqrt((_dX2 * _dX2) + (_dY2 * _dY2));
                                                // Either pointer moving more than the gesture
                                                // threshold, or the window running out, starts zoom
                                                // and pan.
                                                if (_range1 > MAX_DELTA_FOR_GESTURE_RECOGNITION || _range2 > MAX_DELTA_FOR_GESTURE_RECOGNITION || !waitingForGesture) {
                                                    currentAction = DOUBLE_MOVE;
                                                    waitingForGesture = false;
                                                }
                                            }
                                            break;

                                        case DOUBLE_MOVE: // zoom & pan mode
                                            if (event.getPointerCount() == 2) {
                                                MotionEvent.PointerCoords actionPointer1_ = new MotionEvent.PointerCoords();
                                                event.getPointerCoords(0, actionPointer1_);
                                                MotionEvent.PointerCoords actionPointer2_ = new MotionEvent.PointerCoords();
                                                event.getPointerCoords(1, actionPointer2_);
                                                int _dX1_ = (int) (actionPointer1_.x - actionPointer2_.x);
                                                int _dY1_ = (int) (actionPointer1_.y - actionPointer2_.y);
                                                int dxSquared = _dX1_ * _dX1_;
                                                int dySquared = _dY1_ * _dY1_;

                                                float fingerSpacing = (float) Math.sqrt(dxSquared + dySquared);
                                                // Each move applies only the change since the
                                                // previous one: the ratio of finger spacing, the
                                                // shift of the midpoint and the angle difference.
                                                // Fingers going from 200 to 220 px apart give a step
                                                // scale of 1.1. Rotation is passed only when
                                                // CANVAS_ROTATION is on.
                                                float scaleDelta = fingerSpacing / zoomDeltaStart;
                                                zoomDeltaStart = fingerSpacing;

                                                int _avg_x = (int) ((actionPointer1_.x + actionPointer2_.x) / 2.0f);
                                                int _avg_y = (int) ((actionPointer1_.y + actionPointer2_.y) / 2.0f);
                                                offX = _avg_x - zoomPointStartX;
                                                offY = _avg_y - zoomPointStartY;
                                                zoomPointStartX = _avg_x;
                                                zoomPointStartY = _avg_y;

                                                float angle = getAngle(actionPointer1_.x, actionPointer1_.y, actionPointer2_.x, actionPointer2_.y);
                                                float angleDelta = (zoomAngleStart - angle);
                                                zoomAngleStart = angle;

                                                boolean isRotationEnabled = ArtRageUtil.preferences.getBoolean("CANVAS_ROTATION", false);
                                                setCanvasZoomAndPos(offX, offY, _avg_x, _avg_y, scaleDelta, isRotationEnabled ? -angleDelta : 0);
                                            }
                                            break;

                                        case TRIPPLE_DOWN: // detect action
                                            MotionEvent.PointerCoords actionPointer_ = new MotionEvent.PointerCoords();
                                            event.getPointerCoords(0, actionPointer_);
                                            int _dX1_1 = (int) (actionPointer_.x - actionPointer1Start.x);
                                            int _dY1_1 = (int) (actionPointer_.y - actionPointer1Start.y);
                                            // The first pointer's main direction decides:
                                            // horizontal past the threshold means undo or redo,
                                            // vertical means tool size, which tools 4921 and 4909
                                            // do not offer.
                                            if (Math.abs(_dX1_1) > MAX_DELTA_FOR_GESTURE_RECOGNITION && Math.abs(_dX1_1) > Math.abs(_dY1_1)) { // undo/redo
                                                lastDelta = 0;
                                                currentAction = TRIPPLE_MOVE_X;
                                            } else if (Math.abs(_dY1_1) > MAX_DELTA_FOR_GESTURE_RECOGNITION && Math.abs(_dY1_1) > Math.abs(_dX1_1)) {
                                                if (ArtRageUtil.defaultBrushType != 4921 && ArtRageUtil.defaultBrushType != 4909) {
                                                    currentAction = TRIPPLE_MOVE_Y; // tool size action
                                                    tmpToolSize = mActivityCallback.getBackboneDataFloat(2L) * 100;
                                                }
                                            }
                                            tmpScreenHeight = getDisplaySize().x;
                                            break;

                                        case TRIPPLE_MOVE_X: // undo/redo
                                            if (event.getPointerCount() >= 3) {
                                                pointerCoords1 = new MotionEvent.PointerCoords();
                                                event.getPointerCoords(0, pointerCoords1);
                                                lastDelta = pointerCoords1.x - actionPointer1Start.x;
                                            }
                                            break;

                                        case TRIPPLE_MOVE_Y: // tool size
                                            if (event.getPointerCount() >= 3) {
                                                final int BRUSH_SIZE_MAX_CHANGE = 100;
                                                pointerCoords1 = new MotionEvent.PointerCoords();
                                                event.getPointerCoords(0, pointerCoords1);

                                                // Dragging up enlarges the tool. With
                                                // tmpScreenHeight 1080, 54 px upward adds 54 × 100 /
                                                // 540 = 10; the start point then moves so each step
                                                // counts only new travel.
                                                float change = ((pointerCoords1.y - actionPointer1Start.y) * BRUSH_SIZE_MAX_CHANGE) / (tmpScreenHeight / 2);
                                                tmpToolSize = Math.max(1, Math.min(100, tmpToolSize - change));

                                                actionPointer1Start = pointerCoords1;

                                                fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(VISIBLE);
                                                ((TextView) fullLayout.findViewById(R.id.zoomText)).setText(mContext.getResources().getString(R.string.size) + ":\n" + ((int) tmpToolSize) + " %");
                                            }
                                            break;
                                    }
                                    break;

                                case MotionEvent.ACTION_CANCEL:
                                case MotionEvent.ACTION_UP:
                                    startWaitForGestureTimer.cancel(); // if too fast - remove the waiting
                                    waitingForGesture = false; // stop waiting
                                    // Only the release of the last finger ends the action; lifting
                                    // one of several fingers changes nothing here.
                                    if (event.getPointerCount() == 1) { // really last pointer
                                        switch (currentAction) {
                                            case SINGLE_DOWN: // stroke not started yet
                                                // A touch released while still undecided falls
                                                // through and is drawn as a dab: held events are
                                                // flushed and the up event is queued.
                                                moveTempEventsToBuffer();
                                            case SINGLE_MOVE: // drawing
                                                moveTempEventsToBuffer();
                                                if (ArtRageUtil.pendingSave && event.getToolType(0) != MotionEvent.TOOL_TYPE_STYLUS) {
                                                    return true;
                                                }
                                                addEvent(event, false);
                                                if (showBusyForTool(ArtRageUtil.defaultBrushType)) {
                                                    showBusy(0);
                                                }
                                                break;
                                            case DOUBLE_DOWN: // reset canvas position and zoom
                                                // Reached when a two-finger touch ends before any
                                                // move reached zoom and pan.
                                                resetCanvasSizeAndPos(null);
                                                zoomString = getResources().getString(R.string.zoom);
                                                fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(View.VISIBLE);
                                                ((TextView) fullLayout.findViewById(R.id.zoomText)).setText(zoomString + '\n' + (((int) (ArtRageUtil.brushScale * 100))) + " " + "%");
                                                fadeOutInfoToast();
                                                if (ArtRageUtil.pendingSave) {
                                                    penModeCount--;
                                                }
                                                break;
                                            case DOUBLE_MOVE: // zoom & pan ended
                                                fadeOutInfoToast();
                                                if (ArtRageUtil.pendingSave) {
                                                    penModeCount--;
                                                }
                                                break;
                                            case TRIPPLE_DOWN: // toggle UI
                                                toggleUI(false, false);
                                                if (ArtRageUtil.pendingSave) {
                                                    penModeCount--;
                                                }
                                                break;
                                            case TRIPPLE_MOVE_X: // undo/redo
                                                // Left undoes and right redoes, with the same values
                                                // UndoRedoTask sends.
                                                if (lastDelta < -DELTA_FOR_UNDO_REDO_RECOGNITION) {
                                                    mActivityCallback.setBackboneDataFloat(3001000088L, 0.0f);
                                                    checkUndoRedo();
                                                } else if (lastDelta > DELTA_FOR_UNDO_REDO_RECOGNITION) {
                                                    mActivityCallback.setBackboneDataFloat(3001000089L, 0.0f);
                                                    checkUndoRedo();
                                                }
                                                if (ArtRageUtil.pendingSave) {
                                                    penModeCount--;
                                                }
                                                break;
                                            case TRIPPLE_MOVE_Y: // apply tool size
                                                changeToolSize(tmpToolSize / 100f);
                                                fadeOutInfoToast();
                                                setToolSize((int) tmpToolSize, true, true);
                                                if (ArtRageUtil.pendingSave) {
                                                    penModeCount--;
                                                }
                                                break;
                                            default:
                                                ArtRageUtil.logDebug("UP EVENT DEFAULT " + currentAction + " [" + event.getActionMasked() + "]");
                                                // A finger refused in pen-only mode leaves no dab.
                                                if (!ArtRageUtil.pendingSave || event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS) {
                                                    addEvent(event, false);
                                                }
                                                currentAction = IDLE;
                                                break;
                                        }
                                        // A stroke keeps its state until finishStroke sets IDLE
                                        // after the bridge has the end event.
                                        if (currentAction != SINGLE_DOWN && currentAction != SINGLE_MOVE) {
                                            currentAction = IDLE; // action ended, reset to see next one
                                        }
                                    }
                                    if (currentAction > SINGLE_MOVE) { // gesture ended
                                        isTmpSampling = false;
                                        isTmpErasing = false;
                                    }
                                    break;
                            }
                        }
                        break;
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) { // close the open popup on release
                        closePopUp(false, false);
                    }
            }

            // Returning false for the size display lets its click handler run too, which opens the
            // size dialog on a tap.
            if (v.getId() != R.id.tool_size_display_layout) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Angle of the line from point 2 to point 1 in degrees, 0 to 360, going clockwise on screen
     * because y grows downward. Point 1 at (10, 10) from (0, 0) gives 45, and at (10, −10) gives
     * 315.
     */
    public float getAngle(float x1, float y1, float x2, float y2) {
        double rad = Math.atan2(-(y1 - y2), x1 - x2); // negative y
        if (rad < 0) {
            rad = Math.abs(rad);
        } else {
            rad = 2 * Math.PI - rad;
        }
        return (float) Math.toDegrees(rad);
    }

    /**
     * Clamps to 0 to 1 before the bridge sees it.
     */
    void changeToolSize(float value) {
        value = Math.max(0, Math.min(value, 1));
        mActivityCallback.setToolProperty(3000000100L, value);
    }

    // drawing

    void stopStroke() {
        // Only acts while drawing with events still queued; the pending moves are dropped and the
        // busy icon appears for tool 4921.
        if (currentAction != SINGLE_MOVE || inputBuffer.size() < 1) {
            return;
        }
        float[] strokeLast = inputBuffer.get(inputBuffer.size() - 1);
        inputBuffer.clear();
        // close the stroke with an up event at the last point
        inputBuffer.add(new float[]{1, strokeLast[1], strokeLast[2], strokeLast[3], strokeLast[4], strokeLast[5], strokeLast[6]});
        if (showBusyForTool(ArtRageUtil.defaultBrushType)) {
            showBusy(0);
        }
        currentAction = IDLE;
    }
	//endregion

	
	private void hideUIElementsAtThisPoints(float x, float y) 
	{
		// Runs on each drawing move. References under the point are highlighted; the bar slides
		// away when the point enters its band at the top or bottom; an open pop-up fades when the
		// point is inside it; and the basic menu bar fades within 72 × displayScale of the bottom
		// centre and 60 × displayScale of the bottom edge. bringTemporaryHiddenUIElementsBack
		// undoes each.
		this.refsCanvas.selectRefsAt(x, y);

		this.toolPod.fadeInSelectedTool(x, y);
		this.colourPod.hideIfNearEdge(x, y);
		
		if(this.topBarHeightPlusPadding <= 0)
		{
			// Computed on first use because the image and padding are not needed before a stroke.
			topBarHeightPlusPadding = BitmapFactory.decodeResource(getResources(), R.drawable.topbar_button_lit).getHeight() + (int) getResources().getDimension(R.dimen.normal_padding);
		}
		
		Point scrSize = getDisplaySize();

		if(!this.topBarTemporarilyHidden && isUIVisible && (ArtRageUtil.autoSaveEnabled && y < topBarHeightPlusPadding || !ArtRageUtil.autoSaveEnabled && y > scrSize.y - topBarHeightPlusPadding))
		{
			TranslateAnimation an  = new TranslateAnimation(0, 0, 0, ArtRageUtil.autoSaveEnabled ? -topBarHeightPlusPadding : topBarHeightPlusPadding);
			an.setDuration(200);
			an.setInterpolator(new AccelerateInterpolator(1.0f));
			an.setFillAfter(true);

			this.fullLayout.findViewById(R.id.top_pods).startAnimation(an);  
			this.topBarTemporarilyHidden = true;
		}
		
		Rect popupRect = new Rect();
		
		if(isUIVisible && !this.popupTemporarilyHidden && this.popup_container_wrap.getGlobalVisibleRect(popupRect))
		{
			if(popupRect != null && x > popupRect.left && x < popupRect.right && y > popupRect.top && y < popupRect.bottom)
			{
				// hide any pop ups
				this.hidePopUpTemporarily();
			}

		}

		if(!this.basicMenuBarHiddenTemporarily && y > scrSize.y - 60 * MainActivity.displayScale
				&& x > (scrSize.x/2) - 72 * MainActivity.displayScale && x < (scrSize.x/2) + 72 * MainActivity.displayScale)
		{
			ArtRageUtil.logWarning("Hide Basic Menu Bar");
			this.basicMenuBarHiddenTemporarily = true;

			AlphaAnimation an  = new AlphaAnimation(1.0f, 0.0f);
			an.setFillAfter(true);
			an.setDuration(300);

			this.fullLayout.findViewById(R.id.basic_menu_bar).setVisibility(View.VISIBLE);

			this.fullLayout.findViewById(R.id.basic_menu_bar).startAnimation(an);  
		}
	}

	
	/**
	 * fillAfter keeps the pop-up transparent after the fade, while it stays in the layout.
	 */
	private void hidePopUpTemporarily() 
	{
		this.popupTemporarilyHidden = true;
		
		AlphaAnimation an  = new AlphaAnimation(1.0f, 0.0f);
		an.setFillAfter(true);
		an.setDuration(300);

		this.popup_container_wrap.startAnimation(an);  
	}

	
	
	/**
	 * Reverses hidePopUpTemporarily and allows it to hide again.
	 */
	private void bringBackHiddenPopUp() 
	{
		AlphaAnimation an  = new AlphaAnimation(0.0f, 1.0f);
		an.setFillAfter(true);
		an.setDuration(300);

		this.popup_container_wrap.startAnimation(an);  
		
		this.popupTemporarilyHidden = false;
	}

	/**
	 * Disable turns pen mode off and stores PEN_MODE; with the box checked, either button also
	 * stops the warning from showing again.
	 */
	private void showStylusOnlyWarning()
	{
		if(ArtRageUtil.preferences.getBoolean("SHOW_STYLUS_WARNING", true))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
			builder.setTitle(R.string.stylus_only_mode);
			LinearLayout layout = (LinearLayout)LayoutInflater.from(this.mContext).inflate(R.layout.message_with_check, new LinearLayout(this.mContext), false);

			final CheckBox dontShowAgain = (CheckBox)layout.findViewById(R.id.dont_show_again);

			builder.setView(layout);
			builder.setPositiveButton(R.string.disable, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{ 
					ArtRageUtil.pendingSave = false;

					SharedPreferences.Editor p = ArtRageUtil.preferences.edit();
					p.putBoolean("PEN_MODE", ArtRageUtil.pendingSave);
					if(dontShowAgain.isChecked())
					{
						p.putBoolean("SHOW_STYLUS_WARNING", false);
					}
					p.commit();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{ 
					if(dontShowAgain.isChecked())
					{
						SharedPreferences.Editor p = ArtRageUtil.preferences.edit();
						p.putBoolean("SHOW_STYLUS_WARNING", false);
						p.commit();
					}
				}
			});
			AlertDialog alert = builder.create();
			if(this.mActivityCallback != null && !this.mActivityCallback.isFinishing())
			{
				alert.show();
			}
			alert.setCanceledOnTouchOutside(true);
		}
	}

	
	/**
	 * force also unlocks the pop-up; otherwise a locked pop-up stays open. When closing, the
	 * layers list saves its scroll state, the open id is cleared and the close animation runs.
	 * isShowing leaves the top-bar focus alone, both here and, through the animation's start
	 * offset, in closePopUpListener.
	 */
	void closePopUp(boolean force, boolean isShowing)
	{
		if(this.initiated)
		{
			if(force)
			{
				this.popupLocked = false;
				((ImageButton)this.fullLayout.findViewById(R.id.popup_lock)).setImageResource(R.drawable.unlock_tray_tmp);
			}
			
			if(!this.popupLocked && (this.popup_container_wrap.getVisibility() != View.GONE || this.currentlyOpenPopUpId != 0))
			{	
				if(this.currentlyOpenPopUpId == R.id.ic_layers)
				{
					this.layersManager.saveListState();
				}
				
				this.currentlyOpenPopUpId = 0;
				
				Animation pods_anim = AnimationUtils.loadAnimation(this.mContext, ArtRageUtil.autoSaveEnabled ? R.anim.close_popup_anim_incl_alpha : R.anim.close_popup_anim_incl_alpha_bottom);
				if(isShowing)
				{
					pods_anim.setStartOffset(1);
				}
				if (pods_anim != null) 
				{
					pods_anim.setAnimationListener(this.closePopUpListener);
					this.popup_container_wrap.startAnimation(pods_anim);
				}
				else
				{
					this.popup_container_wrap.setVisibility(View.GONE);
					this.popup_container.setVisibility(View.GONE);
				}
				
				if(!isShowing)
				{
					this.disableAllTopBarButtons();
				}
			}
		}
	}

	
	/**
	 * Fades the zoom or size label after half a second, over half a second, and hides it at the
	 * end.
	 */
	private void fadeOutInfoToast()
	{
		AlphaAnimation an = new AlphaAnimation(1.0f, 0.0f);
		an.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				MainView.this.fullLayout.findViewById(R.id.zoomTextLayout).setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) 
			{	
			}

			@Override
			public void onAnimationStart(Animation animation) 
			{	
			}
		});

		an.setInterpolator(new AccelerateInterpolator());
		an.setStartOffset(500);
		an.setDuration(500);

		this.fullLayout.findViewById(R.id.zoomTextLayout).clearAnimation();
		this.fullLayout.findViewById(R.id.zoomTextLayout).setAnimation(an);
	}

	

	// each entry: action, x, y, pressure, tilt, orientation, 1 for a stylus else 0
	private void addEvent(MotionEvent event, boolean hover)
	{
		// hover true holds the event in tmpInputBuffer for an undecided touch; false queues it in
		// inputBuffer directly.
		float orientation = getOrientation(event);
		
		float add = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS ? 1.0f : 0.0f;
		(hover ? tmpInputBuffer : inputBuffer).add(new float[] { event.getActionMasked(), event.getX(), event.getY(), getPressure(event), getTilt(event), orientation, add });
	}

	/**
	 * Queues every second batched sample, indexes 0, 2, 4 and so on, as moves; pressure, tilt and
	 * orientation come from the current sample for all of them.
	 */
	private void addHistoricalEvents(MotionEvent event)
	{
		float orientation;
		
		for(int i = 0; i < event.getHistorySize(); i += 2)
		{
			orientation = getOrientation(event);
			float add = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS ? 1.0f : 0.0f;
			inputBuffer.add(new float[] { MotionEvent.ACTION_MOVE, event.getHistoricalX(i), event.getHistoricalY(i), getPressure(event), getTilt(event), orientation, add });
			this.moveCount++;
		}
	}

	

	/**
	 * Stylus and eraser report their own pressure. A finger gets 1 unless calibrated; then mode 0
	 * reads pressure, 1 contact size and 2 the touch major axis, normalised as (reading − offset)
	 * / amplitude with a floor of 0.01. Offset 0.2, amplitude 0.5 and a reading of 0.45 give 0.5.
	 */
	private float getPressure(MotionEvent event) 
	{
		float pressure = 1.0f;
		if(event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS || event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER)
		{
			pressure = event.getPressure();
		}
		else if(this.useTouchPressure && this.touchPressureMode > -1)
		{
			switch(this.touchPressureMode)
			{
				case 0:
					pressure = event.getPressure();
					break;

				case 1:
					pressure = event.getSize();
					break;

				case 2:
					pressure = event.getToolMajor();
					break;

				default:
					break;
			}
			pressure = Math.max(0.01f, (pressure - this.touchPressureOffset) / this.touchPressureAmplitude);
		}
		return pressure;
	}

	private float getTilt(MotionEvent event)
	{	
		float	tilt = -1.0f;
		
		if(event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS)
		{
			event.getPointerCount();
		}
		
		return tilt;
	}

	private float getOrientation(MotionEvent event)
	{	
		float	orientation = -1.0f;
		
		if(event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS)
		{
			event.getPointerCount();
		}
		
		return orientation;
	}

	/**
	 * Pins the bar to the top or bottom by bar position, moves padding between the bottom pods,
	 * tool pod and pop-up container to match, and force-closes any pop-up. animate builds new
	 * layout params rather than adding a rule to the existing ones, which would keep the earlier
	 * alignment rule.
	 */
	protected void setTopBarPosition(boolean animate)
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.fullLayout.findViewById(R.id.top_pods).getLayoutParams();

		if(animate)
		{
			params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		}
		params.addRule(ArtRageUtil.autoSaveEnabled ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.fullLayout.findViewById(R.id.top_pods).setLayoutParams(params);

		this.fullLayout.findViewById(R.id.bottom_pods_container).setPadding(0, 0, 0, ArtRageUtil.autoSaveEnabled ? 0 : (int)getResources().getDimension(R.dimen.pods_button_width));

		this.toolPod.setPaddingTop((ArtRageUtil.autoSaveEnabled ? (int)getResources().getDimension(R.dimen.pods_button_width) : 0));		

		this.popup_container.setPadding(0, (ArtRageUtil.autoSaveEnabled ? (int)getResources().getDimension(R.dimen.popup_margin) : 0), 0, 0);

		this.closePopUp(true, false);
	}

	
	/**
	 * On the UI thread, hides the bar and pods and drops the bottom pods' padding for a bottom
	 * bar.
	 */
	public void afterHideToolBar()
	{
		post(new Runnable() 
		{
			public void run() 
			{
				MainView.this.fullLayout.findViewById(R.id.top_pods).setAnimation(null);
				MainView.this.fullLayout.findViewById(R.id.top_pods).setVisibility(View.GONE);
				MainView.this.fullLayout.findViewById(R.id.podsLayout).setVisibility(View.GONE);
				MainView.this.fullLayout.findViewById(R.id.bottom_pods_container).setAnimation(null);
				if(!ArtRageUtil.autoSaveEnabled)
				{
					MainView.this.fullLayout.findViewById(R.id.bottom_pods_container).setPadding(0, 0, 0, 0);
				}
			}
		});
	}

	/**
	 * On the UI thread, sets both bars' undo and redo buttons from bridge flags 3 and 4: enabled
	 * buttons are fully opaque with a description, disabled ones at alpha 50 with an empty one.
	 */
	void checkUndoRedo()
	{
		post(new Runnable() 
		{
			public void run() 
			{
				((ImageButton)fullLayout.findViewById(R.id.ic_undo)).getDrawable().setAlpha(mActivityCallback.getBackboneDataFlag(3L, false) ? 255 : 50);
				((ImageButton)fullLayout.findViewById(R.id.ic_redo)).getDrawable().setAlpha(mActivityCallback.getBackboneDataFlag(4L, false) ? 255 : 50);

				((ImageButton)fullLayout.findViewById(R.id.ic_undo)).setEnabled(mActivityCallback.getBackboneDataFlag(3L, false));
				((ImageButton)fullLayout.findViewById(R.id.ic_redo)).setEnabled(mActivityCallback.getBackboneDataFlag(4L, false));
				
				((ImageButton)fullLayout.findViewById(R.id.ic_undo)).setContentDescription(mActivityCallback.getBackboneDataFlag(3L, false) ? getResources().getString(R.string.undo) : "");
				((ImageButton)fullLayout.findViewById(R.id.ic_redo)).setContentDescription(mActivityCallback.getBackboneDataFlag(4L, false) ? getResources().getString(R.string.redo) : "");
				
				((ImageButton)fullLayout.findViewById(R.id.ic_undo_basic)).getDrawable().setAlpha(mActivityCallback.getBackboneDataFlag(3L, false) ? 255 : 50);
				((ImageButton)fullLayout.findViewById(R.id.ic_redo_basic)).getDrawable().setAlpha(mActivityCallback.getBackboneDataFlag(4L, false) ? 255 : 50);

				((ImageButton)fullLayout.findViewById(R.id.ic_undo_basic)).setEnabled(mActivityCallback.getBackboneDataFlag(3L, false));
				((ImageButton)fullLayout.findViewById(R.id.ic_redo_basic)).setEnabled(mActivityCallback.getBackboneDataFlag(4L, false));

				((ImageButton)fullLayout.findViewById(R.id.ic_undo_basic)).setContentDescription(mActivityCallback.getBackboneDataFlag(3L, false) ? getResources().getString(R.string.undo) : "");
				((ImageButton)fullLayout.findViewById(R.id.ic_redo_basic)).setContentDescription(mActivityCallback.getBackboneDataFlag(4L, false) ? getResources().getString(R.string.redo) : "");
			}
		});
	}

	
	/**
	 * Shows or hides the overlay that blocks the top bar and enables or disables both pods; it
	 * does nothing before the pods exist.
	 */
	void enableAllUI(final boolean enable)
	{
		if(this.fullLayout != null && this.colourPod != null && this.toolPod != null)
		{
			this.fullLayout.findViewById(R.id.top_bar_disabler).setVisibility(enable ? View.GONE : View.VISIBLE);
			if(enable && fullLayout.findViewById(R.id.top_bar_overlay) != null)
			{
				this.fullLayout.findViewById(R.id.top_bar_overlay).setVisibility(View.GONE);
			}
			this.colourPod.setEnabled(enable);
			this.toolPod.setEnabled(enable);
		}
	}

	
	/**
	 * Reads colour 1 from the bridge, shows it in the pod, stores it as HSV, refreshes the
	 * metallic percentage, bridge float 3 times 100, and the trace mode, then re-applies it to the
	 * pod.
	 */
	void updateColourFromGoblin()
	{
		long[] rgba;
		
		if(this.colourPod != null)
		{	
			if((rgba = mActivityCallback.getBackboneDataColourArray(1L)) != null)
			{
				this.colourPod.setColourRgb((int)rgba[0], (int)rgba[1], (int)rgba[2]);
				
				float[] hsv = new float[] { 0, 0, 0 };
				Color.RGBToHSV((int)rgba[0], (int)rgba[1], (int)rgba[2], hsv);
	
				this.hue = hsv[0];
				this.saturation = hsv[1];
				this.light = hsv[2];
				
				this.colourPod.setMetallicPercent((int)(100 * this.mActivityCallback.getBackboneDataFloat(3L)));
				
				if(this.tracingManager != null)
				{
					this.colourPod.setTraceMode(this.tracingManager.isTracing(), false);
				}
				
				changeColour(false, true);
			}
		}
	}

	/**
	 * Brings every panel in line with the bridge after a load or new painting: colour, tool 4900,
	 * settings list, layers, undo and redo, canvas fit and enabled controls.
	 */
	void updateUIElements()
	{
		updateColourFromGoblin();

		ArtRageUtil.defaultBrushType = 4900;
		if(ArtRageUtil.defaultBrushType == 0) ArtRageUtil.defaultBrushType = 4900;
		this.mActivityCallback.toolChanged(ArtRageUtil.defaultBrushType);
		this.setToolPreview(ArtRageUtil.defaultBrushType);
		this.animateToolSelection(ArtRageUtil.defaultBrushType, 4900);

		this.updateSettingsPopUp();

		this.layersManager.rebuildLayers(true);
		
		checkUndoRedo();

		resetCanvasSizeAndPos(null);

		enableAllUI(true);
	}


	public void updateLayersPopUp(boolean force)
	{
		layersManager.rebuildLayers(force);
	}

	
	public void deleteLayer()
	{
		layersManager.selectActiveLayer();
	}

	
	public void selectLayer(View v)
	{
		layersManager.onLayerTagClicked(v);
	}

	
	/**
	 * Sets layer property 3001000291 to 1 for the layer index the bridge reports as current.
	 */
	public void ensureCurrentLayerIsVisible()
	{
		mActivityCallback.setLayerPropFloat(3001000291L, 1.0f, mActivityCallback.getBackboneDataInt(2L));
	}

	
	/**
	 * Redraws references, refreshes the list and its height, and updates whether more can be
	 * added.
	 */
	void updateRefsPopUp()
	{
		RefsCanvasView refsCanvas = this.refsCanvas;
		refsCanvas.invalidate();
		refsAdapter.notifyDataSetChanged();
		setRefsListHeight();
		checkRefNewButton();
	}

    public void startHeartBeat()
    {

    }

    public void showCanvas(final boolean show)
    {
        if (canvasImage != null)
            canvasImage.setVisibility(show ? View.VISIBLE : View.GONE);
        if (canvasShadow != null)
            canvasShadow.setVisibility(show ? View.VISIBLE : View.GONE);
        if (refsCanvasContainer != null)
            refsCanvasContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Hiding also force-closes any pop-up.
     */
    void toggleUI(final boolean show, final boolean toggleToolbars)
    {
        // show brings the UI back; otherwise each call hides it or brings it back in turn
        isUIVisible = show || !isUIVisible;
        if (!isUIVisible)
            closePopUp(true, false);
        int visibility = isUIVisible ? View.VISIBLE : View.GONE;
        fullLayout.findViewById(R.id.top_pods).setVisibility(visibility);
        fullLayout.findViewById(R.id.basic_menu_bar).setVisibility(visibility);
        fullLayout.findViewById(R.id.bottom_pods_container).setVisibility(visibility);
    }

    /**
     * Updates the bridge's orientation unless rotation is locked, then builds the painting from
     * the bundle in NewPaintingTask.
     */
    void createNewPainting(final Bundle params)
    {
        if (!lockRotation)
            updateCurrentOrientation();

        new NewPaintingTask().execute(params);
    }

    private void createPresetsPopUp()
    {
        presetsPopUp = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.presets_popup, new LinearLayout(mContext), false);
    }

    public void updatePresetsPopUp()
    {

    }

    protected void repositionPopUp()
    {

    }

    public void onRefPhotoLoaded(Bitmap imported)
    {

    }

    private void animateToolSelection(final int prev, final int current)
    {

    }

    private void showEULA()
    {

    }

    private void finishToggleUI()
    {

    }

    /**
     * Only tool 4921 shows the busy icon when its stroke ends.
     */
    private boolean showBusyForTool(final int newTool)
    {
        if (newTool == 4921)
            return true;
        else
            return false;
    }

    private void unselectAllTools()
    {

    }

    /**
     * Places the image with getNewRefPos: the centre scaled by the fitted scale, rotation 0.
     */
    public void finishImportingRefImage(final Bitmap img)
    {
        // The engine appended the image to its references, so its index is the count before it.
        float[] pos = getNewRefPos(img.getWidth(), img.getHeight());
        ImageItem item = new ImageItem(img, pos[3] * pos[5], pos[4] * pos[5], pos[5], pos[2]);
        item.setType(refsCollection.size());
        refsCanvas.addRef(item);
        ReferenceLayer ref = new ReferenceLayer();
        ref.setPreview(img);
        ref.setOpacity(1.0f);
        ref.setId(item.getType());
        refsCollection.add(ref);
        updateRefsPopUp();
    }

    /**
     * On the UI thread, makes a new display bitmap at painting size and a shadow bitmap at screen
     * size, each swapped for a quarter turn, wraps the bitmap in the canvas layer drawable and
     * gives it to the bridge. An OutOfMemoryError leaves that bitmap null, shows the memory
     * warning and skips the handover.
     */
    public void reassignBitmap()
    {
        post(new Runnable() {
            @Override
            public void run() {

                isCurrentlyReassigningBitmap = true;

                float layerOrientation = mActivityCallback.getBackboneDataFloat(7L);

                float res = layerOrientation;
                int width, height;
                Point p = getDisplaySize();
                width = p.x;
                height = p.y;

                int pw, ph;
                if (currentPaintingWidth > 0 && currentPaintingHeight > 0)
                {
                    pw = currentPaintingWidth;
                    ph = currentPaintingHeight;
                }
                else
                {
                    long[] pWandH = mActivityCallback.getCurrentCanvasSize();
                    pw = (int) pWandH[0];
                    ph = (int) pWandH[1];
                }

                int w, h;
                w = p.x;
                h = p.y;

                if (lockRotation)
                {
                    w = ArtRageUtil.preferences.getInt("LOCK_WIDTH", -1);
                    h = ArtRageUtil.preferences.getInt("LOCK_HEIGHT", -1);
                }

                if (ArtRageUtil.state == 90 || ArtRageUtil.state == 270 || ArtRageUtil.state == -90
                        || ArtRageUtil.state == -270)
                {
                    int tmp = w;
                    w = h;
                    h = tmp;
                }

                // The bridge's value 7 counts turns, so 0.25 and 0.75 are quarter turns that swap
                // the painting's width and height.
                if (res == 0.25 || res == 0.75 || res == -0.25 || res == -0.75)
                {
                    int tmp = pw;
                    pw = ph;
                    ph = tmp;
                }

                // A missing locked size falls back to the display size.
                if (w <= 0 || h <= 0)
                {
                    w = p.x;
                    h = p.y;
                }

                // The old bitmap is recycled before the new one is made so both are never held at
                // once.
                if (mBitmap != null)
                {
                    mBitmap.recycle();
                    mBitmap = null;
                }

                int usePw = 0;
                int usePh = 0;

                try
                {
                    // This fails when painting width/height is abnormally large, in this case it is best
                    // to try to have the app crash then show a Memory Warning.
                    if (pw <= 0 || ph <= 0)
                    {
                        ArtRageUtil.logWarning("Reassign Bitmap: w or h = 0!!!!!!!");
                        pw = p.x;
                        ph = p.y;
                    }
                    usePw = pw;
                    usePh = ph;

                    mBitmap = Bitmap.createBitmap(usePw, usePh, Bitmap.Config.ARGB_8888);

                    // The new bitmap starts as white at alpha 0x33 until the bridge draws into it.
                    mBitmap.eraseColor(0x33FFFFFF);
                }
                catch (OutOfMemoryError e)
                {
                    ArtRageUtil.logWarning("OutOfMemoryError - mBitmap");
                    showMemoryWarning();
                }

                if (shadowBitmap != null)
                {
                    shadowBitmap.recycle();
                    shadowBitmap = null;
                }

                try
                {
                    shadowBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }
                catch (OutOfMemoryError e)
                {
                    ArtRageUtil.logWarning("OutOfMemoryError - shadowBitmap");
                    showMemoryWarning();
                }

                if ((mBitmap != null && shadowBitmap != null) && !mBitmap.isRecycled() && !shadowBitmap.isRecycled())

                {
                    LayerDrawable wallpaperPreviewLayerDrawable = (LayerDrawable) getResources().getDrawable(
                            R.drawable.canvas_with_background);
                    wallpaperPreviewLayerDrawable.mutate();
                    boolean success = false;

                    success = wallpaperPreviewLayerDrawable.setDrawableByLayerId(R.id.canvas_image_layer_id,
                            new BitmapDrawable(mContext.getResources(), mBitmap));
                    // Before Lollipop the shadow layer is replaced with an empty drawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        wallpaperPreviewLayerDrawable.setDrawableByLayerId(R.id.background_shadow,
                                ContextCompat.getDrawable(getContext(), R.drawable.empty));
                    if (!success)
                        ArtRageUtil.logWarning("Could not set LayerDrawable");

                    canvasImage.setImageDrawable(wallpaperPreviewLayerDrawable);
                    ArtRageUtil.logWarning("-----reassignBitmap " + w + "/" + h);
                    canvasImage.setLayoutParams(new LinearLayout.LayoutParams(w, h));
                    canvasShadow.setLayoutParams(new LinearLayout.LayoutParams(w, h));
                    canvasImage.setScaleType(ImageView.ScaleType.MATRIX);
                    applyImageMatrixAndShadow();

                    // Cleared so the next reassignment asks the bridge for the canvas size again.
                    currentPaintingWidth = -1;
                    currentPaintingHeight = -1;

                    mActivityCallback.reassignBitmap(mBitmap);
                }
                isCurrentlyReassigningBitmap = false;
            } // end run

        });

    }

    /**
     * Applies canvasMatrix to canvasImage and rebuilds the bitmap if it is missing.
     */
    private void applyImageMatrixAndShadow()
    {
        canvasImage.setImageMatrix(canvasMatrix);

        if (mBitmap == null)
        {
            reassignBitmap();
        }

    }

    /**
     * Queues a synthetic stroke in inputBuffer: an outer lap 100 px in from the screen edges, then
     * an inner one 300 px in, in steps of 20 × displayScale, or 40 for tools 4916 and 4918. Every
     * point has pressure 1 and -1 tilt and orientation.
     */
    public void drawTestStrokeEventsBuffer()
    {
        int increment = (int) (ArtRageUtil.defaultBrushType != 4916 && ArtRageUtil.defaultBrushType != 4918
                ? 20f * MainActivity.displayScale : 40f);

        Point p = getDisplaySize();

        int width = p.x;
        int height = p.y;

        firstDownTime = new Date().getTime();
        startTime = new Date().getTime();
        float[] strokeEvent = { MotionEvent.ACTION_DOWN, 100f, 100f, 1f, -1f, -1f, 0f };
        inputBuffer.add(strokeEvent);

        int x;
        for (x = 100; x < width - 100; x += increment)
        { // width
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) x, 100f, 1f, -1f, -1f, 0f };
            inputBuffer.add(strokeEvent);

        }

        int y;
        for (y = 100; y < height - 100; y += increment)
        { // height
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) x, (float) y, 1f, -1f, -1f, 0f };
            inputBuffer.add(strokeEvent);

        }

        for (; x > 100; x -= increment)
        { // width
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) x, (float) y, 1f, -1f, -1f, 0f };
            inputBuffer.add(strokeEvent);

        }
        for (int i = height - 100; i > 300; i -= increment)
        { // height
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, 100f, (float) i, 1f, -1f, -1f, 0f };
            inputBuffer.add(strokeEvent);

        }
        int innerX;
        for (innerX = 100; innerX < width - 300; innerX += increment)
        { // width
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) innerX, 300f, 1f, -1f, -1f, 0f };
            inputBuffer.add(strokeEvent);

        }

        int innerY;
        for (innerY = 300; innerY < height - 300; innerY += increment)
        { // height
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) innerX, (float) innerY, 1f, -1f, -1f, 0f };
            inputBuffer.add(strokeEvent);

        }

        for (; innerX > 300; innerX -= increment)
        { // width
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) innerX, (float) innerY, 1f, -1f, -1f, 0f };
            inputBuffer.add(strokeEvent);

        }

        strokeEvent = new float[] { MotionEvent.ACTION_UP, (float) innerX, (float) innerY, 1f, -1f, -1f, 0f };
        inputBuffer.add(strokeEvent);

    }

    /**
     * Same path shifted by the canvas offset, but sent straight to StrokeEventTask on the stroke
     * thread, past inputBuffer and onHeartBeat.
     */
    public void drawTestStrokeEventsWOInput()
    {
        int increment = (int) (ArtRageUtil.defaultBrushType != 4916 && ArtRageUtil.defaultBrushType != 4918
                ? 20f * MainActivity.displayScale : 40f);

        Point p = getDisplaySize();
        firstDownTime = new Date().getTime();
        startTime = new Date().getTime();

        int width = p.x;
        int height = p.y;

        int xOffset = (int) currentXOffset;
        int yOffset = (int) currentYOffset;

        int left = 100 + xOffset;
        int y = 100 + yOffset;
        float startX = left;
        float startY = y;
        float[] strokeEvent = { MotionEvent.ACTION_DOWN, startX, startY, 1f, -1f, -1f, 0f };
        new StrokeEventTask(strokeEvent).executeOnExecutor(mThreadPool);

        int x;
        for (x = left; x < width - 100 - xOffset; x += increment)
        { // width
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) x, startY, 1f, -1f, -1f, 0f };
            new StrokeEventTask(strokeEvent).executeOnExecutor(mThreadPool);
        }

        for (; y < height - 100 - yOffset; y += increment)
        { // height
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) x, (float) y, 1f, -1f, -1f, 0f };
            new StrokeEventTask(strokeEvent).executeOnExecutor(mThreadPool);
        }

        for (; x > left; x -= increment)
        { // width
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) x, (float) y, 1f, -1f, -1f, 0f };
            new StrokeEventTask(strokeEvent).executeOnExecutor(mThreadPool);
        }
        for (int i = height - 100 - yOffset; i > 300 + yOffset; i -= increment)
        { // height
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, startX, (float) i, 1f, -1f, -1f, 0f };
            new StrokeEventTask(strokeEvent).executeOnExecutor(mThreadPool);
        }
        int innerY = 300 + yOffset;
        for (; left < width - 300 - xOffset; left += increment)
        { // width
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) left, (float) innerY, 1f, -1f, -1f, 0f };
            new StrokeEventTask(strokeEvent).executeOnExecutor(mThreadPool);
        }

        for (; innerY < height - 300 - yOffset; innerY += increment)
        { // height
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) left, (float) innerY, 1f, -1f, -1f, 0f };
            new StrokeEventTask(strokeEvent).executeOnExecutor(mThreadPool);
        }

        for (; left > 300 + xOffset; left -= increment)
        { // width
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) left, (float) innerY, 1f, -1f, -1f, 0f };
            new StrokeEventTask(strokeEvent).executeOnExecutor(mThreadPool);
        }

        strokeEvent = new float[] { MotionEvent.ACTION_UP, (float) left, (float) innerY, 1f, -1f, -1f, 0f };
        new StrokeEventTask(strokeEvent).executeOnExecutor(mThreadPool);

    }

    /**
     * Dispatches synthetic MotionEvents to canvasImageContainer so they take the real touch path,
     * decision window included. Steps are a fiftieth of the width inside the offsets, with margins
     * of 33 and 100 × displayScale, and each event is recycled after dispatch.
     */
    public void drawTestStrokeEvents()
    {
        firstDownTime = new Date().getTime();

        Point p = getDisplaySize();

        int width = p.x;
        int height = p.y;

        int xOffset = (int) currentXOffset;
        int yOffset = (int) currentYOffset;

        int pos = (int) (33f * MainActivity.displayScale);
        int pos2 = (int) (100f * MainActivity.displayScale);

        int increment = (width - xOffset * 2) / 50;

        long downTime = SystemClock.uptimeMillis();
        long timeMultiple = SystemClock.uptimeMillis();
        long timeAddition = 100;

        int x = pos + xOffset;
        int y = pos + yOffset;
        float startX = x;
        float startY = y;

        // Create the event to start the stroke
        MotionEvent downEvent = MotionEvent.obtain(downTime, timeMultiple + timeAddition, MotionEvent.ACTION_DOWN,
                startX, startY, 0);
        canvasImageContainer.dispatchTouchEvent(downEvent);
        downEvent.recycle();

        int i = x;
        int eventCount = 1;
        for (; i < (width - pos) - xOffset; i += increment)
        { // width
            MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + timeAddition,
                    MotionEvent.ACTION_MOVE, i, startY, 0);

            canvasImageContainer.dispatchTouchEvent(me);
            me.recycle();
            eventCount++;
        }

        for (; y < (height - pos) - yOffset; y += increment)
        { // height
            MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + timeAddition,
                    MotionEvent.ACTION_MOVE, i, y, 0);
            canvasImageContainer.dispatchTouchEvent(me);
            me.recycle();
            eventCount++;
        }

        for (; i > x; i -= increment)
        { // width
            MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + timeAddition,
                    MotionEvent.ACTION_MOVE, i, y, 0);
            canvasImageContainer.dispatchTouchEvent(me);
            me.recycle();
            eventCount++;
        }

        for (int j = (height - pos) - yOffset; j > pos2 + yOffset; j -= increment)
        { // height
            MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + timeAddition,
                    MotionEvent.ACTION_MOVE, startX, j, 0);
            canvasImageContainer.dispatchTouchEvent(me);
            me.recycle();
            eventCount++;
        }

        int innerY = pos2 + yOffset;
        for (; x < width - pos2 - xOffset; x += increment)
        { // width
            MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + timeAddition,
                    MotionEvent.ACTION_MOVE, x, innerY, 0);
            canvasImageContainer.dispatchTouchEvent(me);
            me.recycle();
            eventCount++;
        }

        for (; innerY < height - pos2 - yOffset; innerY += increment)
        { // height
            MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + timeAddition,
                    MotionEvent.ACTION_MOVE, x, innerY, 0);
            canvasImageContainer.dispatchTouchEvent(me);
            me.recycle();
            eventCount++;
        }

        for (; x > pos2 + xOffset; x -= increment)
        { // width
            MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + timeAddition,
                    MotionEvent.ACTION_MOVE, x, innerY, 0);
            canvasImageContainer.dispatchTouchEvent(me);
            me.recycle();
            eventCount++;
        }

        testStroke = true;

        ArtRageUtil.logWarning("Number event messages: " + (eventCount + 1));

        MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + timeAddition,
                MotionEvent.ACTION_UP, x, innerY, 0);
        canvasImageContainer.dispatchTouchEvent(upEvent);
        upEvent.recycle();
    }

    /**
     * Queues four-float events, which processEvent pads to seven, in 10 px steps.
     */
    void drawTestStroke()
    {
        Point p = getDisplaySize();

        int width = p.x;
        int height = p.y;

        firstDownTime = new Date().getTime();
        inputBuffer.add(new float[] { MotionEvent.ACTION_DOWN, 100f, 100f, 1f });

        int x;
        for (x = 100; x < width - 100; x += 10)
        { // width
            inputBuffer.add(new float[] { MotionEvent.ACTION_MOVE, (float) x, 100f, 1f });
        }
        int y;
        for (y = 100; y < height - 100; y += 10)
        { // height
            inputBuffer.add(new float[] { MotionEvent.ACTION_MOVE, (float) x, (float) y, 1f });
        }
        for (; x > 100; x -= 10)
        { // width
            inputBuffer.add(new float[] { MotionEvent.ACTION_MOVE, (float) x, (float) y, 1f });
        }
        inputBuffer.add(new float[] { MotionEvent.ACTION_UP, (float) x, (float) y, 1f });
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
    }

    @Override
    public void onStartTrackingTouch(CustomSeekBar seekBar)
    {

    }

    /**
     * Removes fullLayout's third child, re-enables the UI, passes scale and the offset truncated
     * to ints to the bridge, sends 3001000168 with 0 as the trace visibility button does, and
     * reapplies the orientation lock.
     */
    public void saveTracePosAndOffset(float offsetX, float offsetY, float scale)
    {
        fullLayout.removeViewAt(2);

        enableAllUI(true);

        mActivityCallback.manualScaleTraceImage(scale, (int) offsetX, (int) offsetY);
        mActivityCallback.setBackboneDataFloat(3001000168L, 0f);
        mActivityCallback.applyOrientationLock(ArtRageUtil.preferences.getBoolean("LOCK_ROTATION", false), false, true);
    }

    public void cancelManualTrace()
    {
        fullLayout.removeViewAt(2);

        enableAllUI(true);

        mActivityCallback.setBackboneDataFloat(3001000168L, 0f);
        mActivityCallback.applyOrientationLock(ArtRageUtil.preferences.getBoolean("LOCK_ROTATION", false), false, true);
    }

    public void cancelLayerTransform()
    {
        fullLayout.removeViewAt(2);

        ((LinearLayout) fullLayout.findViewById(R.id.top_bar_overlay_placeholder)).removeAllViews();
        ((LinearLayout) fullLayout.findViewById(R.id.top_bar_overlay_placeholder)).setVisibility(View.GONE);

        enableAllUI(true);

        mActivityCallback.applyOrientationLock(ArtRageUtil.preferences.getBoolean("LOCK_ROTATION", false), false, true);
    }

    /**
     * Hides the canvas and installs a fresh reference overlay, loads the gallery entry at the
     * given position in the background (an out-of-range position loads nothing), then shows the
     * canvas and refreshes every panel.
     */
    private class OpenGalleryPaintingTask extends AsyncTask<Integer, Integer, Void> {
        @Override
        protected void onPreExecute() {
            showBusy(0);
            MainView.this.refsCanvas = new RefsCanvasView(MainView.this.mContext, MainView.this);
            MainView.this.refsCanvasContainer.removeAllViews();
            MainView.this.refsCanvasContainer.addView(MainView.this.refsCanvas);
            canvasImage.setVisibility(View.GONE);
            canvasShadow.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Integer... positions) {
            if (!(positions[0] < 0 || positions[0] >= ArtRageUtil.entries.size())) {
                loadPainting(ArtRageUtil.entries.get(positions[0]).getFile().getName());
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            showCanvas(true);
            canvasImage.setVisibility(View.VISIBLE);
            canvasShadow.setVisibility(View.VISIBLE);
            updateUIElements();
            fullLayout.invalidate();
            showBusy(2);
        }
    }


        /**
         * Rebuilds ArtRageUtil.entries from listPaintings off the UI thread, deleting zero-length
         * files, then sets galleryLoaded, which moves stroke processing to the background pool.
         */
        private class GalleryLoadTask extends AsyncTask<Void, Void, Void> {
        long startTime = 0;

        @Override
        protected void onPreExecute() {
            startTime = new Date().getTime();
        }

        @Override
        protected Void doInBackground(Void... params) {
            final String[] files = ArtRageUtil.listPaintings();
            ArtRageUtil.entries = new ArrayList<ImageItem2>();
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null) {
                    File f = new File(ArtRageUtil.saveDir + files[i]);
                    if (f.length() > 0) {
                        ArtRageUtil.entries.add(new ImageItem2(files[i]));
                    } else {
                        new File(ArtRageUtil.saveDir + files[i]).delete();
                    }
                }
            }
            GalleryActivity.invalidate();
            return null;
        }

        protected void onPostExecute(Void result) {
            MainView.galleryLoaded = true;
        }
    }



    /**
     * Carries one mouse event to the bridge. The constructor converts the point to bitmap
     * coordinates with the canvas transform as it is when the task is made, and records the event
     * as lastEvent; doInBackground sends it on mThreadPool's thread, and onPostExecute handles a
     * stroke's end.
     */
    private class StrokeEventTask extends AsyncTask<Void, Void, Boolean> {
        private final int eventType;
        private final float globalX, globalY, eventData3, eventData4, eventData5, eventData6;

        public StrokeEventTask(float[] event) {
            eventType = (int) event[0];
            PointF pt = getGlobalCoords(event[1], event[2], true);
            globalX = pt.x;
            globalY = pt.y;
            eventData3 = event[3];
            eventData4 = event[4];
            eventData5 = event[5];
            eventData6 = event[6];
            lastEvent = event;
            lastEventProcessed = (new Date()).getTime();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // 0 starts, 2 continues and 1 ends a stroke, so the count logged at the end is the
            // stroke's event total.
            if (eventType == 0) eventcount = 1;
            if (eventType == 2) eventcount++;
            if (eventType == 1 || eventType == 3) ArtRageUtil.logWarning("EVENTCOUNT: " + eventcount);

            mActivityCallback.onMouseEventDroid(eventType, globalX, globalY, eventData3, eventData4, eventData5, eventData6);
            return eventType == 1;
        }

        protected void onPostExecute(Boolean strokeFinished) {
            // When the stroke ended, onHeartBeat is released. finishStroke runs at once if both
            // buffers are empty; if a new touch is already held, it is tried once more after 500
            // ms and skipped if that touch is still pending.
            if (strokeFinished) {
                MainView.this.strokeCount--;
                MainView.this.testStroke = false;
                MainView.this.pauseProcessingTmp = false;
                if (MainView.inputBuffer.size() == 0 && MainView.tmpInputBuffer.size() == 0) {
                    MainView.this.finishStroke();
                } else if (MainView.inputBuffer.size() == 0 && MainView.tmpInputBuffer.size() != 0) {
                    Timer finishStrokeTimer = new Timer();
                    finishStrokeTimer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   if (MainView.inputBuffer.size() == 0 && MainView.tmpInputBuffer.size() == 0) {
                                       MainView.this.finishStroke();
                                       ArtRageUtil.logWarning("FINISH STROKE ON TIMER!!!!!");
                                   }
                               }
                           },
                            500);
                }
            }
        }


    }

    /**
     * Undoes or redoes off the UI thread. The busy icon appears only if this task still runs after
     * 400 ms, and hides when the last pending task finishes; the result tells whether the bridge
     * call worked.
     */
    private class UndoRedoTask extends AsyncTask<Boolean, Void, Boolean> {
        boolean finished = false;
        @Override
        protected void onPreExecute() {
            final Handler handler = new Handler();
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            if (!(finished || MainView.undoCount <= 0)) {
                                showBusy(0);
                            }
                        }                    });
                }
            };
            MainView.undoCount++;
            timer.schedule(task, 400);

        }

        @Override
        protected Boolean doInBackground(Boolean... isUndo) {
            return (isUndo[0]?mActivityCallback.setBackboneDataFloat(3001000088L, 0):mActivityCallback.setBackboneDataFloat(3001000089L, 0));
        }

        protected void onPostExecute(Boolean result) {
            finished = true;

            if (!result) ArtRageUtil.logWarning("Undo/Redo failed");
            checkUndoRedo();

            MainView.undoCount--;

            if (MainView.undoCount <= 0) {
                showBusy(2);
            }
        }
    }

    /**
     * Loads a painting by name behind a modal progress dialog; LOAD_TASK routes progress here and
     * holds back redraws. On success it refreshes name, canvas fit, panels, references and trace,
     * otherwise it shows could_not_load; either way it puts mBitmap back into canvasImage and
     * closes the dialog.
     */
    private class LoadPaintingTask extends AsyncTask<String, Integer, Boolean> {
        String paintingName = "";
        boolean skipGalleryClose = false;

        @Override
        protected void onPreExecute() {
            MainView.this.currentTask = LOAD_TASK;
            if (MainView.this.progressDialog != null) {
                MainView.this.progressDialog.dismiss();
            }
            MainView.this.progressDialog = new ProgressDialog(MainView.this.mContext);
            MainView.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            MainView.this.progressDialog.setTitle(R.string.loading_painting);
            MainView.this.progressDialog.setCancelable(false);
            MainView.this.progressDialog.setIndeterminate(false);
            MainView.this.progressDialog.setMax(100);
            MainView.this.progressDialog.setProgress(0);
            MainView.this.progressDialog.show();
            if (!skipGalleryClose) {
                afterCloseGallery();
            }
        }

        @Override
        protected Boolean doInBackground(String... names) {
            paintingName = names[0];
            return mActivityCallback.setBackboneDataString(2L, names[0]);
        }

        @Override
        protected void onProgressUpdate(final Integer... progress) {
            // A negative value shows the loading icon instead of moving the bar, and the bar never
            // moves backwards.
            if (progress[0] >= 0) {
                if (MainView.this.progressDialog.getProgress() < progress[0]) {
                    MainView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The animator drives setProgress; if animation fails, the value
                                // is set directly.
                                ObjectAnimator animator = ObjectAnimator.ofInt(MainView.this.progressDialog, "progress", progress[0]);
                                animator.setDuration(500);
                                animator.setInterpolator(new LinearInterpolator());
                                animator.start();
                            } catch (Error | AndroidRuntimeException e) {
                                MainView.this.progressDialog.setProgress(progress[0]);
                            }
                        }
                    });
                }
            } else {
                fullLayout.findViewById(R.id.loading_icon).setVisibility(View.VISIBLE);
            }
        }

        protected void onPostExecute(Boolean result) {
            if (!result) {
                Toast.makeText(MainView.this.mContext,
                        "\n     " + (String) MainView.this.mContext.getText(R.string.could_not_load) + "     \n", Toast.LENGTH_SHORT)
                        .show();
            } else {
                setCurrentPaintingName(paintingName);
                resetCanvasSizeAndPos(null);
                updateUIElements();
                loadRefImagesFromProject();
                loadTraceImageFromProject();
            }
            fadeRefs(false);
            canvasImage.setImageBitmap(mBitmap);
            MainView.this.tmpLoadingBitmap = null;
            MainView.this.progressDialog.dismiss();
            MainView.this.currentTask = NO_TASK;
            fullLayout.findViewById(R.id.loading_icon).setVisibility(View.GONE);
        }
    }

    /**
     * Creates a painting from a bundle: hides the canvas and holds rotation, calls
     * createNewPainting off the UI thread with the bundle's values in order, then shows the canvas
     * and, on success, finishes the new painting and reassigns the bitmap.
     */
    private class NewPaintingTask extends AsyncTask<Bundle, Void, Boolean> {
        Bundle paintingInfo = null;
        String paintingName = "";

        @Override
        protected void onPreExecute() {
            showBusy(0);
            if (mActivityCallback != null) {
                mActivityCallback.lockRotationTmp(true);
            }
            findViewById(R.id.canvasImageContainer).setVisibility(View.GONE);
            findViewById(R.id.canvasShadowContainer).setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Bundle... bundles) {
            if (bundles.length > 0) {
                paintingInfo = bundles[0];
                if (paintingInfo != null) {
                    paintingName = paintingInfo.getString("name");
                    if (createNewPainting(paintingInfo.getString("name"), paintingInfo.getInt("width"), paintingInfo.getInt("height"),
                            paintingInfo.getFloatArray("hsl"), paintingInfo.getInt("grain"), paintingInfo.getInt("presetIndex"),
                            paintingInfo.getFloat("roughness"), paintingInfo.getFloat("metallicity"), paintingInfo.getFloat("scale"),
                            paintingInfo.getFloat("opacity"), paintingInfo.getBoolean("recordScript", false))) {
                        return true;
                    }
                }
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {
            showCanvas(true);
            if (paintingInfo != null && result) {
                afterNewPainting(paintingInfo.getBoolean("recordScript", false), paintingName);
                reassignBitmap();
            }
            findViewById(R.id.canvasImageContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.canvasShadowContainer).setVisibility(View.VISIBLE);
            showBusy(2);
            if (mActivityCallback != null) {
                mActivityCallback.lockRotationTmp(false);
            }
        }
    }

    /**
     * Saves behind a progress dialog titled with the name minus .ptg, then clears
     * CURRENT_PAINTING_DIRTY and runs afterSaveAction. Without showProgress the background step
     * saves nothing, yet the dirty flag is still cleared and the follow-up still runs.
     */
    private class SavePaintingTask extends AsyncTask<MenuAction, Integer, Boolean> {
        String paintingName = "";
        String imagePath = "";
        boolean showProgress = true;
        MenuAction afterSaveAction = MenuAction.NONE;

        @Override
        protected void onPreExecute() {
            String title = ArtRageUtil.currentName;
            if (paintingName.compareToIgnoreCase("") != 0) {
                title = paintingName;
            }
            if (title.length() > 4 && title.substring(title.length() - 4, title.length()).compareToIgnoreCase(".ptg") == 0) {
                title = title.substring(0, title.length() - 4);
            }
            MainView.this.currentTask = SAVE_TASK;
            if (MainView.this.progressDialog != null) {
                MainView.this.progressDialog.dismiss();
            }
            MainView.this.progressDialog = new ProgressDialog(MainView.this.mContext);
            MainView.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            MainView.this.progressDialog.setTitle(getResources().getString(R.string.saving_painting) + ": " + title);
            MainView.this.progressDialog.setCancelable(false);
            MainView.this.progressDialog.setIndeterminate(false);
            MainView.this.progressDialog.setMax(100);
            MainView.this.progressDialog.setProgress(0);
            if (showProgress) {
                MainView.this.progressDialog.show();
            }
            MainView.this.saveOnActivityChange = false;
        }

        @Override
        protected Boolean doInBackground(MenuAction... actions) {
            if (actions.length > 0) {
                afterSaveAction = actions[0];
            }
            if (showProgress) {
                // shorten the name until it fits the maximum title length in bytes
                while (paintingName.getBytes().length > getResources().getInteger(R.integer.max_length_title)) {
                    paintingName = paintingName.substring(0, paintingName.length() - 2);
                }
                if (doSavePainting(paintingName)) {
                    MainView.this.progressDialog.setProgress(100);
                    return true;
                }
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(final Integer... progress) {
            if (progress[0] >= 0) {
                ArtRageUtil.logWarning("SAVE PAINTING: " + progress[0] + "%");
                if (MainView.this.progressDialog.getProgress() < progress[0]) {
                    MainView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            // Values under 100 animate over 200 ms; 100 is set at once so the bar
                            // is full before the dialog closes.
                            if (progress[0] < 100) {
                                try {
                                    ObjectAnimator animator = ObjectAnimator.ofInt(MainView.this.progressDialog, "progress", progress[0]);
                                    animator.setDuration(200);
                                    animator.setInterpolator(new LinearInterpolator());
                                    animator.start();
                                } catch (Error | AndroidRuntimeException e) {
                                    MainView.this.progressDialog.setProgress(progress[0]);
                                }
                            } else {
                                MainView.this.progressDialog.setProgress(progress[0]);
                            }
                        }
                    });
                }
            } else {
                fullLayout.findViewById(R.id.loading_icon).setVisibility(View.VISIBLE);
            }
        }

        protected void onPostExecute(Boolean result) {
            MainView.this.currentTask = NO_TASK;
            fullLayout.findViewById(R.id.loading_icon).setVisibility(View.GONE);
            MainView.this.saveOnActivityChange = true;
            SharedPreferences.Editor editor = ArtRageUtil.preferences.edit();
            editor.putBoolean("CURRENT_PAINTING_DIRTY", false);
            editor.commit();
            switch (afterSaveAction) {
                case BUYARTRAGE:
                    mActivityCallback.openStore(false);
                    break;
                case NEWPAINTING:
                    newBasicPainting();
                    break;
                case SHARE:
                    sharePainting(0, true);
                    break;
                case IMAGETOPAINTING:
                    mActivityCallback.importImageAsPainting(imagePath);
                    break;
                case OPENGALLERY:
                    mActivityCallback.openGallery();
                    break;
                default:
                    break;
            }
            // Closing is posted so it follows any progress update still queued.
            MainView.this.post(new Runnable() {
                @Override
                public void run() {
                    MainView.this.progressDialog.dismiss();
                }
            });
        }
    }

    enum AfterSaveAction {
        SHARE,
        NEWPAINTING,
        BUYARTRAGE,
        NONE,
        IMAGETOPAINTING,
        OPENGALLERY
    }

    /**
     * Like SaveAndSharePtgTask, but its log line handles a null file.
     */
    private class SavePaintingAndSharePtgTask extends AsyncTask<Void, Void, Void> {
        File shareFile;
        String shareTarget = "";

        @Override
        protected void onPreExecute() {
            doSavePaintingTask(MenuAction.NONE, "", "", true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        protected void onPostExecute(Void result) {
            ArtRageUtil.logWarning("-----------SavePaintingAndSharePtgTask onPostExecute: "
                    + (shareFile != null ? shareFile.getAbsolutePath() + "[" + shareFile.exists() + "]" : "null"));
            if (shareFile != null && shareFile.exists() && !shareTarget.equalsIgnoreCase("")) {
                ArtRageUtil.logWarning("-----------SavePaintingAndSharePtgTask before sharePaintingFile");
                sharePaintingFile(0, shareFile, shareTarget);
            }
        }
    }

    /**
     * Saves under the current name behind a dialog whose bar runs to 100 over 2.1 s whatever the
     * real progress, then clears the dirty flag and opens the store whatever the result.
     */
    private class SaveAndBuyTask extends AsyncTask<Boolean, Void, Boolean> {
        ProgressDialog saveDialog;
        String paintingName = "";

        @Override
        protected void onPreExecute() {
            String name = ArtRageUtil.currentName;
            if (paintingName.compareToIgnoreCase("") != 0) {
                name = paintingName;
            }
            String title = name.length() > 4 && name.substring(name.length() - 4, name.length()).compareToIgnoreCase(".ptg") == 0
                    ? name.substring(0, name.length() - 4) : name;
            saveDialog = new ProgressDialog(MainView.this.mContext);
            saveDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            saveDialog.setTitle(getResources().getString(R.string.saving_painting) + ": " + title);
            saveDialog.setCancelable(false);
            saveDialog.setIndeterminate(false);
            saveDialog.setMax(100);
            saveDialog.setProgress(0);
            if (mActivityCallback != null && !mActivityCallback.isFinishing()) {
                saveDialog.show();
            }
            ObjectAnimator animator = ObjectAnimator.ofInt(saveDialog, "progress", 100);
            animator.setDuration(2100);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            return MainActivity.mainView.doSavePainting(paintingName);
        }

        protected void onPostExecute(Boolean result) {
            saveDialog.dismiss();
            SharedPreferences.Editor editor = ArtRageUtil.preferences.edit();
            editor.putBoolean("CURRENT_PAINTING_DIRTY", false);
            editor.commit();
            mActivityCallback.openStore(true);
        }
    }

	/**
	 * Runs start-up stages init2 to init4b off the UI thread, publishing progress as percent and
	 * label pairs, and on success runs init5 on the UI thread, fades the splash out and shows the
	 * intro on first launch. If setupEnv fails or an exception escapes, it tells the user to
	 * reinstall and finishes the activity.
	 */
	private class PaintingLoadTask extends AsyncTask<Uri, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			// Restores the last painting name before the worker thread needs it.
			setCurrentPaintingName(ArtRageUtil.preferences.getString("CURRENT_PAINTING_NAME", ""));
			currentTask = FIRST_LOAD_TASK;
		}

		@Override
		protected Boolean doInBackground(Uri... params) {
			try {
				publishProgress(7, 1);
				boolean is_settings_initialized = init2(mContext);
				MainActivity.lastSavePath += "\ninit2 [Setup Environment]: " + (new Date().getTime() - MainActivity.startTime);
				MainActivity.startTime = new Date().getTime();
				if (is_settings_initialized) {
					publishProgress(27, 1);
					init3(mContext);
					MainActivity.lastSavePath += "\ninit3 [Setup Project]: " + (new Date().getTime() - MainActivity.startTime);
					MainActivity.startTime = new Date().getTime();
					// An existing painting shows 65 with the loading-painting label, otherwise 85
					// with the setup label.
					if (init4a()) {
						publishProgress(65, 2);
					} else {
						publishProgress(85, 1);
					}
					MainActivity.lastSavePath += "\ninit4a [Check has painting]: " + (new Date().getTime() - MainActivity.startTime);
					MainActivity.startTime = new Date().getTime();
					init4(mContext, params[0]);
					publishProgress(85, 3);
					MainActivity.lastSavePath += "\ninit4 [Load painting]: " + (new Date().getTime() - MainActivity.startTime);
					MainActivity.startTime = new Date().getTime();
					init4b();
					MainActivity.lastSavePath += "\ninit4b [Presets and Previews]: " + (new Date().getTime() - MainActivity.startTime);
					MainActivity.startTime = new Date().getTime();
					publishProgress(100, 3);

					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			finishLoading(result);
		}

		// progress[0] is the percentage, progress[1] (optional) selects the status text
		protected void updateProgress(Integer... progress) {

			// Labels change only when a second value is given; values over 100 are ignored, and
			// the bar only moves forward, with 100 set at once and lower values animated over 500
			// ms.
			if (progress.length > 1 && tv_progress != null) {
				switch(progress[1].intValue()) {
				case 0: tv_progress.setText(R.string.copying_files); break;
				case 1: tv_progress.setText(R.string.setup_ArtRage); break;
				case 2: tv_progress.setText(R.string.loading_painting); break;
				case 3: tv_progress.setText(R.string.loading_resources); break;
				}
			}

			if (progress[0].intValue() > 100) return;

			if (pb_progressBar != null && pb_progressBar.getProgress() < progress[0].intValue()) {
				try {
					if (progress[0].intValue() < 100) {
						ObjectAnimator animation = ObjectAnimator.ofInt(pb_progressBar, "progress", new int[] {
								progress[0].intValue()
						});
						animation.setDuration(500);
						animation.setInterpolator(new LinearInterpolator());
						animation.start();
					} else {
						pb_progressBar.setProgress(100);
					}
				} catch (Error | AndroidRuntimeException android_ex) {
					pb_progressBar.setProgress(progress[0].intValue());
				}
			}
		}

		/**
		 * Runs on the UI thread after the worker stages; currentTask returns to NO_TASK only on
		 * success.
		 */
		protected void finishLoading(Boolean sequenceSuccessful) {
			if (sequenceSuccessful) {
				init5(mContext);
				MainActivity.lastSavePath += "\ninit5 [create popups]: " + (new Date().getTime() - MainActivity.startTime);
				MainActivity.startTime = new Date().getTime();
				MainActivity.lastSavePath += "\nFULL LOAD TIME: " + (new Date().getTime() - MainActivity.resumeTime);

				MainView.this.startHeartBeat();

				AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setDuration(450);
				fadeOut.setFillAfter(true);
				fadeOut.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation arg0) {
						View splashScreen = fullLayout.findViewById(R.id.splash_screen);
						if (splashScreen != null) {
							ViewGroup t = (ViewGroup)splashScreen.getParent();
							if (t != null) {
								t.removeView(splashScreen);
							}
						}
						// The buy buttons appear only after the splash has been removed.
						fullLayout.findViewById(R.id.buy_artrage_button).setVisibility(View.VISIBLE);
						fullLayout.findViewById(R.id.buy_artrage_button_shadow).setVisibility(View.VISIBLE);
					}
					public void onAnimationRepeat(Animation arg0) {}
					public void onAnimationStart(Animation arg0) {}
				});
				fullLayout.findViewById(R.id.splash_screen).startAnimation(fadeOut);
				showGalaxyWelcomeAndIntro();
				tv_progress.setText(R.string.loading_resources);
				updateProgress(100);

				currentTask = NO_TASK;
			} else {
				Toast.makeText(mContext, R.string.please_reinstall, Toast.LENGTH_LONG).show();
				mActivityCallback.finishActivity();
			}
		}
	}
}
