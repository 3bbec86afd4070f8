/*
 * Lets the user set up a new painting, or, when started with the canvas-settings flag, edit the
 * open canvas: its size, name, HSV colour, grain and four 0–100 adjustment sliders, with a live
 * preview drawn by the base class's render calls into a proxy bitmap. onCreate loads starting
 * values from saved preferences or from the current canvas, builds the colour dialog and the
 * preset grid, and only then attaches the slider listeners and enables the buttons. Slider moves,
 * dialog picks and resets change the shared fields (hsl, selectedGrain/selectedPreset,
 * mWidth/mHeight) and re-render the preview. On Done the choices are written back to preferences
 * and returned to the caller as an Intent result before the activity finishes.
 */
package com.elbevia.artrage;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the platform SeekBar listener, but those callbacks only log; the adjustment sliders
 * are custom seek bars driven by seekListener instead.
 */
public class NewPaintingActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Screen-size threshold: when either side of the starting size exceeds it, the size is divided
	 * by 2, or by 3 on displays with a scale above 3. Because it is static, onCreate raising it to
	 * 2000 on low-scale displays carries over to later instances in the same process.
	 */
	protected static int MAX_DIMENSION = 1024;
	private static final String stateScale = "stateScale";
	private static final String stateMetallic= "stateMetallic";
	private static final String stateRough = "stateRough";
	private static final String stateScript = "stateScript";
	private static final String stateOpacity = "stateOpacity";
	private static final String stateGrainId = "stateGrainId";
	private static final String statePresetId = "statePresetId";
	private static final String stateHSL = "stateH";
	private static final String stateWidth = "stateWidth";
	private static final String stateHeight = "stateHeight";
	private static final String stateName = "stateName";
	private static final String stateForCanvas = "stateForCanvas";
	/**
	 * Upper bound for each side in clampPaintingSize; together with MINSIZE it keeps both sides
	 * within 400..1024.
	 */
	static final int MAX_CANVAS_SIZE = 1024;
	/**
	 * onConfigurationChanged rebuilds the screen only while this is false, and sets it back to
	 * false when done.
	 */
	static boolean currentlyChangingOrientation = false;

	/**
	 * Static so that the static invalidate() can refresh the preset grid from outside an instance.
	 */
	static CanvasPresetsAdapter presetsAdapter = null;
	Bundle extras;
	Context mContext;
	int screenWidth, screenHeight;
	/**
	 * Lower bound for each painting side in clampPaintingSize.
	 */
	private final int MINSIZE = 400;
	/**
	 * mWidth/mHeight hold the painting size being chosen; the initial values here are replaced in
	 * onCreate before any use.
	 */
	private int MAXDIMENSION = MINSIZE, mWidth = 1280, mHeight = 752;

	/**
	 * Set at the end of setupCanvasPresets; until then loadWithCurrentSettings does nothing, and
	 * onConfigurationChanged runs the preset setup again.
	 */
	private boolean finishedLoading = false;

	AlertDialog colourDialog, dimensionsDialog;
	public List<Preset> canvasPresets = new ArrayList<Preset>();
	int requestedOrientation = 2;
	
	/* Defaults */
	private int defaultRoughness = 50, defaultMetallic = 0, defaultScale = 50, defaultOpacity = 100, defaultColour = 0x00fffffa;
	private static final int defaultGrainIndex = 5;
	/**
	 * selectedGrain and selectedPreset use -1 for none. Each user pick sets the other one to -1,
	 * so after a pick at most one of them is 0 or above. The grain value is an index into
	 * grainFiles.
	 */
	int selectedGrain = -1;
	int selectedPreset = -1;
	/**
	 * Drawable behind the selected-colour swatch in the colour dialog; it is tinted with the
	 * current hue at full saturation and value.
	 */
	GradientDrawable background, background1;
	LinearLayout dimensionsPopUp, grainImage;
	LayoutInflater inflater;

	private AlertDialog presetsDialog;

	ArrayList<String> grainFiles = new ArrayList<String>();
	
	TextView nameEditText;
	ImageView hue_selector, colour_selector;
	/**
	 * Grain copied from the open canvas in canvas-settings mode, used when neither a grain index
	 * nor a preset is selected.
	 */
	Bitmap selectedGrainBmp;
	/**
	 * Preview bitmap handed to SetupCanvasProxyImage and shown in the preview view; recreated
	 * whenever the preview is laid out at a new size.
	 */
	Bitmap proxyCanvas;
	/**
	 * The committed colour in the form Color.HSVToColor takes: hue in degrees, then two values
	 * from 0 to 1. It is read by rendering, saving and the result intents.
	 */
	private float[] hsl = { 60f, 0.019607844f, 1f };
	/**
	 * Working copy edited by colourTouch while the colour dialog is open; OK copies it into hsl
	 * and Cancel leaves hsl unchanged.
	 */
	private float[] hsl_tmp = { 60f, 0.019607844f, 1f };
	/**
	 * Snapshot of the committed colour, taken each time the colour dialog opens.
	 */
	private float[] hsl_old = { 60f, 0.019607844f, 1f };
	
	/**
	 * Preference keys written by setDefaultValues and read by getDefaultValues. The sliders are
	 * stored as 0–100 progress, the colour as a packed int and the grain and preset as indices.
	 */
	private final String roughness = "ROUGHNESS";
	private final String metallic = "METALLIC";
	private final String scale = "SCALE";
	private final String opacity = "OPACITY";
	private final String grainId = "GRAININDEX";
	private final String presetId = "PRESETINDEX";

	private final String col = "COLOUR";
	private final String widthKey = "WIDTH";
	private final String heightKey = "HEIGHT";
	
	/**
	 * Taken from the CANVAS_SETTINGS intent extra. When true, values come from the open canvas,
	 * name and size are locked, and Done returns through changeCanvasWithCurrentSettings.
	 */
	private boolean forCanvasSettings = false;

	/**
	 * Replaced on each drag start, because a cancelled java.util.Timer rejects any further
	 * schedule call.
	 */
	Timer seekbarTimer = new Timer();
	/**
	 * Slider progress sampled on the previous timer tick; a match with the current progress means
	 * the thumb has rested for one period.
	 */
	int currentProgress = 0;

	/**
	 * Attached to all four adjustment sliders in setupCanvasPresets and again after each layout
	 * rebuild.
	 */
	SeekBarListener seekListener = new SeekBarListener() {
		@Override
		public void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser) {
			// Programmatic changes (reset, presets, restoring after a configuration change)
			// re-render at once; user drags are handled by the timer and by stop-tracking.
			if (!fromUser) {
				renderCanvasProxyWithGrainBitmap();
			}
		}

		@Override
		public void onStartTrackingTouch(final CustomSeekBar seekBar) {
			// Stops any timer left over from an earlier drag before a new one is made.
			seekbarTimer.cancel();
			seekbarTimer = new Timer();
			currentProgress = seekBar.getProgress();

			// re-render the preview while the value rests for a moment during dragging
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// Runs every 300 ms on the timer thread, so the render is posted to the UI
					// thread. Example: the previous sample was 40 and the progress is still 40, so
					// it renders; at 55 it skips the render and stores 55 for the next tick. The
					// size bar never renders here.
					if (currentProgress == seekBar.getProgress() && seekBar.getId() != R.id.size_bar) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								renderCanvasProxyWithGrainBitmap();
							}
						});
					}
					// Written from the timer thread and read on the next tick; it is also set on
					// the UI thread when each drag starts.
					currentProgress = seekBar.getProgress();
				}
			};
			// No initial delay: currentProgress was just set to the current progress, so the first
			// tick matches and renders immediately.
			seekbarTimer.schedule(task, 0L, 300L);
		}

		@Override
		public void onStopTrackingTouch(CustomSeekBar seekBar) {
			// Cancelling first means no queued tick renders after the thumb is released.
			seekbarTimer.cancel();
			// Adjustment sliders get one final render with the released value.
			if (seekBar.getId() != R.id.size_bar) {
				renderCanvasProxyWithGrainBitmap();
			} else {
				int width = mWidth;
				int height = mHeight;
				int newWidth;
				int newHeight;
				if (width > height) {
					int percent = width * 100 / MAXDIMENSION;
					newWidth = MAXDIMENSION * percent;
					newHeight = height * newWidth / width;
				} else {
					newHeight = height * 100 / MAXDIMENSION * MAXDIMENSION;
					newWidth = width * newHeight / height;
				}
				setPaintingSize(newWidth, newHeight);
			}
		}
	};

	/**
	 * Shared by the hue strip and the saturation/value square in the colour dialog. It only edits
	 * hsl_tmp and the markers, so Cancel discards the changes.
	 */
	View.OnTouchListener colourTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			ArtRageUtil.logWarning("hsl    : " + hsl[0] + "/" + hsl[1] + "/" + hsl[2]);
			ArtRageUtil.logError("hsl_tmp: " + hsl_tmp[0] + "/" + hsl_tmp[1] + "/" + hsl_tmp[2]);
			// Keeps the enclosing ScrollView from treating the drag as a scroll.
			colourPopUp.requestDisallowInterceptTouchEvent(true);

			// The hue strip updates hsl_tmp[0], moves the hue marker and tints the swatch with
			// that hue at full saturation and value.
			if (view.getId() == R.id.hue_chooser) {
				hsl_tmp[0] = Math.max(0f, Math.min(249f * MainActivity.displayScale, event.getX() / view.getWidth()) * 360f);
				hue_selector.setX(Math.max(0f, Math.min(250f * MainActivity.displayScale, hsl_tmp[0] * 250f * MainActivity.displayScale / 360f)) + 3f * MainActivity.displayScale);

				float[] hslm = new float[]{ hsl_tmp[0], 1f, 1f };
				background.setColor(Color.HSVToColor(hslm));
			} else if (view.getId() == R.id.saturation_chooser1) {
				// A cancelled gesture, such as one taken over by a parent view, leaves the
				// selection where it was.
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					return true;
				}
				// Touch coordinates are scaled by 270/250 and shifted back by 10 scaled pixels
				// before being turned into fractions of the view width.
				float x = event.getX() * 270f / 250f - MainActivity.displayScale * 10f;
				float y = event.getY() * 270f / 250f - MainActivity.displayScale * 10f;

				// x gives saturation and y, inverted, gives value, each clamped to 0..1, so the
				// top edge is value 1. Both axes divide by the view width, so the area is treated
				// as square. Example: view width 250 at scale 1 and x = 125 gives 125·270/250 − 10
				// = 125, so saturation 0.5.
				hsl_tmp[1] = Math.min(1f, Math.max(0f, x / view.getWidth()));
				hsl_tmp[2] = Math.min(1f, Math.max(0f, 1f - y / view.getWidth()));

				// The marker is centred on the point by subtracting half its size; before it is
				// laid out its width is 0, so a fixed 7 is used instead.
				colour_selector.setX(Math.max(0f, Math.min(250f * MainActivity.displayScale, hsl_tmp[1] * 250f * MainActivity.displayScale)) - (colour_selector.getWidth() == 0 ? 7 : (colour_selector.getWidth() / 2)) + 10f * MainActivity.displayScale);
				colour_selector.setY(Math.max(0f, Math.min(250f * MainActivity.displayScale, (1f - hsl_tmp[2]) * 250f * MainActivity.displayScale)) - (colour_selector.getHeight() == 0 ? (7f * MainActivity.displayScale) : (colour_selector.getHeight() / 2)) + 10f * MainActivity.displayScale);
			}

			((ImageView) colourPopUp.findViewById(R.id.new_colour_indicator)).setBackgroundColor(Color.HSVToColor(hsl_tmp));
			// Consumes every event so that this view keeps receiving the rest of the gesture.
			return true;
		}
	};

	/**
	 * The order of steps matters: the layout must exist before any view lookups, starting values
	 * must be loaded before the sliders and colour are set, and setupCanvasPresets attaches the
	 * slider listeners after those setProgress calls, so they do not trigger renders.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		ArtRageUtil.logWarning("NEW PAINTING - onCreate");
		super.onCreate(savedInstanceState);
		mContext = this;

		// The painting name field lives in a custom action bar view; without an action bar
		// nameEditText stays null, and every name-related step below checks for that.
		if(getActionBar() != null) {
			ActionBar actionbar = this.getActionBar();

			ActionBar.LayoutParams params=new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT );
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.new_painting_action_bar, null);
			
			actionbar.setCustomView(v,params);
			actionbar.setDisplayShowCustomEnabled(true);
			actionbar.setDisplayUseLogoEnabled(false);
			actionbar.setDisplayHomeAsUpEnabled(false);
			actionbar.setIcon(this.getResources().getDrawable(R.drawable.empty));

			// Kept as a field; the name shown here is what loadWithCurrentSettings sanitises and
			// returns.
			nameEditText = (TextView) actionbar.getCustomView().findViewById(R.id.paintintName);		
		}

		// Kept as a field because getCanvasValues reads the current canvas size from it later.
		extras = getIntent().getExtras();
		if (extras != null) {
			forCanvasSettings = extras.getBoolean("CANVAS_SETTINGS");
		}

		// Must come before any findViewById call, which would otherwise return null.
		setContentView(R.layout.new_painting_parity);
		hideOrShowScripting();

		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		// The display metrics give a first size, replaced by Display.getSize when that reports
		// positive values.
		mWidth = screenWidth;
		mHeight = screenHeight;

		android.graphics.Point realSize1 = new android.graphics.Point(-1, -1);
		getWindow().getWindowManager().getDefaultDisplay().getSize(realSize1);
		if (realSize1.x > 0 && realSize1.y > 0) {
			screenWidth = realSize1.x;
			screenHeight = realSize1.y;
			mWidth = screenWidth;
			mHeight = screenHeight;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		} else {
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
		ArtRageUtil.logWarning("WINDOW SIZE 1: " + metrics.widthPixels + "/" + metrics.heightPixels);

		android.graphics.Point realSize = new android.graphics.Point();
		Display display = getWindowManager().getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(realSize);
		} else {
			display.getSize(realSize);
		}
		ArtRageUtil.logWarning("WINDOW SIZE 2: " + realSize.x + "/" + realSize.y);

		// On displays with a scale of 1 or less the threshold becomes 2000, so for example a
		// 1920×1080 screen keeps its full size.
		if (MainActivity.displayScale <= 1.0f) {
			MAX_DIMENSION = 2000;
		}


		// MAX_DIMENSION is used to determine if the canvas should initially be full size or
		// forced to be 1/2 or 1/3 of it depending on the MAX_DIMENSION
		if (mWidth > MAX_DIMENSION || mHeight > MAX_DIMENSION) {

			// Example: 2560×1600 at scale 3.5 becomes 853×533; 1920×1080 at scale 2 with the 1024
			// threshold becomes 960×540, which the clamp below leaves unchanged.
			if (MainActivity.displayScale > 3.0f) {
				mWidth = mWidth / 3;
				mHeight = mHeight / 3;
			} else {
				mWidth = mWidth / 2;
				mHeight = mHeight / 2;
			}
		}
		// The starting size is clamped as typed sizes are.
		clampPaintingSize();

		// The screen-derived size is only a fallback here: saved preferences or the open canvas
		// may replace mWidth/mHeight.
		if (forCanvasSettings) {
			forCanvasSettings();
		} else {
			getDefaultValues(mWidth, mHeight);
		}

		try {
			// Saved grain indices are positions in this asset listing, so selectedGrain is only
			// meaningful against this list.
			String[] folderContents = getAssets().list("Resources_NDK" + File.separator + "Grains" + File.separator + "Installed");
			for (String s : folderContents) {
				grainFiles.add(s);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		/**GET MAX DIMENSION**/
		MAXDIMENSION = (int) Math.min(screenHeight - 15, screenWidth - getResources().getDimension(R.dimen.new_painting_layout_width) - 100f);

		/**TEXTURE (GRAIN)**/
		setGrainImage();

		/**COLOR**/
		setupColour();

		((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).setProgress(defaultRoughness);
		((CustomSeekBar) findViewById(R.id.metallic_bar_np)).setProgress(defaultMetallic);
		((CustomSeekBar) findViewById(R.id.scale_bar_np)).setProgress(defaultScale);
		((CustomSeekBar) findViewById(R.id.opacity_bar_np)).setProgress(defaultOpacity);

		{
			// Gives focus to a neutral layout when the layout has one, so the screen does not
			// start with another view focused.
			if (findViewById(R.id.focusLayout) != null) {
				findViewById(R.id.focusLayout).requestFocus();
			}
		}

		/* Canvas Presets */
		setupCanvasPresets();

		// New paintings get the first free untitled name; in canvas-settings mode the current
		// file's name is already shown.
		if (forCanvasSettings == false) {
			setUniquePaintingName();
		}

		// Shows the chosen size in the size label.
		setPaintingSize(mWidth,mHeight);

		// Clears the overwrite flag so an overwrite chosen for an earlier painting does not apply
		// to this one; only the Overwrite button in showNamePopUp sets it to true.
		SharedPreferences.Editor editor = ArtRageUtil.preferences.edit();
		editor.putBoolean("OVERWRITE_THIS_TIME", false);
		editor.commit();

		// The preview bitmap can only be sized once the preview view has been laid out, so
		// creating it is left to a layout listener.
		addPreviewLayoutChangeListener();


		renderCanvasProxyWithGrainBitmap();
	}

	/**
	 * Called again after each setContentView in onConfigurationChanged, because the new layout has
	 * a new preview view.
	 */
	private void addPreviewLayoutChangeListener() {
		if (findViewById(R.id.canvas_preview) != null) {

			// Each layout pass that reports a size passes it to changePreviewBitmapSize1, which
			// skips sizes of 10 pixels or less.
			findViewById(R.id.canvas_preview).addOnLayoutChangeListener(
					new View.OnLayoutChangeListener() {
						private int lastWidth = -1;
						private int lastHeight = -1;

						@Override
						public void onLayoutChange(View v, int left, int top,
												   int right, int bottom,
												   int oldLeft, int oldTop,
												   int oldRight, int oldBottom) {
							final int w = right - left;
							final int h = bottom - top;

							if (w != lastWidth || h != lastHeight) {
								changePreviewBitmapSize1(w, h);
							}
						}
					});
		}
	}

	/**
	 * Loads the open canvas's values, locks the size and name controls and shows the current file
	 * name without its four-character extension.
	 */
	private void forCanvasSettings() {
		
		if (forCanvasSettings) {
			getCanvasValues();
			disableSettings();

			if (nameEditText != null) {
				// Strips the last four characters, for example "Sky.ptg" becomes "Sky"; a current
				// name shorter than four characters would make substring throw.
				nameEditText.setText(ArtRageUtil.currentName.substring(0,
						ArtRageUtil.currentName.length() - 4));
				nameEditText.setTextColor(getResources().getColor(R.color.white));

				nameEditText.setClickable(false);
				nameEditText.setEnabled(false);
			}

			if (findViewById(R.id.recordScript) != null) {
				findViewById(R.id.recordScript).setVisibility(View.GONE);
			}
		}
	}

	// An installed grain as a tiled drawable; its asset stream is closed once read.
	private BitmapDrawable tiledGrain(String grainName) throws IOException {
		InputStream is = getAssets().open("Resources_NDK/Grains/Installed/" + grainName);
		try {
			// The cast assumes the installed grain decodes to a bitmap drawable; REPEAT tiling
			// lets a small grain fill the whole swatch.
			BitmapDrawable dbd = (BitmapDrawable) Drawable.createFromStream(is, null);
			dbd.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
			return dbd;
		} finally {
			// Runs on success and on failure, so the asset stream is closed even when decoding
			// throws.
			is.close();
		}
	}

	/**
	 * Picks the grain to show in this order: a selected preset, then a saved grain index, then the
	 * bitmap taken from the canvas. If none applies, the swatch is left unchanged.
	 */
	private void setGrainImage() {
			grainImage = (LinearLayout) findViewById(R.id.grains_image);

		// Applying a preset also sets the colour and the sliders from the preset, not just the
		// grain.
		if (selectedPreset >= 0) {
			adjustValuesByPreset(selectedPreset);
		} else if (grainFiles.size() > 0 && selectedGrain >= 0) {
			try {
				// The swatch is set before the grain is loaded by index; on an IOException neither
				// step runs.
				grainImage.setBackgroundDrawable(tiledGrain(grainFiles.get(selectedGrain)));
				
				// Loads the grain by index through the base class; the return value is not checked
				// on this path, unlike in the grains dialog.
				SetGrainImageByIndex(selectedGrain, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (selectedGrainBmp != null) {
			BitmapDrawable dbd = new BitmapDrawable(getResources(), selectedGrainBmp);
			dbd.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
			grainImage.setBackgroundDrawable(dbd);
			
			// -1 with a bitmap passes the grain as pixels instead of by index.
			SetGrainImageByIndex(-1L, selectedGrainBmp);
		}
	}

	/**
	 * Builds the colour dialog once per activity; it is reused on every open, and the colour
	 * button refreshes its indicators first.
	 */
	private void setupColour() {
		inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		/**SETUP COLOR POPUP**/
		colourPopUp = new ScrollView(this);
		// The indicator row is stacked above the hue/saturation controls inside a ScrollView.
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		View view = inflater.inflate(R.layout.colour_popup_core, new LinearLayout(mContext), false);
		ll.addView(inflater.inflate(R.layout.colour_popup_indicator, new LinearLayout(mContext),false));
		ll.addView(view);
		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The dialog content width scales with the display: 270 scaled pixels, matching the 270
		// used in the touch mapping.
		params.width = (int) (270 * MainActivity.displayScale);
		
		colourPopUp.addView(ll);
		colourPopUp.setLayoutParams(params);

		// With a transparent background the chooser's gradient drawables show through.
		colourPopUp.findViewById(R.id.hsl_chooser).setBackgroundResource(R.color.transparent);
		colourPopUp.findViewById(R.id.hue_chooser).setOnTouchListener(colourTouch);

		colourPopUp.findViewById(R.id.saturation_chooser1).setOnTouchListener(colourTouch);

		hue_selector = (ImageView) colourPopUp.findViewById(R.id.hue_selector);
		hue_selector.setY(19 * MainActivity.displayScale);
		colour_selector = (ImageView) colourPopUp.findViewById(R.id.colour_selector);
		colour_selector.setX(3f * MainActivity.displayScale);
		colour_selector.setY(3f * MainActivity.displayScale);
		
		// The starting colour comes from defaultColour, which getDefaultValues or getCanvasValues
		// filled in.
		Color.colorToHSV(defaultColour, hsl);
		
		// The working copy must match before the first open, since the dialog's indicators read
		// it.
		hsl_tmp[0] = hsl[0];
		hsl_tmp[1] = hsl[1];
		hsl_tmp[2] = hsl[2];

		// background must be set before updateCurrentColor, which tints it.
		background = (GradientDrawable) colourPopUp.findViewById(R.id.ic_selectedColour2).getBackground();
		updateCurrentColor();
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.colour);
			builder.setView(colourPopUp);
			// OK copies the working colour into hsl, re-renders the preview and recolours the
			// colour button.
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					hsl[0] = hsl_tmp[0];
					hsl[1] = hsl_tmp[1];
					hsl[2] = hsl_tmp[2];
					renderCanvasProxyWithGrainBitmap();
					findViewById(R.id.color_image).setBackgroundColor(Color.HSVToColor(hsl));
				}
			});
			// Cancel has no listener, so hsl keeps its previous value and hsl_tmp is reset on the
			// next open.
			builder.setNegativeButton(R.string.cancel, null);
			colourDialog = builder.create();
			// Touching outside dismisses the dialog the same way as Cancel.
			colourDialog.setCanceledOnTouchOutside(true);
		}
	}

	/**
	 * Loads the default values for all of the adjustments from the preferences.
	 * The adjustments are stored as values between 0 and 100.
	 */
	private void getDefaultValues(int defaultWidth, int defaultHeight) {

		// Falls back to the default shared preferences if ArtRageUtil has not set them yet.
		if (ArtRageUtil.preferences == null) {
			ArtRageUtil.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		}

		if (ArtRageUtil.preferences != null) {
			// The fallbacks here match the field defaults, so a first run behaves like a reset.
			defaultRoughness = ArtRageUtil.preferences.getInt(roughness, 50);
			defaultMetallic = ArtRageUtil.preferences.getInt(metallic, 0);
			defaultScale = ArtRageUtil.preferences.getInt(scale, 50);
			defaultOpacity = ArtRageUtil.preferences.getInt(opacity, 100);
    		// Both indices default to -1 when nothing has been saved.
    		selectedGrain = ArtRageUtil.preferences.getInt(grainId, -1);
    		selectedPreset = ArtRageUtil.preferences.getInt(presetId, -1);
			defaultColour = ArtRageUtil.preferences.getInt(col, 0x00fffffa);
			mWidth = ArtRageUtil.preferences.getInt(widthKey, defaultWidth);
			mHeight = ArtRageUtil.preferences.getInt(heightKey, defaultHeight);
		} else {
			ArtRageUtil.logWarning("New PaintingActivity: Can't read Default Sahred Preferences");
		}
		// With neither a grain nor a preset saved, the default grain is used, so a grain is always
		// chosen.
		if (selectedPreset == -1 && selectedGrain == -1) {
			selectedGrain = defaultGrainIndex;
		}
	}

	/**
	 * Reads the open canvas through GetCanvasValues. By position the array holds red, green, blue,
	 * metallic, roughness, grain width, grain height, scale and opacity; indexes 0 to 8 are read.
	 */
	private void getCanvasValues() {
		// Indexes up to 8 are read, so the returned array must have at least nine entries.
		long[] v = GetCanvasValues();

		int r = (int)v[0];
		int g = (int)v[1];
		int b = (int)v[2];

		// Only RGB is taken; the canvas colour becomes fully opaque.
		defaultColour = Color.rgb(r, g, b);

		defaultMetallic = (int)v[3];
		defaultRoughness = (int)v[4];
		defaultScale = (int)v[7];
		defaultOpacity = (int)v[8];

		/* reset values */
		selectedGrain = -1;
		selectedPreset = -1;

		// Intent.getInt returns 0 for a missing extra, which the check below treats like a missing
		// size.
		int width = -1, height = -1;
		if (extras != null) {
			width = extras.getInt("CANVAS_SETTINGS_CURRENT_WIDTH");
			height = extras.getInt("CANVAS_SETTINGS_CURRENT_HEIGHT");
		}

		// A missing or non-positive size falls back to the display size; either way the size is
		// not clamped here.
		if (width <= 0 || height <= 0) {
			Point currentSize = ArtRageUtil.getDisplaySize();
			width = currentSize.x;
			height = currentSize.y;
		}

		mWidth = width;
		mHeight = height;

		// Grain pixels are copied into a bitmap of the reported size. If the copy fails, or no
		// size is reported, the bitmap is filled with a fixed colour instead.
		if (v[5] > 0 && v[6] > 0) {
			selectedGrainBmp = Bitmap.createBitmap((int) v[5], (int) v[6], Bitmap.Config.ARGB_8888);
			// The base class fills the bitmap; false means the grain pixels could not be read.
			if (GetCanvasGrainBitmap(selectedGrainBmp) == false) {
				ArtRageUtil.logWarning("COULDNT GET GRAIN BITMAP");
				selectedGrainBmp.eraseColor(0x00fffffa);
			}
		} else {
			// A 1×1 bitmap keeps selectedGrainBmp non-null, so setGrainImage's bitmap branch still
			// runs.
			selectedGrainBmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			selectedGrainBmp.eraseColor(0x00fffffa);
		}
	}

	/**
	 * Locks the controls the open canvas cannot change: name, dimensions and orientation. They are
	 * dimmed and script recording is hidden.
	 */
	private void disableSettings() {
		((TextView) findViewById(android.support.v4.R.id.title)).setText(R.string.canvas_settings);
		
		if (nameEditText != null) {
			nameEditText.setClickable(false);
			nameEditText.setTypeface(Typeface.DEFAULT_BOLD);
			nameEditText.setFocusable(false);
			nameEditText.setBackgroundDrawable(null);
			nameEditText.setAlpha(0.7f);
		}
		
		// Only click handling is removed from the dimensions row; the label is dimmed below.
		findViewById(R.id.paintingDimensions).setClickable(false);
		findViewById(R.id.change_orientation).setClickable(false);
		findViewById(R.id.change_orientation).setEnabled(false);
		
		findViewById(R.id.paintingDimensionsText).setAlpha(0.7f);
		findViewById(R.id.change_orientation).setAlpha(0.6f);
		
		if (findViewById(R.id.recordScript) != null) {
			findViewById(R.id.recordScript).setVisibility(View.GONE);
		}
	}

	/**
	 * Saves the current control state under the preference keys; getDefaultValues reads it back
	 * the next time a new painting is started.
	 */
	private void setDefaultValues() {
		SharedPreferences.Editor editor = ArtRageUtil.preferences.edit();

		editor.putInt(roughness, ((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).getProgress());
		editor.putInt(metallic, ((CustomSeekBar) findViewById(R.id.metallic_bar_np)).getProgress());
		editor.putInt(scale, ((CustomSeekBar) findViewById(R.id.scale_bar_np)).getProgress());
		editor.putInt(opacity, ((CustomSeekBar)findViewById(R.id.opacity_bar_np)).getProgress());

		// Saving both indices keeps the mutual exclusion: a saved preset comes with a grain of -1.
		editor.putInt(grainId, selectedGrain);
		editor.putInt(presetId, selectedPreset);

		// The colour is stored packed, so getDefaultValues can turn it back into HSV through
		// colorToHSV.
		editor.putInt(col, Color.HSVToColor(hsl));
		
		editor.putInt(widthKey, mWidth);
		editor.putInt(heightKey, mHeight);

		// commit writes synchronously, so the values are stored before the activity finishes.
		editor.commit();
	}

	/**
	 * Finds the first free untitled name: for example, if untitled.ptg and untitled1.ptg exist,
	 * the name becomes untitled2.
	 */
	private void setUniquePaintingName() {
		// find unique name

		String savePath = ArtRageUtil.saveDir;
		File dir = new File(savePath);
		// Makes the save directory if needed so the existence checks have a directory to look in.
		if (!dir.exists()) { dir.mkdir(); }

		File temp = new File(savePath + (String) mContext.getText(R.string.untitled) + ".ptg");
		// The path is built by joining the save directory and the name directly, with no separator
		// added.
		for (int i = 1; temp.exists(); i++){
			temp = new File(savePath + (String) mContext.getText(R.string.untitled) + i + ".ptg");
		}

		// The ".ptg" extension (four characters) is stripped before the name is shown.
		if (nameEditText != null) {
			nameEditText.setText(temp.getName().substring(0,temp.getName().length() - 4));
		}
	}

	/**
	 * The single place where the size label and the open dimensions popup are updated with a new
	 * size. It does no clamping, so the orientation swap and size presets are stored as given.
	 */
	private void setPaintingSize(int width,int height) {
		((TextView)findViewById(R.id.paintingDimensionsText)).setText(": "+width+" x "+height);
		mWidth = width;
		mHeight = height;
		{
			// The dimensions popup is created lazily and may have been replaced, so its fields are
			// checked before they are written.
			if (dimensionsPopUp != null &&dimensionsPopUp.findViewById(R.id.width) != null && dimensionsPopUp.findViewById(R.id.height) != null) {
				((EditText)dimensionsPopUp.findViewById(R.id.width)).setText(""+mWidth);
				((EditText)dimensionsPopUp.findViewById(R.id.height)).setText(""+mHeight);
			}
		}
	}

	/**
	 * These platform listener callbacks only log; the custom sliders report through seekListener.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		ArtRageUtil.logWarning("onProgressChanged");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		ArtRageUtil.logWarning("onStartTrackingTouch");
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		ArtRageUtil.logWarning("onStopTrackingTouch");
	}


	/**
	 * Renders the preview from the current state: the colour channels from hsl, the grain in
	 * grainBitmap, and each slider's progress divided by 100 (progress 50 becomes 0.5).
	 */
	private void renderCanvasProxyWithGrainBitmap() {
		int colour = Color.HSVToColor(hsl);

		// The sliders are read from the views, not from fields, so the preview always follows what
		// is on screen.
		float m = ((CustomSeekBar) findViewById(R.id.metallic_bar_np)).getProgress()/ 100f;
		float r = ((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).getProgress() / 100f;
		float s = ((CustomSeekBar) findViewById(R.id.scale_bar_np)).getProgress()/ 100f;
		float o = ((CustomSeekBar)findViewById(R.id.opacity_bar_np)).getProgress() / 100f;

		// On success only the preview view is invalidated; on failure the old image stays and a
		// warning is logged.
		if (RenderCanvasProxyImageWithBitmap(Color.red(colour), Color.green(colour), Color.blue(colour), grainBitmap, m, r, s, o)) {
			findViewById(R.id.canvas_preview).invalidate();
		} else {
			ArtRageUtil.logWarning("couldnt render canvas proxy with bitmap");
		}
	}

	public void onCanvasClick(View view) {
	}

	/**
	 * Every button on the screen routes here by view id. Nothing responds until setupCanvasPresets
	 * has set presetsLoaded.
	 */
	public void onClick(View view) {
		if (presetsLoaded) {
			// One builder, used only by the cases that build a dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			switch (view.getId()) {
				case R.id.cancel_button:
					// Finishes without calling setResult, so the caller receives the default
					// cancelled result.
					findViewById(R.id.busy).setVisibility(View.VISIBLE);
					finish();
					break;
				case R.id.change_orientation:
					// Swaps width and height, for example 1024×768 becomes 768×1024.
					setPaintingSize(mHeight,mWidth);
					break;
				case R.id.colour_button:
					// Before showing, the markers are synced to the committed colour, and both the
					// working and old copies are reset to it, so earlier unconfirmed edits do not
					// reappear.
					updateCurrentColor();
					hsl_tmp[0] = hsl[0];
					hsl_tmp[1] = hsl[1];
					hsl_tmp[2] = hsl[2];

					hsl_old[0] = hsl[0];
					hsl_old[1] = hsl[1];
					hsl_old[2] = hsl[2];

					((ImageView) colourPopUp.findViewById(R.id.old_colour_indicator)).setBackgroundColor(Color.HSVToColor(hsl));
					((ImageView) colourPopUp.findViewById(R.id.new_colour_indicator)).setBackgroundColor(Color.HSVToColor(hsl));
					// Checked before each show, because showing a dialog from a finishing activity
					// can fail.
					if (isFinishing() == false) {
						colourDialog.show();
					}
					break;
				case R.id.done_button:
					// Done applies to the open canvas or starts a new painting, depending on the
					// mode.
					if (forCanvasSettings) {
						changeCanvasWithCurrentSettings();
					} else {
						loadWithCurrentSettings();
					}
					break;
				// Shows the installed grains in a grid; picking one updates the swatch and, if the
				// base class accepts the index, the selection and preview.
				case R.id.grains_button: {
					builder.setTitle(R.string.grains);
					FrameLayout layout = new FrameLayout(mContext);
					GridView gv = new GridView(mContext);
					if (inflater == null) {
						inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
					}
					// Reuses the preset popup layout for its grid; the loading icon is hidden,
					// since grain thumbnails come from assets.
					layout = (FrameLayout) inflater.inflate(R.layout.canvas_presets_popup, new FrameLayout(mContext),false);
					gv = (GridView) layout.findViewById(R.id.presets_grid);

					// The adapter indexes the same grainFiles list as selectedGrain, so grid
					// positions equal the stored indices.
					gv.setAdapter(new GrainAdapter(mContext, grainFiles));
					layout.findViewById(R.id.loading_icon).setVisibility(View.GONE);
					builder.setView(layout);
					builder.setNegativeButton(R.string.cancel, null);
					final AlertDialog dialog = builder.create();

					gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> l, View view,int position, long id) {
							String grainName = grainFiles.get(position);
							try {
								grainImage.setBackgroundDrawable(tiledGrain(grainName));
							} catch (IOException e) {
								e.printStackTrace();
							}
							// The selection changes only when SetGrainImageByIndex reports
							// success, but the swatch above has already changed either way.
							if (SetGrainImageByIndex(position, null)) {
								selectedGrain = position;
								selectedPreset = -1;
								renderCanvasProxyWithGrainBitmap();
							}
							dialog.dismiss();
						}
					});
					if (false == isFinishing()) {
						dialog.show();
					}
					// Set after show; it still takes effect because the dialog stays open.
					dialog.setCanceledOnTouchOutside(true);
					break;
				}
				case R.id.paintingDimensions: {
					builder.setTitle(R.string.painting_size);
					
			    	// The popup is inflated anew each time; the field points at the newest one, so
			    	// setPaintingSize updates the fields currently on screen.
			    	dimensionsPopUp = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.new_painting_dimensions, new LinearLayout(mContext),false);
			    	((TextView)dimensionsPopUp.findViewById(R.id.max_size_painting_text_view)).setText("(" + getResources().getString(R.string.max_size_painting) + " 2048 x 2048)");
										
			    	((EditText)dimensionsPopUp.findViewById(R.id.width)).setText(""+mWidth);
					((EditText)dimensionsPopUp.findViewById(R.id.height)).setText(""+mHeight);

					((EditText)dimensionsPopUp.findViewById(R.id.width)).setImeOptions(EditorInfo.IME_ACTION_NEXT);

					// The typed values are applied only through finishChangingPaintingDimensions,
					// from OK or from the keyboard's Done action.
					builder.setView(dimensionsPopUp);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishChangingPaintingDimensions();
						}
					});

					builder.setNegativeButton(R.string.cancel, null);

					// The swap button in the popup swaps only the text in the fields; nothing
					// changes until the values are applied.
					if (dimensionsPopUp.findViewById(R.id.change_orientation_in_popup) != null) {
						dimensionsPopUp.findViewById(R.id.change_orientation_in_popup)
								.setOnClickListener(new View.OnClickListener() {

					        	    @Override
					                public void onClick(View view) {
					        	    	// The height text is saved first, since the next line
					        	    	// overwrites it.
					        	    	String oldHeight = ((EditText) dimensionsPopUp.findViewById(R.id.height)).getText().toString();
					        	    	
					        	    	((EditText) dimensionsPopUp.findViewById(R.id.height)).setText(((EditText) dimensionsPopUp.findViewById(R.id.width)).getText().toString());
					        	    	
					        	    	((EditText) dimensionsPopUp.findViewById(R.id.width)).setText(oldHeight);

					        	    }
					            });
					}

					// Created before the editor listeners are added, since
					// finishChangingPaintingDimensions dismisses this dialog.
					dimensionsDialog = builder.create();
					
					((EditText) dimensionsPopUp.findViewById(R.id.width)).setOnEditorActionListener(new EditText.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							// The keyboard's Done applies the size just as OK does.
							if(actionId == EditorInfo.IME_ACTION_DONE) {
								finishChangingPaintingDimensions();
							}
							// Returning false leaves the action to the default handling as well.
							return false;
						}
					});


					((EditText) dimensionsPopUp.findViewById(R.id.height)).setOnEditorActionListener(new EditText.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							if(actionId == EditorInfo.IME_ACTION_DONE) {
								finishChangingPaintingDimensions();
							}
							return false;
						}
					});
					
					dimensionsDialog.setCanceledOnTouchOutside(true);
					if (isFinishing() == false) {
						dimensionsDialog.show();
					}
					// Asks for the soft keyboard to be shown with the dialog so the size can be
					// typed straight away.
					dimensionsDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);// show
																															// keyboard

					break;
				}
				case R.id.paintintName:
					// The name can only be edited for a new painting.
					if (forCanvasSettings == false) {
						showNamePopUp(false,"");
					}
					break;
				case R.id.presets_button:
					// The first press loads the preset previews in a background task, which opens
					// the dialog when done; later presses open it directly.
					if (presetsDialog != null) {
						if (canvasPresetsLoaded) {
							if (false == isFinishing()) {
								presetsDialog.show();
							}
						} else {
							// presetsDialog is created in setupCanvasPresets, which runs before
							// presetsLoaded allows any click.
							new PresetsLoadTask().execute();
						}
					}
					break;
				case R.id.recordScript: {
					// Only toggled here; loadWithCurrentSettings reads the selected state.
					if (findViewById(R.id.recordScript) != null) {
						((CustomCheckbox)findViewById(R.id.recordScript)).toggle();
					}

					break;
				}
				case R.id.reset_button:
					// Reset is saved immediately, so the reset values also become the next
					// starting values.
					resetSettings();
					setDefaultValues();
					break;
				case R.id.size_presets: {
					// Picks a size from the saved presets; the chosen preset's size is applied
					// without clamping.
					PresetDialog dialog = new PresetDialog(this,"CANVAS_SIZE_PRESETS");
					dialog.setCanvasSize(mWidth, mHeight);
					dialog.setListener(new ValueCallback() {
						@Override
                        public void onResult(Object value) {
                            // Values of any other type are ignored.
                            if (value instanceof Preset) {
	                            setPaintingSize(((Preset)value).getWidth(),((Preset)value).getHeight());
                            }
						}

						@Override
                        public void onCancel() {

                        }
					});
					break;
				}
			}
		}
	}

	/**
	 * Applies the typed size: non-digits are dropped, for example "1,280px" becomes 1280. An empty
	 * field, or digits beyond the int range, makes parseInt throw, and the screen-derived default
	 * size is used instead; the result is then clamped and shown.
	 */
	private void finishChangingPaintingDimensions() {

		// Removing every non-digit also removes a minus sign, so negative numbers cannot be typed
		// in.
		String newWidth = ((EditText) dimensionsPopUp.findViewById(R.id.width)).getText().toString().replaceAll("[^\\d]", "");
		String newHeight = ((EditText) dimensionsPopUp.findViewById(R.id.height)).getText().toString().replaceAll("[^\\d]", "");

		// The width is assigned before the height is parsed, but the fallback replaces both.
		try {
			mWidth = Integer.parseInt(newWidth);
			mHeight = Integer.parseInt(newHeight);
		} catch (NumberFormatException ex) {
			// Same rule as the starting size in onCreate, from the display metrics.
			DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
			mWidth = metrics.widthPixels;
			mHeight = metrics.heightPixels;


			if (mWidth > MAX_DIMENSION || mHeight > MAX_DIMENSION) {

				if (MainActivity.displayScale > 3.0f) {
					mWidth = mWidth / 3;
					mHeight = mHeight / 3;
				} else {
					mWidth = mWidth / 2;
					mHeight = mHeight / 2;
				}
			}
		}

		// Example: 3000×200 becomes 1024×400.
		clampPaintingSize();

		setPaintingSize(mWidth, mHeight);

		// dimensionsDialog was assigned when this popup was built, so it is the one on screen.
		dimensionsDialog.dismiss();
	}

	/**
	 * Keeps each side within MINSIZE..MAX_CANVAS_SIZE independently, for example 300×5000 becomes
	 * 400×1024; the aspect ratio is not kept.
	 */
	private void clampPaintingSize() {
		mWidth = Math.max(MINSIZE, Math.min(MAX_CANVAS_SIZE, mWidth));
		mHeight = Math.max(MINSIZE, Math.min(MAX_CANVAS_SIZE, mHeight));
	}

	private List<ScreenSizeEntry> installDefaultSizePresets() {
		List<ScreenSizeEntry> pl = new ArrayList<>();

		if (ArtRageUtil.preferences.getBoolean("CANVAS_SIZE_DEFAULT_PRESETS_INSTALLED",false) == false) {
			pl = ScreenSizeEntry.buildSizeList(getResources().getStringArray(R.array.canvas_size_presets));

			// sort
			Collections.sort(pl, new ScreenSizeEntry.NameComparator());

			Editor editor = ArtRageUtil.preferences.edit();
			{
				Set<String> canvasSizes =  ArtRageUtil.preferences.getStringSet("CANVAS_SIZE_PRESETS", null);
				if (canvasSizes == null) {
					canvasSizes = new HashSet<String>();
				}
				canvasSizes.addAll(ScreenSizeEntry.toStringSet(pl));
				editor.putStringSet("CANVAS_SIZE_PRESETS", canvasSizes);
			}
			editor.commit();
		}

        Editor editor = ArtRageUtil.preferences.edit();
		editor.putBoolean("CANVAS_SIZE_DEFAULT_PRESETS_INSTALLED", true);
		editor.commit();

		return pl;
	}

	/**
	 * Resets the colour to a fixed value and the sliders to the default* fields. Those fields hold
	 * the values loaded from preferences or from the canvas when the screen opened, not fixed
	 * constants.
	 */
	private void resetSettings() {
		// Writes into hsl directly; the colour dialog's working copy is refreshed when it next
		// opens.
		Color.colorToHSV(0x00fffffa, hsl);
		updateCurrentColor();
		((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).setProgress(defaultRoughness);
		((CustomSeekBar) findViewById(R.id.metallic_bar_np)).setProgress(defaultMetallic);
		((CustomSeekBar) findViewById(R.id.scale_bar_np)).setProgress(defaultScale);
		((CustomSeekBar) findViewById(R.id.opacity_bar_np)).setProgress(defaultOpacity);

		// The default grain replaces any preset, and the preset selection is cleared.
		selectedGrain = defaultGrainIndex;
		selectedPreset = -1;
		
		// The size is recomputed only for a new painting; the canvas size in settings mode is
		// locked.
		if (forCanvasSettings == false) {
			DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
			mWidth = metrics.widthPixels;
			mHeight = metrics.heightPixels;
			
			if (mWidth > MAX_DIMENSION || mHeight > MAX_DIMENSION) {

				if (MainActivity.displayScale > 3.0f) {
					mWidth = mWidth / 3;
					mHeight = mHeight / 3;
				} else {
					mWidth = mWidth / 2;
					mHeight = mHeight / 2;
				}
			}
			// The starting size again, clamped as in onCreate.
			clampPaintingSize();
			
			setPaintingSize(mWidth, mHeight);
		}
		// Loads the default grain first, so that grainBitmap holds it when the swatch is built.
		SetGrainImageByIndex(defaultGrainIndex, null);
		
		// The swatch reads grainBitmap after the load above.
		BitmapDrawable dbd = new BitmapDrawable(getResources(), grainBitmap);
		dbd.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
		grainImage.setBackgroundDrawable(dbd);
		
		renderCanvasProxyWithGrainBitmap();
	}

	/**
	 * Positions the dialog markers and tints the swatches from the committed hsl; the colour
	 * dialog view is built, and background set, before the first call.
	 */
	private void updateCurrentColor() {

		// The hue maps across 250 scaled pixels plus a 3-pixel offset: hue 180 at scale 2 gives
		// 180/360·500 + 6 = 256.
		hue_selector.setX(Math.max(0, Math.min(250f * MainActivity.displayScale, ((hsl[0]) / 360f) * 250f * MainActivity.displayScale)) + 3 * MainActivity.displayScale);
		// Saturation gives x, and value, inverted, gives y, both over 250 scaled pixels, centred
		// as in colourTouch.
		colour_selector.setX(Math.max(0, Math.min(250f * MainActivity.displayScale, hsl[1] * 250f * MainActivity.displayScale)) - (colour_selector.getWidth() == 0 ? (7 * MainActivity.displayScale) : (colour_selector.getWidth() / 2)) + 10f * MainActivity.displayScale);
		colour_selector.setY(Math.max(0, Math.min(250f * MainActivity.displayScale,(1f - hsl[2]) * 250f * MainActivity.displayScale)) - (colour_selector.getHeight() == 0 ? (7f * MainActivity.displayScale) : (colour_selector.getHeight() / 2)) + 10f * MainActivity.displayScale);
		
		// The swatch shows the pure hue at full saturation and value, matching colourTouch.
		float[] hslm = new float[]{ hsl[0], 1f, 1f };
		background.setColor(Color.HSVToColor(hslm));

		((ImageView) findViewById(R.id.color_image)).setBackgroundColor(Color.HSVToColor(hsl));
	}

	/**
	 * Returns the new surface settings for the open canvas. Size and name are not sent, since they
	 * are locked in this mode.
	 */
	private void changeCanvasWithCurrentSettings() {
		findViewById(R.id.busy).setVisibility(View.VISIBLE);

		// Saved first, so the next new painting starts from these values.
		setDefaultValues();

		// Extras are the colour as an HSV float array, the grain and preset indices and the four
		// sliders as 0–1 floats.
		Intent canvasData = new Intent(mContext, MainView.class);
		canvasData.putExtra("forCanvas", true);
		canvasData.putExtra("hsl", hsl);
		canvasData.putExtra("grain", selectedGrain);
		canvasData.putExtra("presetIndex", selectedPreset);
		// Casting before dividing gives a float result, so 37 becomes 0.37 rather than 0.
		canvasData.putExtra("roughness",(float) ((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).getProgress() / 100f);
		canvasData.putExtra("metallicity",(float) ((CustomSeekBar) findViewById(R.id.metallic_bar_np)).getProgress() / 100f);
		canvasData.putExtra("scale", (float) ((CustomSeekBar) findViewById(R.id.scale_bar_np)).getProgress() / 100f);
		canvasData.putExtra("opacity",(float) ((CustomSeekBar) findViewById(R.id.opacity_bar_np)).getProgress() / 100f);

		setResult(Activity.RESULT_OK, canvasData);

		finish();
	}

	/**
	 * Returns the settings for a new painting. It does nothing until setupCanvasPresets has
	 * finished, so an early Done press is ignored.
	 */
	private void loadWithCurrentSettings() {
		// The busy view is shown only once the result will be sent.
		if (finishedLoading) {
			findViewById(R.id.busy).setVisibility(View.VISIBLE);

			String name = "";
			if (nameEditText != null) {
				// remove all unwanted characters
				name = nameEditText.getText().toString();
				// Characters not allowed in file names are removed, for example "a/b:c" becomes
				// "abc".
				name = name.replace("\\", "");
				name = name.replace("/", "");
				name = name.replace(":", "");
				name = name.replace("*", "");
				name = name.replace("?", "");
				name = name.replace("\"", "");
				name = name.replace("<", "");
				name = name.replace(">", "");
				name = name.replace("|", "");
				name = name.replace("^", "");
				name = name.replace(";", "");

				nameEditText.setText(name);

				// A name that is empty after cleaning gets the next free untitled name.
				if (nameEditText.getText().toString().compareTo("") == 0) {
					setUniquePaintingName();
					name = nameEditText.getText().toString();
				}
			} else {
				name = getResources().getString(R.string.untitled);
			}

			// Saved before the result is built, as in changeCanvasWithCurrentSettings.
			setDefaultValues();

			Intent newPaintingData = new Intent(mContext, MainView.class);
			newPaintingData.putExtra("forCanvas", false);
			newPaintingData.putExtra("hsl", hsl);
			newPaintingData.putExtra("grain", selectedGrain);
			newPaintingData.putExtra("width", mWidth);
			newPaintingData.putExtra("height", mHeight);
			newPaintingData.putExtra("name", name);
			newPaintingData.putExtra("presetIndex", selectedPreset);
			newPaintingData.putExtra("roughness",(float) ((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).getProgress() / 100f);
			newPaintingData.putExtra("metallicity", (float) ((CustomSeekBar) findViewById(R.id.metallic_bar_np)).getProgress() / 100f);
			newPaintingData.putExtra("scale", (float) ((CustomSeekBar) findViewById(R.id.scale_bar_np)).getProgress() / 100f);
			newPaintingData.putExtra("opacity",(float) ((CustomSeekBar) findViewById(R.id.opacity_bar_np)).getProgress() / 100f);
			newPaintingData.putExtra("REQUEST_CODE", 5);

			boolean recordScript = false;
			// The record flag counts only when the checkbox is present and visible; otherwise it
			// is false.
			if (findViewById(R.id.recordScript) != null && findViewById(R.id.recordScript).getVisibility() == View.VISIBLE) {
				recordScript = ((CustomCheckbox) findViewById(R.id.recordScript)).isSelected();
			}
			ArtRageUtil.logDebug("################################################## recordScript: " + (recordScript ? "true" : "false"));
			newPaintingData.putExtra("recordScript", recordScript);

			// The result goes back to the activity that started this one, which reads the extras
			// above.
			setResult(Activity.RESULT_OK, newPaintingData);


            // The main canvas view is hidden before this screen closes.
            MainActivity.mainView.showCanvas(false); // hide canvas

			finish();
		}
	}

	ScrollView colourPopUp;

	/**
	 * Asks for a painting name. currentPaintingName pre-fills the field when it is not empty,
	 * otherwise the shown name is used. nameNotUnique changes the title and disables OK.
	 */
	private void showNamePopUp(boolean nameNotUnique, String currentPaintingName) {
		// Without the action bar name field there is nothing to set.
		if (nameEditText == null) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle((nameNotUnique ? R.string.painting_name_not_unique : R.string.name));

		if (inflater == null) {
			inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}
		final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.painting_name_check, new LinearLayout(mContext), false);

		final String name = nameEditText.getText().toString();
		final EditText nameField = ((EditText) layout.findViewById(R.id.paintingNameCheck));
		// compareToIgnoreCase with "" is 0 only for an empty string.
		nameField.setText(currentPaintingName.compareToIgnoreCase("") == 0 ? name : currentPaintingName);
		
		
		builder.setView(layout);
		builder.setNegativeButton(R.string.cancel, null);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Each confirmation first clears the overwrite flag; only the Overwrite choice
				// below sets it again.
				Editor editor = ArtRageUtil.preferences.edit();
                editor.putBoolean("OVERWRITE_THIS_TIME", false);
                editor.commit();
                final String newName = nameField.getText().toString();
                // A free name is applied at once; an existing file leads to the
                // rename-or-overwrite choice.
                if (doesPaintingNameExist(newName) == false) {
					nameEditText.setText(newName);
				} else {
					ArtRageUtil.logWarning("exists");
					AlertDialog.Builder builder = new AlertDialog.Builder(NewPaintingActivity.this);
					builder.setTitle(R.string.rename_painting);
					builder.setMessage(R.string.duplicate_item_message);
					// Rename reopens this dialog pre-filled with the rejected name.
					builder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
							showNamePopUp(false, newName);
                        }
						
					});
					// Overwrite keeps the name and records the choice in preferences for the code
					// that saves the painting.
					builder.setNegativeButton(R.string.overwrite, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            nameEditText.setText(newName);

                            // Committed right away, so the flag is stored before the dialog
                            // closes.
                            Editor editor = ArtRageUtil.preferences.edit();
                            editor.putBoolean("OVERWRITE_THIS_TIME", true);
                            editor.commit();
                        }
						
					});
					AlertDialog duplicateDialog = builder.create();
					
					duplicateDialog.setCanceledOnTouchOutside(true);
					
					if (false == isFinishing()) {
						duplicateDialog.show();
					}
				}
            }
        });
		final AlertDialog dialog = builder.create();
		
		// The Enter key confirms, just like pressing OK.
		nameField.setOnKeyListener(new View.OnKeyListener() {
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            if (event.getAction() == KeyEvent.ACTION_DOWN) {
	            	switch (keyCode) {
	            	case KeyEvent.KEYCODE_ENTER:
	            		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	            		return true;
	            	}
	            }
	            return false;
	        }
	    });
		
		// Uses the filename filter shared from MainActivity.
		nameField.setFilters(new InputFilter[]{ MainActivity.filenameFilter });
		
		dialog.setCanceledOnTouchOutside(true);
		
		if (false == isFinishing()) {
			dialog.show();
		}
		// getButton is checked for null because the buttons may not exist when the dialog was not
		// shown.
		if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null && nameNotUnique) {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		}
		
		// Asks for the soft keyboard to be shown with the dialog.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); // show keyboard
	}

	/**
	 * Checks for "<save dir>/<name>.ptg"; for example, the name "Sky" checks Sky.ptg.
	 */
	private boolean doesPaintingNameExist(String paintingName) {
		File file = new File(ArtRageUtil.saveDir + "/" + paintingName + ".ptg");
		if ( file.exists() ) {
			return true;
		}
		return false;
	}

	/**
	 * The overrides below fill in callbacks declared by the base class; this screen does not act
	 * on them, and most are empty or only log.
	 */
	@Override
	void showToast(String string) {
	}

	@Override
	void showToast(int stringId) {
	}

	@Override
	public void hideColourPreview() {
	}

	@Override
	public void changeColourUI(int[] colourUI, boolean update) {
	}

	/**
	 * Rebuilds the layout for the new configuration without recreating the activity: the slider,
	 * name, colour and record state is saved, a fresh layout is set, and everything is restored
	 * and wired up again.
	 */
	@SuppressWarnings("deprecation")
    @Override
	public void onConfigurationChanged(Configuration newConfig) {

		// The rebuild runs only while the flag is false.
		if (currentlyChangingOrientation == false) {
			// Values are read from the old views before setContentView replaces them.
			int roughValue = ((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).getProgress();
			int metallicValue = ((CustomSeekBar) findViewById(R.id.metallic_bar_np)).getProgress();
			int scaleValue = ((CustomSeekBar) findViewById(R.id.scale_bar_np)).getProgress();
			int opacityValue = ((CustomSeekBar)findViewById(R.id.opacity_bar_np)).getProgress();
			
			String name = "";
			if (nameEditText != null) {
				name = nameEditText.getText().toString();
			}
			
			// The colour is copied because setGrainImage, run after the new layout is set, may
			// change hsl through a preset.
			float[] cHSL = new float[]{ hsl[0], hsl[1], hsl[2] };
					
			boolean recordScript = false;
			if (findViewById(R.id.recordScript) != null && findViewById(R.id.recordScript).getVisibility() == View.VISIBLE) {
				recordScript = ((CustomCheckbox) findViewById(R.id.recordScript)).isSelected();
			}
			
			
			// The superclass call comes after the old state is read.
			super.onConfigurationChanged(newConfig);

			// From here on, findViewById returns views from the new layout.
			setContentView(R.layout.new_painting_parity);
			setGrainImage();

			DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
			screenWidth = metrics.widthPixels;
			screenHeight = metrics.heightPixels;

            // The pixel sizes read just above are replaced by the configuration's dp sizes.
            screenWidth = newConfig.screenWidthDp;
            screenHeight = newConfig.screenHeightDp;

			findViewById(R.id.busy).setVisibility(View.GONE);

			((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).setOnSeekBarChangeListener(seekListener);
			((CustomSeekBar) findViewById(R.id.metallic_bar_np)).setOnSeekBarChangeListener(seekListener);
			((CustomSeekBar) findViewById(R.id.scale_bar_np)).setOnSeekBarChangeListener(seekListener);
			((CustomSeekBar)findViewById(R.id.opacity_bar_np)).setOnSeekBarChangeListener(seekListener);
	
			((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).setProgress(roughValue);
			((CustomSeekBar) findViewById(R.id.metallic_bar_np)).setProgress(metallicValue);
			((CustomSeekBar) findViewById(R.id.scale_bar_np)).setProgress(scaleValue);
			((CustomSeekBar)findViewById(R.id.opacity_bar_np)).setProgress(opacityValue);
			if (nameEditText != null) {
				nameEditText.setText(name);
			}
			hsl[0] = cHSL[0];
			hsl[1] = cHSL[1];
			hsl[2] = cHSL[2];
	
			// The new layout's buttons are enabled here, since setupCanvasPresets may not run
			// again.
			enableButtons();
			setPaintingSize(mWidth, mHeight);
			updateCurrentColor();
			
			renderCanvasProxyWithGrainBitmap();
	
	
			// If setup had not finished, it runs again on the new layout.
			if (finishedLoading == false) {
				setupCanvasPresets();
			}
	
			if (findViewById(R.id.recordScript) != null) {
				findViewById(R.id.recordScript).setSelected(recordScript);
			}

			hideOrShowScripting();
	
			// forCanvasSettings() resets both indices to -1 through getCanvasValues, so the
			// current choices are kept and restored around the call.
			if (forCanvasSettings == true) {
				int keptGrain = selectedGrain;
				int keptPreset = selectedPreset;
				forCanvasSettings();
				selectedGrain = keptGrain;
				selectedPreset = keptPreset;
			}
			
			// The new preview view needs its own layout listener to get a preview bitmap.
			addPreviewLayoutChangeListener();
			
			// Sets the flag back to false once the rebuild is complete.
			currentlyChangingOrientation = false;
		}
	}

	/**
	 * Shows presetsPopup in a new dialog; a pick applies the preset, clears the grain and closes
	 * that dialog.
	 */
	public void showCanvasPresets() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.canvas_presets);
		builder.setView(presetsPopup);
		builder.setNegativeButton(R.string.cancel, null);

		final AlertDialog dialog = builder.create();
		if (false == isFinishing()) {
			dialog.show();
		}

		/* adjusts values to selected preset */
		presetsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View view, int position, long id) {
				adjustValuesByPreset(position);
				
				selectedGrain = -1;
				selectedPreset = position;

				dialog.dismiss();
			}
		});
	}

	/**
	 * Applies a preset by its position in the installed canvas listing: the listing's file name,
	 * minus its last four characters, is passed to GetPresetValues. Positions outside the listing
	 * do nothing.
	 */
	private void adjustValuesByPreset(int position) {
		
		String[] folderContents = null;
		try {
			// A failed listing leaves everything unchanged.
			folderContents = getResources().getAssets().list("Resources_NDK" + File.separator + "Canvases" + File.separator + "Installed");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		if (position < folderContents.length) {
			
			// Example: "Oil.cpr.mp3" is looked up as "Resources_NDK/Canvases/Installed/Oil.cpr".
			long[] v = GetPresetValues("Resources_NDK/Canvases/Installed/" +
									folderContents[position].substring(0, folderContents[position].length()-4));

			// Seven values are expected: red, green, blue, metallic, roughness, scale and opacity.
			// Any other count changes nothing.
			if (v.length != 7) { return; }
			
			// The colour is applied only when every channel's magnitude is below 256.
			if (Math.abs(v[0]) < 256 && Math.abs(v[1]) < 256 && Math.abs(v[2]) < 256) {
				Color.RGBToHSV((int)v[0], (int)v[1], (int)v[2], hsl);
				findViewById(R.id.color_image).setBackgroundColor(Color.HSVToColor(hsl));
			}
			
			// Each slider is set only when its value is 100 or less; the preset's values arrive as
			// progress on the same 0–100 scale.
			if ( v[3] <= 100 ) { ((CustomSeekBar) findViewById(R.id.metallic_bar_np)).setProgress((int)v[3]); }
			if ( v[4] <= 100 ) { ((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).setProgress( (int)v[4]); }
			if ( v[5] <= 100 ) { ((CustomSeekBar) findViewById(R.id.scale_bar_np)).setProgress((int)v[5]); }
			if ( v[6] <= 100 ) { ((CustomSeekBar) findViewById(R.id.opacity_bar_np)).setProgress((int)v[6]); }

			
			// The swatch is rebuilt from grainBitmap, as after a reset, then the preview is
			// re-rendered.
			BitmapDrawable dbd = new BitmapDrawable(getResources(), grainBitmap);
			dbd.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
			grainImage.setBackgroundDrawable(dbd);
			
			renderCanvasProxyWithGrainBitmap();
		}
	}


	@Override
	public void redrawLayers() {
	}

	@Override
	public void onSamplingToolChanged() {

	}

	@Override
	public void showColourSampler(long x, long y, long width, long height, long colourSamplerIndex) {
	}

	@Override
	public void showWarningIcon(long type) {
	}

	@Override
	public void updateSelectedLayer(long selectedLayerIndex) {
	}

	@Override
	public void showProgress(long layerIndex, long progress, String layerName) {
	}

	@Override
	public void showBusy(long type) {
	}

	@Override
	public void showGeneralWarning() {
	}

	@Override
	public void showMemoryWarning() {
	}

	@Override
	public void doReassignBitmap() {
	}

	@Override
	void updateGalleryAdapter(int position) {
	}

	@Override
	public void doInvalidateRect(int left, int top, int right, int bottom) {
		ArtRageUtil.logWarning("NewPaintingActivity: doInvalidateRect");
	}

    @Override
    public void doInvalidate() {
		ArtRageUtil.logWarning("NewPaintingActivity: doInvalidate");
    }

    /**
     * A 1×1 bitmap keeps the return value non-null for callers.
     */
    @Override
	public Bitmap getBitmapForByteArray(byte[] array, boolean forMask) {
		ArtRageUtil.logWarning("getBitmapForByteArray should not happen in NewPainting");
		return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}

	@Override
	public void updateLayerOpacity(long opacity) {
	}

	@Override
	public Bitmap getBitmapForSize(long size, long selectedDimension,
			long progress, boolean x, boolean y) {
		  ArtRageUtil.logWarning("getBitmapForSize should not happen in NewPainting");
		  return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	}

	@Override
    public void updateLayerPreview(long length) {
	}

	@Override
	public void updateLayerVisibility(long length) {

    }

    GridView presetsGrid;
	FrameLayout presetsPopup;
	/**
	 * Refreshes the preset grid, for example after previews change; does nothing before an adapter
	 * has been made.
	 */
	public static void invalidate() {
		if (presetsAdapter != null) {
			presetsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Raw listing of the installed canvas folder; the preview task walks it by index.
	 */
	private String[] canvasPresetList = null;
	private String canvasPresetFolderPath = "Resources_NDK" + File.separator + "Canvases" + File.separator + "Installed";
	/**
	 * Set by PresetsLoadTask when the previews are ready; after that the presets button opens the
	 * dialog directly.
	 */
	private boolean canvasPresetsLoaded = false;
	private int presetWidth = 140, presetHeight = 140;
	/**
	 * Gates onClick: no button responds until the preset grid is set up.
	 */
	private boolean presetsLoaded = false;

	/**
	 * Lists the installed canvas presets, builds the preset dialog and its grid adapter, then
	 * attaches the slider listeners, hides the busy view and enables the buttons. Its end marks
	 * the screen as fully loaded.
	 */
	private void setupCanvasPresets() {
		canvasPresetList = null;
		try {
			canvasPresetList = getResources().getAssets().list(canvasPresetFolderPath);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A fresh list each call, since this runs again after a configuration change.
		canvasPresets = new ArrayList<Preset>();
		if (canvasPresetList != null) {
			for (int i = 0; i < canvasPresetList.length; i++) {
				// Only names longer than eight characters ending in ".cpr.mp3" are kept, so the
				// bare ".cpr.mp3" is skipped and "Oil.cpr.mp3" is kept.
				if (canvasPresetList[i] != null && canvasPresetList[i].length() > 8 && canvasPresetList[i].endsWith(".cpr.mp3")) {
					canvasPresets.add(new Preset(canvasPresetList[i], true, getResources(),""));
				}
			}
		}

		// Both preview sides use the same dimension, so thumbnails are square.
		presetWidth = (int) getResources().getDimension(R.dimen.canvas_grain_and_preset_width);
		presetHeight = (int) getResources().getDimension(R.dimen.canvas_grain_and_preset_width);

		if (inflater == null) { inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE); }
		// The popup is stored in a field so that PresetsLoadTask can hide its loading icon later.
		presetsPopup = (FrameLayout) inflater.inflate(R.layout.canvas_presets_popup, new LinearLayout(mContext), false);
		presetsGrid = (GridView) presetsPopup.findViewById(R.id.presets_grid);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.canvas_presets);
		builder.setView(presetsPopup);
		builder.setNegativeButton(R.string.cancel, null);
		presetsDialog = builder.create();
		presetsDialog.setCanceledOnTouchOutside(true);

		/* adjusts values to selected preset */
		presetsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View view,   int position, long id) {
				// A pick applies the preset's values, makes it the selection instead of any grain,
				// and closes the dialog.
				adjustValuesByPreset(position);

				selectedGrain = -1;
				selectedPreset = position;

				presetsDialog.dismiss();
			}
		});

		// The adapter is static, so invalidate() can reach it.
		if (canvasPresets != null) {
			presetsAdapter = new CanvasPresetsAdapter(mContext, canvasPresets);
			presetsGrid.setAdapter(presetsAdapter);
			presetsAdapter.notifyDataSetChanged();
			presetsLoaded = true;
		}
		
		// Set before the listeners below are attached; loadWithCurrentSettings waits for this.
		finishedLoading = true;

		/**TEXTURE (ROUGHNESS Control)**/
		((CustomNegativeSeekBar) findViewById(R.id.roughness_bar_np)).setOnSeekBarChangeListener(seekListener);

		((CustomSeekBar) findViewById(R.id.metallic_bar_np)).setOnSeekBarChangeListener(seekListener);

		((CustomSeekBar) findViewById(R.id.scale_bar_np)).setOnSeekBarChangeListener(seekListener);

		((CustomSeekBar)findViewById(R.id.opacity_bar_np)).setOnSeekBarChangeListener(seekListener);

		// Hides the busy view once setup is complete.
		findViewById(R.id.busy).setVisibility(View.GONE);

		enableButtons();
	}

	/**
	 * Builds the preset preview images off the UI thread, then marks presets as loaded and opens
	 * the preset dialog. The busy view covers the screen while it runs.
	 */
	class PresetsLoadTask extends AsyncTask<Void, Void, Void> {
		long startTime = 0;
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the background work, so the busy view shows at once.
			findViewById(R.id.busy).setVisibility(View.VISIBLE);

			startTime = new Date().getTime();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a background thread.
			return loadCanvasPresets(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onPresetsLoaded(result);
		}


		/**
		 * For each listed preset, a cached PNG preview is used when one exists; otherwise the
		 * preview is rendered through the base class and cached for later runs.
		 */
		protected Void loadCanvasPresets(Void... params) {
			int presetSize = (int) getResources().getDimension(R.dimen.canvas_grain_and_preset_width);
			// Prepares the base class's preview canvas at the thumbnail size before any preset is
			// rendered into it.
			SetupCanvasPresetProxyCanvas(presetSize, presetSize);

			if (canvasPresetList != null) {
				for (int i = 0; i < canvasPresetList.length; i++) {
					// Names of four characters or fewer are skipped, since the extension is cut
					// from the end.
					if (canvasPresetList[i].length() > 4) {
						String filePath = File.separator + canvasPresetList[i].substring(0, canvasPresetList[i].length()- 4);

						// Example: "Oil.cpr.mp3" uses "<previews dir>/Oil.cpr.png" as its cache
						// file.
						String fileForUsed = MainActivity.getCanvasPreviewsDir() + filePath+ ".png";

						// A cached preview is decoded from file instead of being rendered again.
						if (new File(fileForUsed).exists()) {
							canvasPresets.set(i, new Preset(BitmapFactory.decodeFile(fileForUsed), canvasPresetList[i], true, getResources(), ""));
                        } else {
							// A fresh bitmap for each preset, so each Preset keeps its own image.
							Bitmap presetBitmap = Bitmap.createBitmap(presetSize, presetSize,Bitmap.Config.ARGB_8888);

							// On failure the entry keeps its preview-less Preset and a warning is
							// logged.
							if (GetCanvasPresetBitmap(canvasPresetFolderPath + File.separator + canvasPresetList[i].substring(0, canvasPresetList[i].length()-4), presetBitmap)) {
								canvasPresets.set(i, new Preset(presetBitmap, canvasPresetList[i], true, getResources(), ""));

								// cache the preview as PNG
								saveCavasPresetBitmapWithoutTask(presetBitmap, fileForUsed);
							} else {
								ArtRageUtil.logWarning("Could not load Canvas Preset: " + canvasPresetList[i]);
							}
						}
					}
				}
			}
			return null;
		}

		protected void onPresetsLoaded(Void result) {
			// Runs on the UI thread after the background work; later presses of the presets button
			// open the dialog directly.
			canvasPresetsLoaded = true;

			if (presetsAdapter != null) {
				presetsAdapter.notifyDataSetChanged();
			}

			findViewById(R.id.busy).setVisibility(View.GONE);
			presetsPopup.findViewById(R.id.loading_icon).setVisibility(View.GONE);

			// The dialog opens itself once loading ends, answering the press that started the
			// task.
			if (false == isFinishing()) {
				presetsDialog.show();
			}


			ArtRageUtil.logWarning("CanvasPresetLoadingTime: " + (new Date().getTime() - startTime) + "ms");
		}

    }

	/**
	 * Grid adapter over the grain file names; each cell shows a tiled preview of the grain and a
	 * display name taken from the file name.
	 */
	class GrainAdapter extends ArrayAdapter<String> {
		private Context context;

		public GrainAdapter(Context context, ArrayList<String> grains) {
			super(context, android.R.layout.simple_dropdown_item_1line, grains);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused; a new cell is inflated only when none is given.
			if (convertView == null) {
				convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.grainslist, parent, false);
			}

			// Positions outside the list leave the cell as it is.
			if (convertView != null && position >= 0 && position < getCount()) {
				String grainName = getItem(position);
				try {
					((LinearLayout) convertView.findViewById(R.id.preview)).setBackgroundDrawable(tiledGrain(grainName));
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Only the part after the first underscore is kept, for example
				// "05_CoarseCanvas.png" gives "CoarseCanvas.png", and "a_b_c" gives "b".
				if (grainName.contains("_")) {
					grainName = grainName.split("_")[1];
				}
				if (grainName.contains(".png")) {
					grainName = grainName.replace(".png", "");
				}
				// A ".mp3" suffix is dropped as well, so "Soft.mp3" becomes "Soft".
				String displayName = grainName.contains(".mp3") ? grainName.replace(".mp3", "") : grainName;

				// insert a space before every upper case letter after the first one
				for (int i = 1; i < displayName.length(); i++) {
					// After inserting a space, i is moved past the capital letter, so "FinePaper"
					// becomes "Fine Paper" and "CoarseCanvas" becomes "Coarse Canvas".
					if (Character.isUpperCase(displayName.charAt(i))) {
						displayName = displayName.substring(0, i) + " " + displayName.substring(i, displayName.length());
						i++;
					}
				}

				((TextView) convertView.findViewById(R.id.name)).setText(getLocalizedGrainName(displayName));
			}
			return convertView;
		}

		/**
		 * Maps known display names, ignoring case, to localised string resources; any other name
		 * is returned as it is.
		 */
		private String getLocalizedGrainName(String grainName) {
			if (grainName.compareToIgnoreCase("Canvas2") == 0) {
				return getResources().getString(R.string.grain_canvas2);
			}
			if (grainName.compareToIgnoreCase("Coarse Canvas") == 0) {
				return getResources().getString(R.string.grain_coarse_canvas);
			}
			if (grainName.compareToIgnoreCase("Coarse Paper") == 0) {
				return getResources().getString(R.string.grain_coarse_paper);
			}
			if (grainName.compareToIgnoreCase("Crumpled") == 0) {
				return getResources().getString(R.string.grain_crumpled);
			}
			if (grainName.compareToIgnoreCase("Fine Canvas") == 0) {
				return getResources().getString(R.string.grain_fine_canavs);
			}
			if (grainName.compareToIgnoreCase("Fine Paper") == 0) {
				return getResources().getString(R.string.grain_fine_paper);
			}
			if (grainName.compareToIgnoreCase("Grainy") == 0) {
				return getResources().getString(R.string.grain_grainy);
			}
			if (grainName.compareToIgnoreCase("Hatching") == 0) {
				return getResources().getString(R.string.grain_hatching);
			}
			if (grainName.compareToIgnoreCase("Lumpy Paper") == 0) {
				return getResources().getString(R.string.grain_lumpy_paper);
			}
			if (grainName.compareToIgnoreCase("Mottled") == 0) {
				return getResources().getString(R.string.grain_mottled);
			}
			if (grainName.compareToIgnoreCase("Pillowing") == 0) {
				return getResources().getString(R.string.grain_pillowing);
			}
			if (grainName.compareToIgnoreCase("Soft") == 0) {
				return getResources().getString(R.string.grain_soft);
			}
			return grainName;
		}
	}

	/**
	 * Writes the preview as a PNG to the cache path; any error is logged and the preset still
	 * shows its rendered bitmap.
	 */
	private void saveCavasPresetBitmapWithoutTask(Bitmap b, String filename) {
        try {
            FileOutputStream fos = new FileOutputStream(filename);
            // PNG compression is lossless.
            b.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();

        } catch (IOException ex) {
            ArtRageUtil.logWarning("Could not write canvas preset preview PNG: IO Exception");
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
	/**
	 * Enables Done, Cancel and Reset and sets their text colour; runs after setup and after each
	 * layout rebuild, since the new layout's buttons need it too.
	 */
	private void enableButtons() {
		((Button)findViewById(R.id.done_button)).setEnabled(true);
		((Button)findViewById(R.id.cancel_button)).setEnabled(true);
		((Button)findViewById(R.id.reset_button)).setEnabled(true);
		((Button)findViewById(R.id.done_button)).setTextColor(getResources().getColor(R.color.text_dark));
		((Button)findViewById(R.id.cancel_button)).setTextColor(getResources().getColor(R.color.text_dark));
		((Button)findViewById(R.id.reset_button)).setTextColor(getResources().getColor(R.color.text_dark));
	}

	/**
	 * Makes a preview bitmap at the view size divided by the display scale, for example an 800×600
	 * view at scale 2 gives 400×300, and hands it to the base class. Views of 10 pixels or less on
	 * either side are skipped.
	 */
	private void changePreviewBitmapSize1(int viewW, int viewH) {
		if (viewW > 10 && viewH > 10) {

			// Dividing by the display scale keeps the bitmap, and the render cost, smaller than
			// the view.
			proxyCanvas = Bitmap.createBitmap((int) (viewW / MainActivity.displayScale),
					(int) (viewH / MainActivity.displayScale),
					Bitmap.Config.ARGB_8888);

			// If the base class cannot use the bitmap, a toast is shown and the bitmap is filled
			// with a fixed colour; the preview is set either way.
			if (SetupCanvasProxyImage(proxyCanvas, true)) {
				renderCanvasProxyWithGrainBitmap();
			} else {
				Toast.makeText(mContext,
						(String) mContext
								.getText(R.string.could_not_create_canvas_preview),
						Toast.LENGTH_SHORT).show();

				proxyCanvas.eraseColor(0x00fffffa);
			}
			((ImageView) findViewById(R.id.canvas_preview)).setImageBitmap(proxyCanvas);
			((ImageView) findViewById(R.id.canvas_preview)).invalidate();
		} else {
			ArtRageUtil.logWarning("changePreviewBitmapSize1 too small");
		}
	}

	private void changePreviewBitmapSize(long w, long h) {
		((ImageView) findViewById(R.id.canvas_preview)).measure(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		ArtRageUtil.logWarning("preview size: " + (findViewById(R.id.canvas_preview)).getWidth() + "/" + (findViewById(R.id.canvas_preview)).getHeight());

		boolean stretchCanvas = false;



		int shrinkBy = 1;
		if (screenWidth > MAX_DIMENSION || screenHeight > MAX_DIMENSION) {

			if (MainActivity.displayScale > 3.0f) {
				shrinkBy = 3;
			} else {
				shrinkBy = 2;
			}
		}
		int viewW, viewH;

		if ((findViewById(R.id.canvas_preview)).getWidth() > 0 && (findViewById(R.id.canvas_preview)).getHeight() > 0) {
			viewW = (findViewById(R.id.canvas_preview)).getWidth() / shrinkBy;
			viewH = (findViewById(R.id.canvas_preview)).getHeight() / shrinkBy;
		} else {
			if (screenWidth > screenHeight) {
				viewH = screenHeight;

				if (screenHeight / mContext.getResources().getDisplayMetrics().density < 420) {
					viewH = (int) (viewH - getResources().getDimension(R.dimen.ui_element_height) * 2f);
				}

				viewW = (int) (((float) screenWidth) - getResources().getDimension(R.dimen.new_painting_layout_width));
			} else {
				viewW = (int) ((float) (screenWidth));
				viewH = (int) ((float) (screenHeight) - getResources().getDimension(R.dimen.ui_element_height) * 5f);
			}

			viewH = viewH / shrinkBy;
			viewW = viewW / shrinkBy;

		}

		if (viewW > 10 && viewH > 10) {

			proxyCanvas = Bitmap.createBitmap(viewW, viewH, Bitmap.Config.ARGB_8888);

			if (SetupCanvasProxyImage(proxyCanvas,!stretchCanvas)) {
				renderCanvasProxyWithGrainBitmap();
			} else {
				Toast.makeText(mContext,
						(String) mContext
								.getText(R.string.could_not_create_canvas_preview),
						Toast.LENGTH_SHORT).show();
				proxyCanvas.eraseColor(0x00fffffa);
			}
			((ImageView) findViewById(R.id.canvas_preview)).setImageBitmap(proxyCanvas);
			((ImageView) findViewById(R.id.canvas_preview)).invalidate();
		}
	}

	@Override
	void afterRenameFile(int position, File fileInDir) {
	}

	private void hideOrShowScripting() {
	}

	@Override
	public String getCurrentSaveFile() {
			return "";
	}

	@Override
	public void setCurrentSaveFile(String fileName) {
	}
}
