/*
 * Shows one image as a page that the user can pinch-zoom, pan and tap, keeping the image inside
 * the view. onMeasure fits the drawable into the view and records the fitted content size. The
 * touch listener feeds every event to a ScaleGestureDetector, classifies the gesture as tap, drag
 * or zoom, and moves the shared Matrix, while ScaleListener scales the same Matrix; both then call
 * clampTranslation so the image never drifts past the view's edges. Paging in MyViewPager is
 * enabled only at zoom 1, and taps go to the ImageCallback to select this page or trigger onReset.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import java.util.Date;

public class TouchImageView extends ImageView{
	Matrix matrix;
	public ImageCallback callback;

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	// finger held still for a short time, may become a tap
	static final int TAP = 3;
	
	/**
	 * Current gesture class: NONE until a move, TAP for small quick moves, DRAG past the distance
	 * or time limit, and ZOOM once the scale listener acts; reset to NONE on every ACTION_UP.
	 */
	int touchMode = NONE;
	PointF lastTouch = new PointF();
	PointF startTouch = new PointF();
	long startTime = 0;
	Context context;

	/**
	 * Scratch buffer for Matrix.getValues in clampTranslation, so no array is allocated per event.
	 */
	float[] matrixValues;
	float minZoom = 1.0f;
	float maxZoom = 5.0f;
	float currentZoom = 1.0f;

	/**
	 * Size of the fitted image at zoom 1, set in onMeasure and multiplied by currentZoom to get
	 * the on-screen size used for clamping.
	 */
	protected float contentWidth;
	protected float contentHeight;
	
	int viewWidth, viewHeight, lastHeight, lastWidth;
	ScaleGestureDetector scaleDetector;
	
	public boolean touchEnabled = true;
	boolean zoomEnabled = true;
	private boolean consumed = false;	
	
	public TouchImageView(Context context) {
		super(context);
		init(context);
	}
	
	public TouchImageView(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}

	void setZoomEnabled(boolean en) {
		zoomEnabled = en;
	}
	
	private void init(Context context) {
		this.context = context;
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		
		matrix = new Matrix();
		matrixValues = new float[9];
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);
		
		setOnTouchListener(new OnTouchListener() {
			// Set to 1 on ACTION_DOWN and to the pointer count at each ACTION_POINTER_DOWN; on
			// ACTION_UP it chooses between the two-finger reset, the three-finger callback and a
			// single tap.
			int gestureState = 1;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// The view's tag must be an Integer page index; touches on any page other than the
				// callback's current one are passed on unhandled.
				if(callback != null && callback.getCurrentPage() != (Integer)getTag()){
					return false; 	
				}
				if(!touchEnabled || !zoomEnabled) {
					return false;
				}
				
				// The scale detector sees each event before the switch, so ScaleListener may
				// already have set touchMode to ZOOM when the cases below read it.
				scaleDetector.onTouchEvent(event);

				PointF curr = new PointF(event.getX(0), event.getY(0));
				String pointString="";
				for(int i = 0; i<event.getPointerCount(); i++){
					pointString+="Point "+i+": "+(int)event.getX(i)+"/"+(int)event.getY(i)+",    ";
				}
				ArtRageUtil.logWarning(pointString);
				
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN: {
					gestureState = 1;
					consumed = false;
					lastTouch.set(curr);
					startTouch.set(lastTouch);
					startTime = (new Date()).getTime();
					break;
				}
				case MotionEvent.ACTION_POINTER_DOWN:
					gestureState = event.getPointerCount();
					break;
				case MotionEvent.ACTION_UP:
					// A two-finger tap that neither zoomed nor dragged restores the fitted view
					// through resetZoom.
					if (gestureState == 2 && touchMode != ZOOM && touchMode != DRAG) {
						//double tap
						resetZoom();
						consumed = true;
						ArtRageUtil.logWarning("Double Tap - Reset Image Scale");
					}
					else if(gestureState == 3){
						if (callback != null) callback.onReset();
						consumed = true;
					}
					else if (gestureState == 1 && event.getPointerCount() == 1 && touchMode!=NONE && !consumed) {
						// single tap
						int xDiff = (int) Math.abs(curr.x - startTouch.x);
						int yDiff = (int) Math.abs(curr.y - startTouch.y);
						
						if(!consumed && xDiff < 5*MainActivity.displayScale && yDiff<5*MainActivity.displayScale){
							if (touchEnabled && callback != null) {
								callback.setCurrentPage((Integer) getTag());
							}
							consumed = true;
						}
					}
					touchMode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					// Once a multi-finger gesture drops to one pointer, leftover moves are ignored
					// so the lifted fingers do not turn into a drag.
					if (gestureState > 1 && event.getPointerCount() < 2) {
						break;
					}
					if(event.getPointerCount() < 3){// sometimes we get to more pointers, there is no point in checking any of them, but we continue through
						float dx = startTouch.x - curr.x;
						float dy = startTouch.y - curr.y;
						float dist = (float) Math.sqrt(dx * dx + dy * dy);
						// A move becomes a drag once the finger is more than 14 * displayScale px
						// from its start (28 px at scale 2) or the gesture is older than 500 ms;
						// otherwise it becomes TAP unless it is already DRAG or ZOOM.
						if (Math.abs(dist) > (14 * MainActivity.displayScale) || (new Date()).getTime()-startTime > 500) {
							touchMode = DRAG;
							ArtRageUtil.logWarning("----mode = DRAG--- + dist: " + Math.abs(dist)
								+", time diff: "+((new Date()).getTime()-startTime));
						} else if (touchMode != DRAG && touchMode != ZOOM){
							touchMode = TAP;
						}
					}

					// Pans by the change since the last event, not since the start;
					// getFixDragTrans zeroes the delta on any axis where the zoomed content fits
					// inside the view.
					if (touchMode == DRAG) {
						float deltaX = curr.x - lastTouch.x; // x difference
						float deltaY = curr.y - lastTouch.y; // y difference
						float fixTransX = getFixDragTrans(deltaX, viewWidth, contentWidth * currentZoom);
						float fixTransY = getFixDragTrans(deltaY, viewHeight, contentHeight * currentZoom);
						matrix.postTranslate(fixTransX, fixTransY);
						clampTranslation();
						lastTouch.set(curr.x, curr.y);
					}
					break;
				}
				// Paging is allowed only at exactly zoom 1, so a swipe on a zoomed image pans it
				// instead.
				MyViewPager.setPagingEnabled(currentZoom==1.0f);

				setImageMatrix(matrix);
				invalidate();
				return true; // indicate event was handled
			}

		});
	}

	/**
	 * Switches to FIT_CENTER at once, and posts the rest to run later on the UI thread: zoom 1, a
	 * fresh identity matrix, MATRIX scale type again and paging re-enabled.
	 */
	void resetZoom() {
		setScaleType(ScaleType.FIT_CENTER);
		post(new Runnable() {
			@Override
			public void run() {
				currentZoom = 1.0f;
				matrix = new Matrix();
				matrixValues = new float[9];
				setImageMatrix(matrix);
				setScaleType(ScaleType.MATRIX);
				MyViewPager.setPagingEnabled(true);
			}
		});
	}
	
	/**
	 * Set Max Zoom Level
	 * @param max
	 */
	public void setMaxZoom(float max) {
		maxZoom = max;
	}


	public void setActivityCallBack(ImageCallback activityCallBack) {
		callback = activityCallBack;
	}

	/**
	 * Reads the current translation and shifts the matrix by whatever getFixTrans reports, so
	 * after any pan or zoom the image sits within the allowed range.
	 */
	void clampTranslation() {
		matrix.getValues(matrixValues);
		float transX = matrixValues[Matrix.MTRANS_X];
		float transY = matrixValues[Matrix.MTRANS_Y];

		float fixTransX = getFixTrans(transX, viewWidth, contentWidth * currentZoom);
		float fixTransY = getFixTrans(transY, viewHeight, contentHeight * currentZoom);

		if (fixTransX != 0 || fixTransY != 0) {
			matrix.postTranslate(fixTransX, fixTransY);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Returns early when either measured side is zero, as before layout.
		if ( (lastHeight == viewWidth && lastHeight == viewHeight) || 
				viewWidth == 0 || 
				viewHeight == 0) {
			return;
		}
		lastHeight = viewHeight;
		lastWidth = viewWidth;

		// Refits only at zoom 1 so a remeasure does not discard the user's zoom; clampTranslation
		// still runs afterwards in both cases.
		if (currentZoom == 1) {
			Drawable drawable = getDrawable(); // fetch the bitmap

			// size of the bitmap
			if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0){
				return;
			}
			int bmWidth = drawable.getIntrinsicWidth();
			int bmHeight = drawable.getIntrinsicHeight();
			Log.d("bmSize", "bmWidth: " + bmWidth + " bmHeight : " + bmHeight);

			// Fit example: a 2000x1000 bitmap in a 1000x800 view gives scale min(0.5, 0.8) = 0.5,
			// dx 0 and dy 150, centring the image vertically.
			float scale;
			// fits the image into the view
			scale = Math.min((float) viewWidth / (float) bmWidth, (float) viewHeight / (float) bmHeight);
			// set scale and translation
			matrix.setScale(scale, scale);
			float dy = (viewHeight - bmHeight * scale) / 2;
			float dx = (viewWidth - bmWidth * scale) / 2;
			matrix.postTranslate(dx, dy);

			// Yields the scaled bitmap size: in that example 1000 - 2*0 = 1000 wide and 800 -
			// 2*150 = 500 tall.
			contentWidth = viewWidth - 2 * dx;
			contentHeight = viewHeight - 2 * dy;
			setImageMatrix(matrix);
		}
		
		clampTranslation();
	}

	/**
	 * Get fix trans for translation correction
	 * 
	 * @param trans the current translation
	 * @param viewSize the dimension of the measured view (width/height)
	 * @param contentSize the content dimension of the scaled image (width/height)
	 * @return the trans that must be used for correction
	 */
	float getFixTrans(float trans, float viewSize, float contentSize) {
		// Content smaller than the view may sit anywhere inside it (0 to view-content); larger
		// content must cover it (view-content to 0). E.g. view 1000, content 600 and trans 450
		// return -50, while view 1000, content 1500 and trans 20 return -20; 0 means already in
		// range.
		float minTrans, maxTrans;

		if (contentSize <= viewSize) {
			minTrans = 0;
			maxTrans = viewSize - contentSize;
		} else {
			minTrans = viewSize - contentSize;
			maxTrans = 0;
		}

		if (trans < minTrans)
			return -trans + minTrans;
		if (trans > maxTrans)
			return -trans + maxTrans;
		return 0;
	}

	float getFixDragTrans(float delta, float viewSize, float contentSize) {
		return (contentSize <= viewSize) ? 0 : delta;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener{
		
		float startScale = 1.0f;
		long startScaleTime = -1;
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			startScale = currentZoom;
			startScaleTime = (new Date()).getTime();
			
			return true;
		}
		
        @Override
        public boolean onScale(ScaleGestureDetector detector){
			if(Math.abs(startScale - currentZoom)>0.3 || startScaleTime > 400 || startScaleTime == -1){
				touchMode = ZOOM;
				float scaleFactor = detector.getScaleFactor();

				float origScale = currentZoom;
				currentZoom*=scaleFactor;
				
				// Clamps zoom to minZoom..maxZoom and recomputes the factor so the matrix matches:
				// at zoom 4.5 a factor of 1.2 would give 5.4, so zoom becomes 5 and the factor
				// 5/4.5, about 1.11.
				if (currentZoom > maxZoom) {
					currentZoom = maxZoom;
					scaleFactor = maxZoom / origScale;
				} else if (currentZoom < minZoom) {
					currentZoom = minZoom;
					scaleFactor = minZoom / origScale;
				}
				// While the content fits the view on either axis, the pivot is the view centre so
				// it stays centred; once it is larger on both axes, the pivot is the fingers'
				// focus point.
				if (contentWidth * currentZoom <= viewWidth || contentHeight * currentZoom <= viewHeight)
					matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
				else
					matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
				clampTranslation();
			}
			return true;
		}
	}
}
