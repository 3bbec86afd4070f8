/*
 * Draws reference images over the main view and lets touch gestures pick, raise, move, rotate and
 * scale them, and sample colours from them. Acting as the callback for a MultiTouchController, it
 * supplies the front-most ref under a touch (topRefAt), loads that ref's current transform into
 * the controller (reportRefTransform), applies the result (applyRefTransform) and moves touched
 * refs to the front (raiseRef). When a gesture ends it sends the touched ref's normalized
 * position, rotation and size to the activity callback. For colour picking, setSamplingBitmap
 * snapshots the drawn view and remembers the ref it hit; onSampleUpdate then reads pixels from
 * that snapshot into MainView's hue, saturation and light. resetSampling and onSelectionCleared
 * drop that shared sampling state.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.elbevia.artrage.MultiTouchController.TouchCallback;
import com.elbevia.artrage.MultiTouchController.TouchSample;
import com.elbevia.artrage.MultiTouchController.TouchTransform;

import java.util.ArrayList;
import java.util.Date;

/**
 * View that displays reference images
 */
public class RefsCanvasView extends View implements TouchCallback {
	
	/**
	 * Drawing follows list order, so the last ref is front-most and hit tests walk the list from
	 * the end. A ref's type serves as its id and, after reindexRefs, equals its row in the
	 * references list (raiseRef changes only the drawing order).
	 */
	private ArrayList<TransformableShape> refs = new ArrayList<TransformableShape>();
	/**
	 * Built with this view as its callback; the constructor then points it at mainView.
	 */
	private MultiTouchController<TransformableShape> touchTracker = new MultiTouchController<TransformableShape>(this); 
	/**
	 * Last touch sample, copied in raiseRef and applyRefTransform, so drawTouchLines draws the
	 * most recent touches.
	 */
	private TouchSample touchState = new TouchSample();
	private boolean showTouchLines = false;
	/**
	 * Bit 1 allows rotation; bit 2 switches gestures from moving to scaling. With 1,
	 * reportRefTransform allows rotate and move but not scale.
	 */
	private int modeFlags = 1;  
	/**
	 * While true, onGestureEnd sends no report, setSamplingBitmap and onSampleUpdate do nothing,
	 * and reindexRefs returns early; isIdle returns this flag.
	 */
	public boolean locked=false;
	private Paint paint = new Paint ();
	private boolean touchEnabled = true;
	/**
	 * Backs setSelecting and isTransforming; holdSelected below backs setTransformAllowed and
	 * isLongPressing.
	 */
	public boolean tapSelected = false;
	public boolean holdSelected = false;
	public boolean moved = false;



	MainView mainView;
	/**
	 * Snapshot of this view taken by setSamplingBitmap; onSampleUpdate reads colours from it.
	 */
	private Bitmap sampleBitmap;
	/**
	 * Ref under the touch when sampling began; sampling stops once it is null or the touch leaves
	 * it.
	 */
	private ImageItem sampledRef;
	private long sampleTime;
	/**
	 * Set from display metrics by orientation: portrait 1080x1920 gives longEdge 1080 and
	 * shortEdge 1920; landscape gives longEdge the larger value.
	 */
	private int shortEdge;
	private int longEdge;
	
	@Override
	public void onTargetSample(Object target, TouchSample sample) {
		raiseRef((TransformableShape)target, sample);
		
	}

	@Override
	public void onTargetPrepare(Object target, TouchTransform trf) {
		reportRefTransform((TransformableShape)target, trf);
		
	}

	@Override
	public boolean canStartTransform(TouchSample sample, Object target) {
		// canDropRef always returns false, so this always answers false.
		return canDropRef(sample, (TransformableShape)target);
	}

	@Override
	public boolean onTransformApplied(Object target, TouchTransform trf,
			TouchSample touchSample) {
		return applyRefTransform((TransformableShape)target, trf,touchSample);
	}

	@Override
	public Object findTarget(TouchSample sample) {
		return topRefAt(sample);
	}
	
	public RefsCanvasView (Context context, MainView mainView)
	{
		super(context,null,0);
		this.mainView=mainView;

		this.touchTracker.setView(this.mainView);
		initScreenMetrics(context);
		
		// Replaces the black background set in initScreenMetrics, so the main view shows through
		// between refs.
		this.setBackgroundColor(Color.TRANSPARENT);
		

	}

	/**
	 * Every ref is cast to ImageItem here, as in most methods, so the list must hold only
	 * ImageItems.
	 */
	public void scaleRefs(int oldWidth, int oldHeight, float multiplier){
		for (int i=0; i< refs.size(); i++){
			ImageItem item = (ImageItem) refs.get(i);
			item.adjustToBounds(oldWidth, oldHeight, multiplier);
		}
		this.postInvalidate();
	}

	private void initScreenMetrics(Context context ) {
		Resources res = context.getResources(); 
		paint.setColor(Color.YELLOW);
		paint.setStrokeWidth(5);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		setBackgroundColor(Color.BLACK);
		
      	DisplayMetrics displayMetrics = res.getDisplayMetrics();
      	
      	if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        	longEdge = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        else longEdge = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        	shortEdge= Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        else shortEdge = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}
	
	public void addRef(TransformableShape item) {
		refs.add(item);
		postInvalidate();
	}

	/**
	 * Unlike addRef, posts no redraw.
	 */
	public void clearRefs (){
		refs.clear();
	}
	
	public void fitRefToScreen(int index)
	{
		// Fits to the display's full pixel size, not to this view's size.
		DisplayMetrics displayMetrics = mainView.mContext.getResources().getDisplayMetrics();

		ImageItem item = (ImageItem) findRefById(index);
		item.fitToView(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}

	public void removeRefById (int index){
		for (int i=0; i<refs.size(); i++){
			TransformableShape item = refs.get(i);
			if (item.getType() == index) {
				refs.remove(i);
				// Renumbers the remaining refs so ids match the list rows again. This is skipped
				// while locked.
				reindexRefs(index);
				break;
			}
		}
	}
	
    /**
     * Refs picked up by selectRefsAt (locked) are skipped, so they vanish until clearHighlights;
     * later refs paint over earlier ones.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
    	super.onDraw(canvas);
    	for (int i=0; i<refs.size(); i++){
			ImageItem item = (ImageItem)refs.get(i);
			if (item !=null && item.isVisible() && !item.isLocked()){
				item.draw(canvas);
			}
		}

    	if(showTouchLines) drawTouchLines(canvas);
    }
    

	/**
	 * Matches on type first; if none matches, falls back to the row with that number, which throws
	 * IndexOutOfBoundsException when it is outside the list.
	 */
	private TransformableShape findRefById(int index){
		for (int i=0; i<refs.size(); i++){
			TransformableShape item = refs.get(i);
			if (item.getType() == index) {
				return item;
			}
		}
		return refs.get(index);
	}

	public int getRefCount(){
		return this.refs.size();
	}

	public void setAllRefsVisibility(boolean visible){
		for (int i=0; i<refs.size(); i++){
			refs.get(i).setVisible(visible);
		}
	}


    /**
     * Marks every visible, unlocked ref under the point, not only the front-most, so all
     * overlapping refs there stop drawing.
     */
    public void selectRefsAt(float x, float y)
    {
    	boolean refSelected = false;
    	for(int i=refs.size()-1; i >=0; i--)
    	{
    		ImageItem item = (ImageItem) refs.get(i);
        	if (item.isVisible() && !item.isLocked() && item.hitTest(x, y)){
        		//picked up.
    			item.setLocked(true);
    			refSelected = true;
        	}
    	}
    	if(refSelected) this.postInvalidate();
    }
    
    public void clearHighlights()
    {
    	for (int i=0; i<refs.size(); i++)
    	{
			if (refs.get(i).isLocked())
			refs.get(i).setLocked(false);
		}
    	this.postInvalidate();
    }
	
	private void drawTouchLines(Canvas canvas) {
    	// a circle under each of up to two touches, joined by a line when there are two.

    	if(touchState.isDown()) {
            float[] x = touchState.getXs();
            float[] y = touchState.getYs();
            float[] pressures = touchState.getPressures();
	    	// Radius grows with pressure: pressure 0.5 gives 50 + 40 = 90 pixels.
	    	final float pressureScale = 80;

	    	int pointerCount = touchState.getPointerCount();
	    	pointerCount = Math.min(pointerCount, 2);

	    	for(int i = 0; i < pointerCount; i++) {
	    	    float radius = 50 +  pressures[i] * pressureScale;
	    		canvas.drawCircle(x[i], y[i], radius, paint);
	        }
	        if(pointerCount == 2) {
		    	canvas.drawLine(x[0], y[0], x[1], y[1], paint);
            }
    	}
    }

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the event unconsumed while touch is blocked.
		if (!touchEnabled)
			return false;
		
		return touchTracker.onTouchEvent2(event);
	}
	
	 /**
	  * Tests the centroid of all pointers from the front of the list down; unlike selectRefsAt it
	  * ignores the lock flag.
	  */
	 public TransformableShape topRefAt(TouchSample touchState){

			// find front-most texture at a point.
			TransformableShape sel = null;
			float x = touchState.getCentroidX();
			float y = touchState.getCentroidY();

			for (int i=refs.size()-1; i>=0; i--)
			{
				ImageItem item = (ImageItem) refs.get(i);
				if (item.hitTest(x, y) && item.isVisible()){
					sel = item;
					break;
				}
			}
			return sel;
		}

	/**
	 * Same search as topRefAt but returns the list row, or -1 when nothing visible is hit.
	 */
	public int topRefIndexAt(TouchSample touchState){
		float x = touchState.getCentroidX();
		float y = touchState.getCentroidY();

		for (int i=refs.size()-1; i>=0; i--)
		{
			ImageItem item = (ImageItem) refs.get(i);
			if (item.hitTest(x, y) && item.isVisible()){
				return i;
			}
		}
		return -1;
	}
	
 	public void raiseRef(TransformableShape item, TouchSample sample){
 		// Copied before the checks so touch lines follow the finger even when nothing is raised.
 		touchState.copyFrom(sample);
		if (item!=null && item.isVisible() && !item.locked) {
			// Removing and re-adding moves the ref to the list's end, making it drawn last and hit
			// first.
			this.refs.remove(item);
			this.refs.add(item);
		}
	
		postInvalidate();
	}
	
 	public void reportRefTransform(TransformableShape item, TouchTransform trf) {
 		
		// The ref's current centre, scales and angle seed the transform, so the gesture continues
		// from where the ref already is.
		float cx = item.getCenterX();
		float cy = item.getCenterY();
		
		float sx = item.getScaleX();
		float sy = item.getScaleY();
		float ang= item.getRotation();
		
		// build the touch-state
		boolean canRotate = (modeFlags & 1) != 0;
		// Moving and scaling exclude each other through bit 2.
		boolean canMove =  (modeFlags & 2) == 0;
		boolean canScale= (modeFlags & 2) != 0;

		// Averages the two scales: sx 1.0 and sy 2.0 give 1.5.
		float scale = (sx + sy) / 2f;
		
		trf.setTransform(cx,cy, canMove, scale, canScale, sx, sy, canRotate, ang );
 		
	}
	
 	public boolean applyRefTransform(TransformableShape item , TouchTransform trf, TouchSample touchSample) {
		this.touchState.copyFrom(touchSample);
		
		boolean changed = item.applyTouchState(trf);

		// Redraws only when the ref's transform actually changed.
		if(changed) this.postInvalidate();

		return changed;
	}
 	
 	/**
 	 * Reports the ref under the final touch, then always clears sampledRef, even while locked.
 	 */
 	@Override
	public void onGestureEnd(TouchSample sample, boolean holding) {
		
		// report the bounds of the touched ref
		if (!this.locked)
		{
			TransformableShape sel = topRefAt(sample);
			if (sel!=null && sel.getType()>-1){
				// Centre is divided by the display size: x 540 on a 1080 wide display gives 0.5;
				// rotation is relative to the ref's base rotation and size is pixels after
				// scaling.
				Point point = mainView.getDisplaySize();
				int displayWidth = point.x;
				int displayHeight = point.y;

				mainView.mActivityCallback.setRefImageData((sel.getType())
						,sel.getCenterX()/displayWidth
						,sel.getCenterY()/displayHeight
						,sel.getRotation() - sel.getBaseRotation()
						,(int)(sel.getWidth() * sel.getScaleX())
						,(int)(sel.getHeight() * sel.getScaleY())
				);

				// On a long press also opens the ref menu for that ref id.
				if (holding) {

					ArtRageUtil.logWarning("showRefMenu 2");
					mainView.showRefMenu(((ImageItem)sel).getType());
					performClick();
				}

			}
		}

		this.onSelectionCleared();
	}

	@Override
	public void setSampleDownTime(long downTime) {
		this.sampleTime = downTime;
		}

	@Override
	public void onSampleUpdate(TouchSample sample, int cancellable,
			float hueAdjust, float satAdjust) {
		// Samples only while the touch stays on the same visible, unlocked ref picked in
		// setSamplingBitmap.
		if (!locked && sampledRef != null && sampledRef.isVisible() && !sampledRef.locked && sampledRef.hitTest(sample.getCentroidX(), sample.getCentroidY())){
			float[] hlsNow = new float[3];
			hlsNow[0] = mainView.hue;
			hlsNow[1] = mainView.saturation;
			hlsNow[2] = mainView.light;	
			if (sample != null && sampleBitmap!=null)
			{
				// hueAdjust and satAdjust serve as pixel x and y into the snapshot; the HSV value
				// component goes into light.
				Color.colorToHSV(sampleBitmap.getPixel((int)hueAdjust,(int)satAdjust),hlsNow);	
				mainView.hue = hlsNow[0];
				mainView.saturation  = hlsNow[1];
				mainView.light = hlsNow[2];
				// The preview is shown only when MainView can map the point to global coordinates.
				if (mainView.getGlobalCoords(hueAdjust, satAdjust, true) != null) {
					mainView.setSamplePreview(sampleBitmap.getPixel((int)hueAdjust,(int)satAdjust)
							,(int)hueAdjust,(int)satAdjust,sample.getAction(),true, true);
				}
			}
			
		}
		
	}

	@Override
	public void onSelectionCleared() {

		sampledRef = null;
	}

	@Override
	public void setSamplingBitmap(TouchSample sample) {
		if (locked)
			return;
		
		try {
			// Both calls run the same hit search; the cast requires the front-most ref to be an
			// ImageItem.
			if (topRefIndexAt(sample)!=-1){
				sampledRef = (ImageItem) topRefAt(sample);
				if (sampledRef != null && sampledRef.isVisible() && !sampledRef.locked){
					// snapshot of the drawn refs to pick colours from
					sampleBitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
					
					Canvas copyCanvas = new Canvas(sampleBitmap);
					this.draw(copyCanvas);
		
					sampleTime = new Date().getTime();
				
					// Turns tracing on once a snapshot exists.
					this.mainView.tracingManager.toggleTracing(true);

				}
			}
		} catch (Error e) {
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Example: removing id 2 from ids 0 to 4 leaves 0, 1, 3, 4, which become 0, 1, 2, 3.
	 */
	public void reindexRefs(int index){

		if (locked) return;
		
		for (int i=0; i<refs.size(); i++){
			// Ids above the removed one move down a row, whatever the drawing order.
			if (refs.get(i).getType() > index)
				refs.get(i).setType(refs.get(i).getType() - 1);
			// Entries in MainView's collection get their row as id, up to the smaller of the two
			// list sizes.
			if (MainView.refsCollection!=null && MainView.refsCollection.size()>i)
				( MainView.refsCollection.get(i)).setId(i);
			
			// Builds the popup if no adapter exists yet, then refreshes the list; this runs once
			// per ref.
			if (mainView!=null) {
				if (mainView.refsAdapter == null)
					mainView.updateRefsPopUp();

				if (mainView.refsAdapter!=null)
					mainView.refsAdapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * Posts no redraw; the caller must invalidate to show the change.
	 */
	public void toggleRefVisibility(int refNo) {
		TransformableShape item = findRefById(refNo);
		item.setVisible(!item.isVisible());
	}

	public boolean isRefVisible(int refNo) {
		ImageItem item = (ImageItem)findRefById(refNo);
		return item.isVisible();

	}

	public void setTouchBlocked(boolean toggle) {
		if (toggle)
			touchEnabled = false;
		else
			touchEnabled = true;

	}

	@Override
    public void setSelecting(boolean b) {
		tapSelected = b;
    }

	@Override
	public boolean isTransforming() {
		return tapSelected;
	}

	@Override
    public void setTransformAllowed(boolean b) {
		holdSelected = b;
    }

	@Override
	public boolean isLongPressing() {
		return  holdSelected;
	}

	@Override
    public boolean isMoved() {
		return moved;
    }

	@Override
    public void setMoved(boolean b) {
		moved  = b;
    }

	/**
	 * Hides the colour preview and drops the snapshot so its memory can be freed.
	 */
	@Override
	public void resetSampling() {
		mainView.hideColourPreview();
		sampledRef = null;
		sampleBitmap =null;
	}

	@Override
	public boolean isIdle() {
		return locked;
	}

	/**
	 * No ref can be dropped, so canStartTransform always returns false.
	 */
	public boolean canDropRef(TouchSample sample, TransformableShape ref) {
		return false;
	}


}
