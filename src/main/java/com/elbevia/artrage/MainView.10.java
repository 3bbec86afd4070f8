package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, MainViewListener {

	public Context			mContext;

	public int				currentPaintingWidth;
	public int				currentPaintingHeight;	

	protected Bitmap		mBitmap;
	

	protected ArtEngineBridge			mActivityCallback;
 
	boolean					lockRotation;

	protected FrameLayout	fullLayout;
	protected Timer			t;

	static boolean			waitingForGesture;
	Timer					startWaitForGestureTimer;
	
	boolean					waitingForToolChange;
	Timer					startWaitForToolChangeTimer;
	
	boolean					isTmpSampling;
	
	/**
	 * Static, so every MainView shares these lists. Events wait here until moveTempEventsToBuffer
	 * hands them to inputBuffer.
	 */
	private static List<float[]> tmpInputBuffer = new ArrayList<float[]>();
	private static List<float[]> inputBuffer = new ArrayList<float[]>();
	ToolSettingsPanel		settingsManager;

	private final int MAX_DELTA_FOR_COLOUR_SAMPLING;
	protected ImageView		canvasImage;
	Matrix	canvasMatrix = new Matrix();
	public int				currentAction							= 0;
	float[]					lastDownEvent;

	protected RefsCanvasView			refsCanvas;
	protected LinearLayout				refsCanvasContainer;

	PresetAdapter			presetAdapter;
	
	private class SaveAndSharePtgTask extends AsyncTask<Void, Void, Void> {
		String shareName = "";
		File	paintingFile;
		
	    @Override
	    protected void onPreExecute() {
			doSavePaintingTask(SaveMode.NONE, "", "", true);
	    }
	    
	    @Override
	    protected void onPostExecute(Void res) {
			ArtRageUtil.logWarning("-----------SavePaintingAndSharePtgTask onPostExecute: " + paintingFile.getAbsolutePath() + "[" + paintingFile.exists() + "]");

			if (paintingFile != null && paintingFile.exists() && !shareName.equalsIgnoreCase("")) {
				ArtRageUtil.logWarning("-----------SavePaintingAndSharePtgTask before sharePaintingFile");

				sharePaintingFile(0, paintingFile, shareName);
			}
	    }
	    
	    @Override
	    protected Void doInBackground(Void... unused) {
	        return null;
	    }
	}
	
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
				
				int sampleW = (int)(screenSize.x);
				int sampleH = (int)(screenSize.y);
				Bitmap sampleBitmap = Bitmap.createBitmap((int)(60 * MainActivity.displayScale), (int)(60 * MainActivity.displayScale), Bitmap.Config.ARGB_8888);

				int pickedX = (int)fullLayout.findViewById(R.id.newPresetIconLayout).getX();
				int pickedY = (int)fullLayout.findViewById(R.id.newPresetIconLayout).getY();
				
				ArtRageUtil.logWarning("get x/y: " + pickedX + "/" + pickedY);
				
				// Clamps the corner so the sample square stays on screen. With displayScale 2 the
				// square is 120 px, so on a 1080-wide display pickedX is capped at 960.
				pickedX = Math.max(0, Math.min(sampleW - sampleBitmap.getWidth(), pickedX));
				pickedY = Math.max(0, Math.min(sampleH - sampleBitmap.getHeight(), pickedY));
				
				fullLayout.findViewById(R.id.newPresetIconLayout).setVisibility(View.INVISIBLE);

				int borderW = (int) (20 * MainActivity.displayScale);
				if (bitmap != null) {
					// Pixels are copied from borderW inside the icon layout's corner. The square
					// sample lets the row bound reuse the width.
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
	 * The in-memory selection is set before the existence check. The stored preference is written
	 * only when the file exists.
	 */
	boolean activateThisPreset(String path) {
		PresetManager.presetNames.put(ArtRageUtil.defaultBrushType, path);
		ArtRageUtil.logVerbose("set selected preset3: " + path + "(" + ArtRageUtil.defaultBrushType + ")");

		if (!mActivityCallback.isFileExists(path)) {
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
	
	public void changeCanvasSettings(float[] hsv, int action, int presetIndex, float width, float length, float opacity, float tool) {
		// Only the RGB channels of the HSV colour reach the engine; alpha is dropped.
		int hsvColor = Color.HSVToColor(hsv);
		int r = Color.red(hsvColor);
		int g = Color.green(hsvColor);
		int b = Color.blue(hsvColor);
		
		String path = getPresetPathFromIndex(presetIndex) ; 
		mActivityCallback.addStrokeEvent(r, g, b, length, width, opacity, tool, action, path);
	}

	private String getPresetPathFromIndex(int index) {
		if (index >= 0) {
			String[] nameList;
			try {
				nameList = getResources().getAssets().list("Resources_NDK" + File.separator + "Canvases" + File.separator + "Installed");
				// A negative or out-of-range index, or an asset listing error, yields "".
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

	public boolean createNewPainting(String path, int width, int height,  float[] hsv, int action, int presetIndex,  
			float size2, float size1, float opacityNextStroke, float gamma, boolean overwrite) {
		
		// Used as the canvas colour when hsv is null.
		int color = 0x00FFFFFA;
		if (hsv != null)
			color = Color.HSVToColor(hsv);
		
		String prePath = getPresetPathFromIndex(presetIndex);
		
		boolean gotStarted = false;
		
		// Without a bitmap and context nothing is attempted and false is returned.
		if (mBitmap != null && mContext != null) {
			mBitmap.eraseColor(mContext.getResources().getColor(R.color.canvas_background));
			
			gotStarted = mActivityCallback.saveProject(width, height, Color.red(color), Color.green(color),Color.blue(color), action, prePath, size2, size1, opacityNextStroke, gamma, overwrite, path);
			
			if (gotStarted) {
				mActivityCallback.setLayerLocked(2, false);
				loadRefImagesFromProject();
				
				afterCloseGallery();
				// The painting size is recorded only after the project was started.
				currentPaintingWidth = width;
				currentPaintingHeight = height;
				reassignBitmap();
			} else {
				String reason = "\n     " + mContext.getText(R.string.could_not_create_new) + "     \n";
				if (mActivityCallback != null)
					mActivityCallback.deleteFile(reason);
				
			}
		}
		
		return gotStarted;
	}

	public void afterNewPainting(boolean askedForThumb, String path) {
		resetPainting();
		
		setCurrentPaintingName(path);
		
		refsCanvas.clearRefs();
		// A fresh RefsCanvasView replaces the cleared one, so no references carry over.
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
		// OVERWRITE_THIS_TIME applies to one new painting only: its value is copied into
		// FIRST_TIME_SAVE_DONE, then it is cleared.
		pe.putBoolean("FIRST_TIME_SAVE_DONE", overwriting);
		pe.putBoolean("OVERWRITE_THIS_TIME", false);
		pe.commit();
	}

	private void resetPainting() {
		setCurrentPaintingName("");
		resetCanvasSizeAndPos(null);
		checkUndoRedo();
		createReferencesPopUp();
	}
	void resetCanvasSizeAndPos(final Point size) {
		// Posted to run on the UI thread. A null size means the display size is used.
		post(new Runnable() {
			@Override
			public void run() {
				currentXOffset = 0;
				currentYOffset = 0;
				calculateDefaultScaleForCanvasSize(size);
				currentScale = ArtRageUtil.brushScale;
				canvasMatrix = new Matrix();
				// Scale is applied before the translation, so the offsets are in screen pixels,
				// unscaled.
				canvasMatrix.postScale(currentScale , currentScale);
				canvasMatrix.postTranslate(currentXOffset , currentYOffset);
				canvasImage.setScaleType(ImageView.ScaleType.MATRIX);
				applyImageMatrixAndShadow();
				canvasImage.postInvalidate();
			}
		});
	}
	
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

		long[] size = mActivityCallback.getSelectedLayerIds();
		int widthL2 = (int) size[0];
		int heightL2  = (int) size[1];
		float rotAngle = mActivityCallback.getLayerOpacity(7);
		
		// The fraction from the callback is turned into degrees and added to ArtRageUtil.state. It
		// is folded back by at most one turn in each direction.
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
		// Worked numbers: display 1080x1920 and size {1000, 2000} at angle 0 swap to widthL2 2000
		// and heightL2 1000. Then 0.5625 > 0.5 gives scale 1920/2000 = 0.96, with X offset
		// (1080-960)/2 = 60 and Y offset 0.
		float defaultImageAspect = ((float)heightL2) / ((float)widthL2);
		float newScale = 1;
		if (defaultDisplayAspect > defaultImageAspect) {
			newScale = (float)defaultHeight / (float)widthL2;
		} else {
			newScale = (float)defaultWidth / (float)heightL2;
		}
		 
		// For quarter-turn states, the screen width and height trade places when centring.
		if (ArtRageUtil.state == 90 || ArtRageUtil.state == 270|| ArtRageUtil.state == -90 || ArtRageUtil.state == -270 ) {
			currentYOffset = (int) ((defaultWidth - (((float)heightL2)*newScale)) / 2.0f);
			currentXOffset = (int) ((defaultHeight - (((float)widthL2 )*newScale)) / 2.0f);

		} else {
			currentXOffset = (int) ((defaultWidth - (((float)heightL2)*newScale)) / 2.0f);
			currentYOffset = (int) ((defaultHeight - (((float)widthL2) *newScale)) / 2.0f);
		}
		 
		ArtRageUtil.brushScale = newScale;
	}

	

	void updateCanvasOffset(int x, int y) {
		// Only half the drag is applied and y is inverted. x=10, y=10 moves by +5 and -5, and
		// integer division makes a move of 1 add nothing.
		currentXOffset += x / 2;
		currentYOffset += -y / 2;
	}

	void ensurePaintingHasName() {
		
		// A name is created only when the current one is blank; forceNewUniquePaintingName always
		// replaces it.
		if (ArtRageUtil.currentName.trim().equalsIgnoreCase("")) {
			ArtRageUtil.currentName = ArtRageUtil.createUntitledName(mContext);
			
			if (mActivityCallback != null)
				mActivityCallback.setBrushName(ArtRageUtil.currentName);
		}
		
	}

	void forceNewUniquePaintingName() {
		ArtRageUtil.currentName = ArtRageUtil.createUntitledName(mContext);
		if (mActivityCallback != null)
			mActivityCallback.setBrushName(ArtRageUtil.currentName);
	}

	private int deltaFromStart;

	int moveCount;
	float currentScale = 1;
	float currentXOffset = 0;
	float currentYOffset = 0;

	boolean samplingPossible;
	private void startWaitingForGesture() {
		deltaFromStart = 0;
		// The 400 ms timer decides between a gesture and a sample. Sampling needs the gesture
		// still pending, currentAction below 2, a dirty painting and less movement than
		// MAX_DELTA_FOR_COLOUR_SAMPLING.
		waitingForGesture = true;
		startWaitForGestureTimer.cancel();
		startWaitForToolChangeTimer.cancel();
		// A cancelled Timer cannot take new tasks, so a fresh one is made for each wait.
		startWaitForGestureTimer = new Timer();

		TimerTask t = new TimerTask() {
			@Override
			public void run() {
				if (waitingForGesture && samplingPossible
						&& ArtRageUtil.defaultBrushType != 4909) {
					if (currentAction < 2 && ArtRageUtil.dirty && deltaFromStart < MAX_DELTA_FOR_COLOUR_SAMPLING) {
							ArtRageUtil.logVerbose("sampleStroke ----------------------------------------------------------------------");
							sampleStroke();
					}
				}
				// Runs on the timer thread. The pending flag clears whether or not a sample was
				// taken.
				waitingForGesture = false;
			}
		};
		startWaitForGestureTimer.schedule(t, 400);
	}

	private void sampleStroke() {
		// Stays at -1,-1 when no event is buffered.
		float x = -1, y = -1;
		if (tmpInputBuffer != null && tmpInputBuffer.size() >= 1) {
			float[] lastInput = tmpInputBuffer.get(tmpInputBuffer.size() - 1);
			x = lastInput[1];
			y = lastInput[2];
		}

		if (lastDownEvent != null) {
			mActivityCallback.setTranslation(x, y);
			isTmpSampling = true;
			// Action 2 marks sampling; the timer samples only while currentAction is below 2.
			currentAction = 2;
			samplingPossible = true;
		}

		if (tmpInputBuffer != null && tmpInputBuffer.size() >= 1 && tmpInputBuffer.get(tmpInputBuffer.size() - 1)[0] == 0) {
			float[] tmp = tmpInputBuffer.get(tmpInputBuffer.size() - 1);
			tmp[0] = 2;
			tmpInputBuffer.add(tmp);
		}

		moveTempEventsToBuffer();
	}

	private void moveTempEventsToBuffer() {
		if (tmpInputBuffer != null) {
			for (float[] in : tmpInputBuffer) {
				inputBuffer.add(in);
				moveCount++;
			}
			tmpInputBuffer.clear();
		}
	}

	private void startWaitingForToolChange() {
		waitingForGesture = true;
		startWaitForGestureTimer.cancel();
	}
	public void onSamplingToolChanged() {
		// Has an effect only while a tool-change wait is pending.
		if (waitingForToolChange) {
			startWaitForToolChangeTimer.cancel();
			startWaitForGestureTimer.cancel();
			waitingForGesture = false;
			waitingForToolChange = false;
		}
	}
	 
}
