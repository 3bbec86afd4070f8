/*
 * Lets the user move, pinch-scale, rotate and flip one layer, or the whole canvas, over a preview
 * before the change is committed. onCreate starts LoadLayerTask, which reads the intent extras and
 * fills bitmaps for the layers above, below and being edited; it rotates and scales them to match
 * the display, and onPostExecute binds them to image views and places the movable view. Touches on
 * the canvas or layer view only choose a touchMode, and events on layer_transform_touch then pan
 * and zoom the canvas or transform the layer. The OK button maps the layer view's centre back
 * through toOriginalSpace, compares it with origCenter, divides by scale and hands the result to
 * ApplyTransformTask. rotation, scale, canvasSize and origCenter are shared by loading, touch
 * handling and committing.
 */
package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as click and touch listener for its own views; most of the BaseActivity callbacks near
 * the end are empty or only log.
 */
public class LayerTransformActivity extends BaseActivity implements OnClickListener, OnTouchListener
{
	/**
	 * Container whose translation, scale and rotation form the transform being edited; onClick
	 * reads them back on OK.
	 */
	private View transformLayerView;
	/**
	 * Dashed outline that is given the same position, scale and rotation as transformLayerView
	 * after every change.
	 */
	private View borderView;
	/**
	 * Canvas-sized bitmaps filled in the background task; they may be replaced by rotated or
	 * scaled copies before display.
	 */
	private Bitmap aboveLayerBitmap;
	private Bitmap belowLayerBitmap;
	/**
	 * Sized to the layer bounds rather than the canvas, so it holds only the edited region.
	 */
	private Bitmap activeLayerBitmap;
	/**
	 * Blank bitmap of the active layer's size that gives the border image view its dimensions.
	 */
	private Bitmap borderBitmap;
	private Paint paint = new Paint();
	/**
	 * Top-left of the layer in unscaled canvas pixels after the rotation remap; multiplied by
	 * scale whenever views are placed or reset.
	 */
	private PointF origPosition = new PointF( 0, 0 );
	/**
	 * Display rotation in degrees; only 90, 270, -90 and -270 change how coordinates are mapped.
	 */
	private int rotation = 0;
	
	/**
	 * Read from the "LayerIndex" extra, with -1 when it is absent.
	 */
	long layerIndex = 0;
	private boolean allLayers = false;
	/**
	 * When true, cancel and the back key first apply an identity transform to the layer.
	 */
	private boolean saveCancelledState = false;
	/**
	 * Left, top, right, bottom; width is element 2 minus element 0.
	 */
	long[] layerBounds = { -1, -1, -1, -1 };
	long[] canvasSize;
	/**
	 * Equals ArtRageUtil.brushScale when that is below 1, because the bitmaps are then shrunk;
	 * otherwise 1, and the canvas view is scaled instead.
	 */
	float scale = 1.0f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OrientationHelper.applyOrientation(this);
		setContentView(R.layout.layer_transform_layout);
		
		// The busy indicator is shown right away, before any layer data exists.
		if (findViewById(R.id.layer_transform_busy) != null)
		{
			findViewById(R.id.layer_transform_busy).setVisibility(View.VISIBLE);
		}

		this.transformLayerView = findViewById(R.id.transform_layer_layout);
		this.borderView = findViewById(R.id.transform_border_layout);
		this.canvasView = findViewById(R.id.layer_transform_canvas_layout);
		
		// Without all three views there is nothing to transform, so the activity ends before
		// loading.
		if (this.transformLayerView == null || this.canvasView == null || this.borderView == null)
		{
			finish();
		}
		else
		{
			new LoadLayerTask().execute();
		}
	}
	
	/**
	 * The Timer runs its task on its own thread, so the hit rectangle is read through a Handler
	 * made here on the UI thread. The 100 ms delay means the read comes after the setX/setY calls
	 * in onPostExecute, not at the same moment.
	 */
	private void captureOrigCenter()
	{
		final Handler handler = new Handler();
		
		Timer timer = new Timer();		 

		TimerTask doAsyncTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Rect transRect = new Rect();
						transformLayerView.getHitRect(transRect);
						// Centre of the hit rectangle, e.g. left 100 and right 300 give 200;
						// origCenter is the reference that OK subtracts offsets from and the
						// origin it passes for rotation.
						centerX = transRect.left + (transRect.right - transRect.left) / 2;
						centerY = transRect.top + (transRect.bottom - transRect.top) / 2;
						origCenter = toOriginalSpace(new PointF(centerX, centerY));
						ArtRageUtil.logWarning("origCenter: " + origCenter.x + "/" + origCenter.y);
					}
				});
			}
		};
		 
		timer.schedule(doAsyncTask, 100); //execute in some milis of time
	}

	private class LoadLayerTask extends AsyncTask<Void, Void, Boolean> {

		@Override protected void onPreExecute()
		{
			if (findViewById(R.id.layer_transform_busy) != null)
			{
				findViewById(R.id.layer_transform_busy).setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			
			boolean result = false;
			
			Intent intent = getIntent();
			// Intent extras are read here, on the background thread, along with the layer data.
			layerIndex = intent.getLongExtra("LayerIndex", -1);
			allLayers = intent.getBooleanExtra("AllLayers", false);
			saveCancelledState = intent.getBooleanExtra("SaveCancelledState", false);

			// Used only to skip fetching the above-layer bitmap when the edited layer is the top
			// one.
			int layerCount = (int) GetBackboneDataInt( 1 );
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Config.ARGB_8888;
		
			canvasSize = GetCurrentCanvasSize();
			paint.setStyle( Paint.Style.FILL );
			paint.setColor( Color.BLUE );
		
			// The backbone float is a fraction of a full turn, so 0.25 gives 90 degrees before
			// ArtRageUtil.state is added.
			rotation = (int)(GetBackboneDataFloat( 7 ) * 360.f);
			rotation += ArtRageUtil.state;
			
			// In all-layers mode the bounds cover the whole canvas.
			if (allLayers)
			{
				// use the whole canvas
				layerBounds[0] = 0;
				layerBounds[1] = 0;
				layerBounds[2] = canvasSize[0];
				layerBounds[3] = canvasSize[1];
			}
			else
			{
				layerBounds = GetBackboneDataIntArray4( 0, (int) layerIndex );
			}
			
			int layerWidth = (int) ( layerBounds[2] - layerBounds[0] );
			int layerHeight = (int) ( layerBounds[3] - layerBounds[1] );
			
			// A zero-sized canvas or empty layer leaves result false, and onPostExecute then
			// finishes the activity.
			if ( canvasSize[0] > 0 && canvasSize[1] > 0 && layerWidth > 0 && layerHeight > 0 )
			{
				origPosition.x = layerBounds[0];
				origPosition.y = layerBounds[1];
				
				// Brings rotation into -270..270 by steps of 360 (e.g. 450 becomes 90, 630 becomes
				// 270) and remaps origPosition for quarter turns. Any other value, such as 180,
				// leaves the position unchanged, and 360 reaches 0 and ends the loop.
				while ( rotation != 0 )
				{
					if ( rotation > 270 )
						rotation -= 360;
					else if ( rotation < -270 )
						rotation += 360;
					else if ( rotation == 270 || rotation == -90 )
					{
						// For 270, the old y becomes x and y becomes the distance from the right
						// edge: canvas width 1000, x 100, width 200, y 50 gives x 50, y 700.
						float old_srcY = origPosition.y;
						origPosition.y = canvasSize[0] - origPosition.x - layerWidth;
						origPosition.x = old_srcY;
						break;
					}
					else if ( rotation == 90 || rotation == -270 )
					{
						// For 90, y becomes the old x and x is measured from the bottom: canvas
						// height 800, y 50, height 100 gives x 650.
						float old_srcX = origPosition.x;
						origPosition.x = canvasSize[1] - origPosition.y - layerHeight;
						origPosition.y = old_srcX;
						break;
					}
					else
						break;
				}
				
				if ( layerWidth > 0 && layerHeight > 0 )
				{
					// Starts transparent, so when there is no layer above, or the fetch fails and
					// is only logged, nothing covers the edited layer.
					aboveLayerBitmap = Bitmap.createBitmap( (int)canvasSize[0], (int)canvasSize[1], Config.ARGB_8888 );
					aboveLayerBitmap.eraseColor( Color.TRANSPARENT );
					if ( !allLayers && layerIndex < layerCount - 1 && !GetAboveLayerBitmap( aboveLayerBitmap, layerIndex ) )
					{
						ArtRageUtil.logWarning("Could not get above layer bitmap");
					}
					// Starts white; unlike the above bitmap, a failed fetch here aborts the whole
					// load. Index 0 is passed in all-layers mode.
					belowLayerBitmap = Bitmap.createBitmap( (int)canvasSize[0], (int)canvasSize[1], Config.ARGB_8888 );
					belowLayerBitmap.eraseColor(Color.WHITE);
					if ( GetBelowLayerBitmap( belowLayerBitmap, allLayers ? 0 : layerIndex ) )
					{
						// eraseColor(0) makes the layer bitmap fully transparent before it is
						// filled.
						activeLayerBitmap = Bitmap.createBitmap( layerWidth, layerHeight, Config.ARGB_8888 );
						activeLayerBitmap.eraseColor(0);
						if ( ( allLayers ? GetAllLayersBitmap( activeLayerBitmap ) : GetActiveLayerBitmap( activeLayerBitmap, layerIndex ) ) )
						{
							// Each target ImageView must exist before the bitmaps count as usable;
							// onPostExecute casts these lookups directly.
							if ( aboveLayerBitmap != null && ( LayerTransformActivity.this.findViewById( R.id.top_image_view ) != null ) )
							{
								if ( belowLayerBitmap != null && ( LayerTransformActivity.this.findViewById( R.id.bottom_image_view ) != null ) )
								{
									if ( activeLayerBitmap != null && ( LayerTransformActivity.this.findViewById( R.id.transform_layer ) != null ) )
									{
										// success so far, now we check for / deal with rotation
										if ( rotation != 0 )
										{
											// All three bitmaps get the same rotation;
											// createBitmap with a matrix returns a rotated copy,
											// and width and height swap for quarter turns.
											Matrix matrix = new Matrix();
											matrix.postRotate( rotation );
								
											aboveLayerBitmap = Bitmap.createBitmap( aboveLayerBitmap, 0, 0, aboveLayerBitmap.getWidth(), aboveLayerBitmap.getHeight(), matrix, true );
											belowLayerBitmap = Bitmap.createBitmap( belowLayerBitmap, 0, 0, belowLayerBitmap.getWidth(), belowLayerBitmap.getHeight(), matrix, true );
											activeLayerBitmap = Bitmap.createBitmap( activeLayerBitmap, 0, 0, activeLayerBitmap.getWidth(), activeLayerBitmap.getHeight(), matrix, true );
										}
										
										// empty bitmap for the border view
										borderBitmap = Bitmap.createBitmap(activeLayerBitmap.getWidth(), activeLayerBitmap.getHeight(), Config.ARGB_8888);
										
										// Below 1 the bitmaps are shrunk themselves, e.g.
										// brushScale 0.5 turns a 2000x1000 canvas into 1000x500;
										// filtering is off, so pixels are sampled without
										// smoothing.
										if ( ArtRageUtil.brushScale < 1.0f )
										{
											// scale stuff here
											scale = ArtRageUtil.brushScale;
											
											aboveLayerBitmap = Bitmap.createScaledBitmap(aboveLayerBitmap, (int)(aboveLayerBitmap.getWidth() * ArtRageUtil.brushScale),
													(int)(aboveLayerBitmap.getHeight() * ArtRageUtil.brushScale), false);
											belowLayerBitmap = Bitmap.createScaledBitmap(belowLayerBitmap, (int)(belowLayerBitmap.getWidth() * ArtRageUtil.brushScale),
													(int)(belowLayerBitmap.getHeight() * ArtRageUtil.brushScale), false);
											activeLayerBitmap = Bitmap.createScaledBitmap(activeLayerBitmap, (int)(activeLayerBitmap.getWidth() * ArtRageUtil.brushScale),
													(int)(activeLayerBitmap.getHeight() * ArtRageUtil.brushScale), false);
											borderBitmap = Bitmap.createScaledBitmap(borderBitmap, (int)(borderBitmap.getWidth() * ArtRageUtil.brushScale),
													(int)(borderBitmap.getHeight() * ArtRageUtil.brushScale), false);
										}
										else
										{
											scale = 1.0f;
										}
										
										result = true; // finally success!!!!
									}
								}
							}
						}
					}
				}
			}
			
			return result;
		}
		
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Boolean result) {
			// A failed load closes the activity without showing anything.
			if (!result)
			{
				finish();
			}
			else
			{
				// At 1 or above the views scale the full-size bitmaps instead of enlarging them.
				if ( ArtRageUtil.brushScale >= 1.0f )
				{
					canvasView.setScaleX( ArtRageUtil.brushScale );
					canvasView.setScaleY( ArtRageUtil.brushScale );
				}
				
				( (ImageView) LayerTransformActivity.this.findViewById(R.id.top_image_view)).setImageBitmap(aboveLayerBitmap);
				( (ImageView) LayerTransformActivity.this.findViewById(R.id.bottom_image_view)).setImageBitmap(belowLayerBitmap);
				( (ImageView) LayerTransformActivity.this.findViewById(R.id.transform_layer)).setImageBitmap(activeLayerBitmap);
				( (ImageView) LayerTransformActivity.this.findViewById(R.id.border_view)).setImageBitmap(borderBitmap);
				
				// The canvas and layer views return false from onTouch, so they only pick a
				// touchMode; the gestures act when layer_transform_touch gets events.
				canvasView.setOnTouchListener(LayerTransformActivity.this);
				transformLayerView.setOnTouchListener(LayerTransformActivity.this);
				LayerTransformActivity.this.findViewById( R.id.layer_transform_touch ).setOnTouchListener( LayerTransformActivity.this );
				
				GradientDrawable border = new GradientDrawable();
				border.setColor(0x00000000); //transparent background
				// Divided by brushScale to offset the canvas scaling; with displayScale 2 and
				// brushScale 2 this gives thickness 1, dash 7 and gap 4 (radius is passed as the
				// dash gap). The int casts truncate, so 0.5 becomes 0.
				float thickness = 1.0f * (MainActivity.displayScale / ArtRageUtil.brushScale);
				float radius = 4.0f * (MainActivity.displayScale / ArtRageUtil.brushScale);
				float lineLength = 7.0f * (MainActivity.displayScale / ArtRageUtil.brushScale);
				border.setStroke((int) thickness, 0xFF000000, (int) lineLength, (int) radius);
				// setBackground only exists from Jelly Bean on, so older versions use the
				// deprecated setter.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
				{
					borderView.setBackgroundDrawable(border);
				}
				else
				{
					borderView.setBackground(border);
				}
				
				// origPosition is in canvas pixels, and multiplying by scale converts it to the
				// space of the possibly shrunk bitmaps.
				transformLayerView.setX(origPosition.x * scale);
				transformLayerView.setY(origPosition.y * scale);
				borderView.setX(origPosition.x * scale);
				borderView.setY(origPosition.y * scale);
				
				// Scheduled only after the layer view is placed, so the captured centre matches
				// its starting position.
				captureOrigCenter();
			}
			
			// The busy indicator is hidden on failure as well as success.
			if ( LayerTransformActivity.this.findViewById( R.id.layer_transform_busy ) != null )
			{
				LayerTransformActivity.this.findViewById( R.id.layer_transform_busy ).setVisibility(View.GONE);
			}
		}
	}
	
	private View canvasView;
	/**
	 * One of stateNone, stateCanvas or stateLayer; reset to stateNone when a gesture ends.
	 */
	private int touchMode = 0;
	private int centerX = 0;
	private int centerY = 0;
	/**
	 * Layer centre at load time, in original (unrotated) display space; set by captureOrigCenter.
	 */
	private PointF origCenter = new PointF();
	private final int stateNone = 0;
	private final int stateCanvas = 1;
	private final int stateLayer = 2;
	/**
	 * Last reference point: the midpoint in view coordinates for two pointers, raw screen
	 * coordinates for one.
	 */
	private PointF lastPoint = new PointF(0, 0);
	private float lastDistance = 0f;
	private float lastAngle;
	private boolean lockCanvasObject = false;
	private boolean lockLayerObject = false;
	private boolean lockRotation = false;
	private boolean lockScale = false;
	private boolean lockPosition = false;
	/**
	 * Time of the last single-finger down, used to decide when a move becomes a drag after 200 ms.
	 */
	private long touchDownTime = 0;
	private boolean dragging = false;
	/**
	 * Set once a two-finger layer gesture starts; it keeps later moves in the two-finger branch
	 * until UP or CANCEL.
	 */
	private boolean multiTouch = false;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId())
		{
		case R.id.layer_transform_canvas_layout:
			// The canvas only claims an idle gesture, while the layer view claims it whenever it
			// is unlocked, so a touch that reaches both ends up editing the layer.
			if (this.touchMode == stateNone)
			{
				this.touchMode = stateCanvas;
			}
			return false; // not consumed here
		case R.id.transform_layer_layout:
			if (!lockLayerObject)
			{
				this.touchMode = stateLayer;
			}
			return false; // not consumed here
		case R.id.layer_transform_touch:
			switch (touchMode)
			{
			case stateNone:
				touchMode = stateCanvas;
				break;
			// Only two-finger pan and pinch move the canvas; single-finger moves are ignored in
			// this mode.
			case stateCanvas:
				if (!lockCanvasObject)
				{
					switch (event.getActionMasked())
					{
					case MotionEvent.ACTION_POINTER_DOWN:
						if (event.getPointerCount() == 2)
						{
							// Baseline distance and midpoint are taken when the second finger
							// lands, so the first move has something to compare against.
							lastDistance = pointerDistance(event);
							lastPoint = pointerMidpoint(event);
						}
						break;
					case MotionEvent.ACTION_MOVE:
						if (event.getPointerCount() == 2)
						{
							PointF currentPoint = pointerMidpoint(event);
							float moveX = currentPoint.x - lastPoint.x;
							float moveY = currentPoint.y - lastPoint.y;
							
							canvasView.setX(canvasView.getX() + moveX);
							canvasView.setY(canvasView.getY() + moveY);
							
							lastPoint = currentPoint;
							
							float distance = pointerDistance(event);
							// The ratio is clamped so the canvas scale stays within 0.2 to 8: at
							// scale 6 a ratio of 1.5 would give 9, so it becomes 8/6 and the scale
							// lands on 8.
							float distanceRatio = distance / lastDistance;
				
							if (canvasView.getScaleX() * distanceRatio > 8)
							{
								distanceRatio = 8 / canvasView.getScaleX();
							}
							else if (canvasView.getScaleX() * distanceRatio < 0.2)
							{
								distanceRatio = 0.2f / canvasView.getScaleX();
							}
							canvasView.setScaleX(canvasView.getScaleX() * distanceRatio);
							canvasView.setScaleY(canvasView.getScaleY() * distanceRatio);
							
							lastDistance = distance;
						}
						break;
					}
				}
				break;
			case stateLayer:
				if (!lockLayerObject)
				{
					switch (event.getActionMasked())
					{
					case MotionEvent.ACTION_DOWN:
						touchDownTime = (new Date()).getTime();
						// With one pointer this returns raw screen coordinates.
						lastPoint = pointerMidpoint(event);
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						if (event.getPointerCount() == 2)
						{
							lastDistance = pointerDistance(event);
							lastAngle = pointerAngle(event);
							lastPoint = pointerMidpoint(event);
							dragging = false;
						}
						break;
					// When one of two fingers lifts, lastPoint is set to the remaining finger in
					// raw coordinates by adding the raw-minus-local offset. This matches what
					// pointerMidpoint returns for one pointer, so the next single-finger move
					// continues from that finger.
					case MotionEvent.ACTION_POINTER_UP:
						if (event.getPointerCount() == 2)
						{
							// make sure we don't jump about etc
							int remaining = event.getActionIndex() == 0 ? 1 : 0;
							lastPoint = new PointF(event.getX(remaining) + event.getRawX() - event.getX(), event.getY(remaining) + event.getRawY() - event.getY());
						}
						break;
					case MotionEvent.ACTION_MOVE:
						// Once a single-finger drag has started, a second finger stays in the drag
						// branch. Once multiTouch is set, single-pointer moves fall into this
						// branch but do nothing.
						if (multiTouch || (event.getPointerCount() != 1 && !dragging))
						{
							if (event.getPointerCount() == 2)
							{
								dragging = false;
								multiTouch = true;
			
								if (!lockPosition)
								{
									PointF currentPoint = pointerMidpoint(event);
									// Finger movement is divided by the canvas scale so the layer
									// tracks the finger; at canvas scale 2 a 40 px move shifts the
									// layer 20.
									float moveX = (currentPoint.x - lastPoint.x) / canvasView.getScaleX();
									float moveY = (currentPoint.y - lastPoint.y) / canvasView.getScaleY();
									
									transformLayerView.setX(transformLayerView.getX() + moveX);
									transformLayerView.setY(transformLayerView.getY() + moveY);
									
									borderView.setX(transformLayerView.getX());
									borderView.setY(transformLayerView.getY());
									
									lastPoint = currentPoint;
								}
								
								if (!lockScale)
								{
									float distance = pointerDistance(event);
									// Scale changes build up as a product of ratios, with no limit
									// for the layer.
									float distanceRatio = distance / lastDistance;
						
									transformLayerView.setScaleX(transformLayerView.getScaleX() * distanceRatio);
									transformLayerView.setScaleY(transformLayerView.getScaleY() * distanceRatio);
									
									borderView.setScaleX(transformLayerView.getScaleX());
									borderView.setScaleY(transformLayerView.getScaleY());
									
									lastDistance = distance;
								}
				
								if (!lockRotation)
								{
									float angle = pointerAngle(event);
									// The change in finger angle since the last move is added to
									// the current rotation.
									float rotateDeg = angle - lastAngle;
									
									transformLayerView.setRotation(transformLayerView.getRotation() + rotateDeg);
									
									borderView.setRotation(transformLayerView.getRotation());
									
									lastAngle = angle;
								}
							}
						}
						else
						{
							// More than 200 ms after the first finger went down, the gesture
							// counts as a drag and will ignore a later second finger.
							if (!dragging && (new Date().getTime() - touchDownTime > 200))
							{
								dragging = true;
							}
							
							if (!lockPosition)
							{
								PointF currentPoint = pointerMidpoint(event);
								float moveX = (currentPoint.x - lastPoint.x) / canvasView.getScaleX();
								float moveY = (currentPoint.y - lastPoint.y) / canvasView.getScaleY();
								
								transformLayerView.setX(transformLayerView.getX() + moveX);
								transformLayerView.setY(transformLayerView.getY() + moveY);
								
								borderView.setX(transformLayerView.getX());
								borderView.setY(transformLayerView.getY());
								
								lastPoint = currentPoint;
							}
						}
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						// Ends the gesture so the next touch can choose single- or two-finger
						// handling again.
						dragging = false;
						multiTouch = false;
						break;
					}
				}
				break;
			}
			break;
		}
		// getAction is compared unmasked, so this reset happens only when the last pointer lifts
		// or the gesture is cancelled.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
		{
			touchMode = stateNone;
		}
		// The overlay consumes every event it receives.
		return true;
	}
	
	private float pointerDistance(MotionEvent event)
	{
		float distance = 0f;
		// Gives 0 unless exactly two pointers are down; callers divide by the stored distance.
		if (event.getPointerCount() == 2)
		{
			MotionEvent.PointerCoords point1 = new MotionEvent.PointerCoords();
			MotionEvent.PointerCoords point2 = new MotionEvent.PointerCoords();
			
			event.getPointerCoords(0, point1);
			event.getPointerCoords(1, point2);
			
			float distanceX = point1.x - point2.x;
			float distanceY = point1.y - point2.y;
					
			distance = (float) Math.sqrt((distanceX * distanceX) + (distanceY * distanceY));
		}
		return distance;
	}
	
    /**
     * Determine the angle of the line between the first two fingers
     * @return The angle in degrees
     */
    public float pointerAngle(MotionEvent event)
    {
    	// Called only with two pointers down. atan2(dx, -dy) measures clockwise from straight up:
    	// p1 (0,0) and p2 (10,0) give 90, with p2 at (-10,0) it gives 360 - 90 = 270, and equal x
    	// values give atan2(0,0), which is 0.
    	float rad = 0f;
	    
    	MotionEvent.PointerCoords point1 = new MotionEvent.PointerCoords();
    	MotionEvent.PointerCoords point2 = new MotionEvent.PointerCoords();
	   	event.getPointerCoords(0, point1);
	   	event.getPointerCoords(1, point2);
	    // From 2nd to 1st finger
	    if(point2.x > point1.x)
	    {
	    	rad = (float) (Math.atan2(point2.x - point1.x, point1.y - point2.y) *180 / Math.PI ); 
	    }
	    // From 1st to 2nd finger
	    else if(point2.x < point1.x)
	    {
	       rad = (float) (360-Math.atan2(point1.x - point2.x, point1.y - point2.y) *180 / Math.PI );
	       
	    }
	    else
	    {
	        rad = (float) Math.atan2(0, 0);
	    }
	    return rad;
    }
    
    private PointF pointerMidpoint(MotionEvent event)
    {
    	PointF midpoint = new PointF(0, 0);
		// With two pointers, min plus half the difference is their average in view coordinates;
		// with one it uses raw screen coordinates; any other count gives (0,0).
		if (event.getPointerCount() == 2)
		{
			MotionEvent.PointerCoords point1 = new MotionEvent.PointerCoords();
			MotionEvent.PointerCoords point2 = new MotionEvent.PointerCoords();
			
			event.getPointerCoords(0, point1);
			event.getPointerCoords(1, point2);
			
			float deltaX = Math.abs(point1.x - point2.x);
			float deltaY = Math.abs(point1.y - point2.y);
	
			midpoint.x = Math.min(point1.x, point2.x) + (deltaX / 2);
			midpoint.y = Math.min(point1.y, point2.y) + (deltaY / 2);
		}
		else if (event.getPointerCount() == 1)
		{
			midpoint.x = event.getRawX();
			midpoint.y = event.getRawY();
		}
		
		return midpoint;
    }

	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder;
		ListView listView;
		switch (v.getId())
		{
		case R.id.ic_layer_transform_ok:
			{
				// The view rotation is in degrees, and the transform is sent in radians.
				float rotateVal = (float)(transformLayerView.getRotation() * Math.PI / 180.0f);
				float scaleX = transformLayerView.getScaleX();
				float scaleY = transformLayerView.getScaleY();
				
				Rect transRect = new Rect();
				transformLayerView.getHitRect(transRect);
				// The hit rectangle includes translation, scale and rotation, so its centre
				// follows the layer as the user sees it.
				int posX = transRect.left + (transRect.right - transRect.left) / 2;
				int posY = transRect.top + (transRect.bottom - transRect.top) / 2;
				PointF newPosition = toOriginalSpace(new PointF(posX, posY));
				
				// Offsets are in displayed units; dividing by scale below converts them to canvas
				// pixels, e.g. 30 at scale 0.5 becomes 60.
				int offsetX = (int) (newPosition.x - origCenter.x);
				int offsetY = (int) (newPosition.y - origCenter.y);
				
				// -1 selects all layers on the receiving side, as in the cancel path.
				float layerIndex = allLayers ? -1 : this.layerIndex;
				
				ArtRageUtil.logWarning("Off: " + offsetX + "/" + offsetY + "  Scale: " + scaleX + "/" + scaleY + "  Rot: " + rotateVal + " OrigCenter: " + origCenter.x + "/" + origCenter.y);
				
				// Disabling the button means a second tap cannot start another ApplyTransformTask.
				v.setEnabled(false);
				v.setClickable(false);
				// AsyncTask takes Floats, so the flips travel as 1 or 0. Only scaleX's magnitude
				// is sent; scaleY adds just its sign.
				new ApplyTransformTask().execute(layerIndex, offsetX / scale, offsetY / scale, rotateVal, Math.abs(scaleX), scaleX < 0.0f ? 1.0f : 0.0f, scaleY < 0 ? 1.0f : 0.0f, origCenter.x / scale, origCenter.y / scale);
			}
			break;
		case R.id.ic_layer_transform_rot_r:
			// Quarter-turn buttons add to whatever rotation the gestures left.
			transformLayerView.setRotation(transformLayerView.getRotation() + 90.0f);
			borderView.setRotation(transformLayerView.getRotation());
			break;
		case R.id.ic_layer_transform_rot_l:
			transformLayerView.setRotation(transformLayerView.getRotation() - 90.0f);
			borderView.setRotation(transformLayerView.getRotation());
			break;
		case R.id.ic_layer_transform_flip_h:
			// A flip negates the scale, keeping its magnitude; OK reads the sign as the flip flag.
			transformLayerView.setScaleX(-transformLayerView.getScaleX());
			borderView.setScaleX(transformLayerView.getScaleX());
			break;
		case R.id.ic_layer_transform_flip_v:
			transformLayerView.setScaleY(-transformLayerView.getScaleY());
			borderView.setScaleY(transformLayerView.getScaleY());
			break;
		case R.id.ic_layer_transform_settings:
			{
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.options);
				listView = new ListView(this);
				
				// Row numbers match the onItemClick positions 0-4 for locks that are currently on.
				List<Integer> excludedRows = new ArrayList<Integer>();
				
				if (lockCanvasObject)
				{
					excludedRows.add(Integer.valueOf(0));
				}
				if (lockLayerObject)
				{
					excludedRows.add(Integer.valueOf(1));
				}
				if (lockRotation)
				{
					excludedRows.add(Integer.valueOf(2));
				}
				if (lockScale)
				{
					excludedRows.add(Integer.valueOf(3));
				}
				if (lockPosition)
				{
					excludedRows.add(Integer.valueOf(4));
				}
				
				ArrayAdapter<CharSequence> arrayAdapter = new TraceDialogAdapter(LayerTransformActivity.this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.transform_layer_prefs), null, excludedRows, null);
				listView.setAdapter(arrayAdapter);
				
				builder.setView(listView);
				
				builder.setNegativeButton(R.string.cancel, null);
				
				final AlertDialog dialog = builder.create();
				
				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						dialog.dismiss();
						switch (position)
						{
						// Canvas and layer locks are mutually exclusive: turning one on clears the
						// other.
						case 0:
							lockCanvasObject = !lockCanvasObject;
							if (lockCanvasObject)
							{
								lockLayerObject = false;
							}
							animateLockIcon(position);
							break;
						case 1:
							lockLayerObject = !lockLayerObject;
							if (lockLayerObject)
							{
								lockCanvasObject = false;
							}
							animateLockIcon(position);
							break;
						case 2:
							lockRotation = !lockRotation;
							animateLockIcon(position);
							break;
						case 3:
							lockScale = !lockScale;
							animateLockIcon(position);
							break;
						case 4:
							lockPosition = !lockPosition;
							animateLockIcon(position);
							break;
						// Restores identity scale and rotation and the load-time position, with
						// the border matched.
						case 5:
							transformLayerView.setScaleX(1.0f);
							transformLayerView.setScaleY(1.0f);
							transformLayerView.setRotation(0);
							transformLayerView.setX(origPosition.x * scale);
							transformLayerView.setY(origPosition.y * scale);
							borderView.setScaleX(1.0f);
							borderView.setScaleY(1.0f);
							borderView.setRotation(0);
							borderView.setX(transformLayerView.getX());
							borderView.setY(transformLayerView.getY());
							break;
						// Fits the canvas: at brushScale 0.5 (scale 0.5) the view scale is 1, and
						// at brushScale 2 (scale 1) it is 2. It is centred in the touch area
						// around a pivot at 0.
						case 6:
							canvasView.setPivotX(0);
							canvasView.setPivotY(0);
							canvasView.setScaleX(ArtRageUtil.brushScale / scale);
							canvasView.setScaleY(ArtRageUtil.brushScale / scale);
							canvasView.setX((findViewById(R.id.layer_transform_touch).getWidth() - canvasView.getWidth() * ArtRageUtil.brushScale / scale) / 2);
							canvasView.setY((findViewById(R.id.layer_transform_touch).getHeight() - canvasView.getHeight() * ArtRageUtil.brushScale / scale) / 2);
							break;
						}
					}
				});
				
				// assign alert dialog to close if clicked elsewhere
        		dialog.setCanceledOnTouchOutside(true);
        		
				// Showing a dialog on a finishing activity is avoided.
				if (!isFinishing())
				{
					dialog.show();
				}
			}
			break;
		case R.id.ic_layer_transform_cancel:
			// Unlike OK, this applies an identity transform synchronously on the UI thread before
			// finishing.
			if (saveCancelledState)
			{
				ApplyLayerTransform( allLayers ? -1 : layerIndex, 0, 0, 0, 1, false, false, origCenter.x / scale, origCenter.y / scale );
			}
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		// Tapping a lock icon turns that lock off; the canvas icon clears both the canvas and
		// layer locks because animateLockIcon uses it for both.
		case R.id.ic_lt_lock_canvas_object:
			lockCanvasObject = false;
			lockLayerObject = false;
			animateLockIcon(0);
			break;
		case R.id.ic_lt_lock_rotation:
			lockRotation = false;
			animateLockIcon(2);
			break;
		case R.id.ic_lt_lock_scale:
			lockScale = false;
			animateLockIcon(3);
			break;
		case R.id.ic_lt_lock_position:
			lockPosition = false;
			animateLockIcon(4);
			break;
		}
	}
	
	private class ApplyTransformTask extends AsyncTask<Float, Void, Boolean> {

		@Override protected void onPreExecute()
		{
			if (findViewById(R.id.layer_transform_busy) != null)
			{
				findViewById(R.id.layer_transform_busy).setVisibility(View.VISIBLE);
			}
		}
	   
		@Override
		protected Boolean doInBackground(Float... args) {
			// Only a full set of nine values applies the transform, but the task returns true
			// either way, so onPostExecute always reports RESULT_OK.
			if (args != null && args.length == 9)
			{
				// Arguments are unpacked in the order onClick packed them; a layer index of -1
				// converts back to -1L.
				float layerIndex = args[0];
				float offsetX = args[1];
				float offsetY = args[2];
				float rotateVal = args[3];
				float scale = args[4];
				boolean flippedH = args[5] == 1.0f;
				boolean flippedV = args[6] == 1.0f;
				float originX = args[7];
				float originY = args[8];
				
				ApplyLayerTransform( (long) layerIndex, offsetX, offsetY, rotateVal, scale, flippedH, flippedV, originX, originY );
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (findViewById(R.id.layer_transform_busy) != null)
			{
				findViewById(R.id.layer_transform_busy).setVisibility(View.GONE);
			}
			// The result is set after the busy indicator is hidden, just before the activity
			// finishes.
			LayerTransformActivity.this.setResult(Activity.RESULT_OK);
		    finish();
		}
	}
	
	/**
	 * Reverses the quarter-turn remap in displayed units: with rotation 270, canvas width 1000 and
	 * scale 0.5, (50, 100) becomes (400, 50). Any other rotation, including 180, returns an
	 * unchanged copy.
	 */
	private PointF toOriginalSpace(PointF point)
	{
		PointF newPoint = new PointF(point.x, point.y);
		if (rotation != 0)
		{
			if ( rotation == 270 || rotation == -90 )
			{
				newPoint.x = canvasSize[0] * scale - point.y;
				newPoint.y = point.x;
			}
			else if ( rotation == 90 || rotation == -270 )
			{
				newPoint.y = canvasSize[1] * scale - point.x;
				newPoint.x = point.y;
			}
		}
		return newPoint;
	}
	
	protected void animateLockIcon(int option)
	{
		int iconId = 0;
		final boolean showing;
		
		switch (option)
		{
		case 0:
			iconId = R.id.ic_lt_lock_canvas_object;
			showing = lockCanvasObject;
			break;
		case 1:
			// Option 1 has no icon of its own and animates the canvas lock icon.
			iconId = R.id.ic_lt_lock_canvas_object; // substitute option 0 for 1
			showing = lockLayerObject;
			break;
		case 2:
			iconId = R.id.ic_lt_lock_rotation;
			showing = lockRotation;
			break;
		case 3:
			iconId = R.id.ic_lt_lock_scale;
			showing = lockScale;
			break;
		case 4:
			iconId = R.id.ic_lt_lock_position;
			showing = lockPosition;
			break;
		default:
			showing = false; // to keep the compiler happy
			break;
		}
		// Options without an icon leave iconId at 0 and do nothing.
		if (iconId != 0)
		{
			Animation lockAnim = AnimationUtils.loadAnimation(this, showing ? R.anim.show_overshoot : R.anim.hide_overshoot);
			final View iconView = findViewById(iconId);
			
			if (lockAnim != null && iconView != null)
			{
				lockAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation)
					{
					}
					
					@Override
					public void onAnimationEnd(Animation animation)
					{
						if (!showing)
						{
							iconView.setVisibility(View.GONE);
						}	
					}
					
					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}
				});
		
				// The icon is made visible first so the hide animation can be seen before it is
				// set to GONE at the end.
				iconView.setVisibility(View.VISIBLE);
				iconView.startAnimation(lockAnim);	
			}
		}
	}
	
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The back key applies the same identity transform as cancel, then the super call handles
        // the key as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
        {
        	if (saveCancelledState)
        	{
				ApplyLayerTransform( allLayers ? -1 : layerIndex, 0, 0, 0, 1, false, false, origCenter.x / scale, origCenter.y / scale );
        	}
        }
    	return super.onKeyUp(keyCode, event);
    }

	/**
	 * These rendering callbacks are not expected here, so they log and return 1x1 placeholder
	 * bitmaps.
	 */
	@Override
	public Bitmap getBitmapForByteArray(byte[] mpgData, boolean useMask) {
		ArtRageUtil.logWarning("getBitmapForByteArray should not happen in LayerTransform");
		return Bitmap.createBitmap(1, 1, Config.ARGB_8888);
	}

	@Override
	public Bitmap getBitmapForSize(long width, long height, long layer,
			boolean isTrace, boolean isShape) {
		ArtRageUtil.logWarning("getBitmapForSize should not happen in LayerTransform");
		return Bitmap.createBitmap(1, 1, Config.ARGB_8888);
	}

	@Override
	public void doReassignBitmap() {
	}

	@Override
	public void doInvalidate() {
		ArtRageUtil.logWarning("LayerTransformActivity: doInvalidate");
	}

	@Override
	public void doInvalidateRect(int shadowMinX, int shadowMinY, int shadowMaxX,
			int shadowMaxY) {
		ArtRageUtil.logWarning("LayerTransformActivity: doInvalidateRect");
	}

	@Override
	public void showProgress(long progress, long max, String progressText) {
	}

	@Override
	public void showGeneralWarning() {
	}

	@Override
	public void showColourSampler(long color, long offsetX, long offsetY,
			long width, long height) {
	}

	@Override
	public void hideColourPreview() {
	}

	@Override
	public void showWarningIcon(long type) {
	}

	@Override
	public void showBusy(long show) {
	}

	@Override
	public void onSamplingToolChanged() {
	}

	@Override
	void updateGalleryAdapter(int position) {
	}

	@Override
	public void updateLayerPreview(long layer) {
	}

	@Override
	public void updateSelectedLayer(long newSelected) {
	}

	@Override
	public void showMemoryWarning() {
	}

	@Override
	public void updateLayerOpacity(long layerChanged) {
	}

	@Override
	public void updateLayerVisibility(long layerChanged) {
	}

	@Override
	public void redrawLayers() {
	}

	@Override
	void afterRenameFile(int position, File file) {
	}

	@Override
	public void changeColourUI(int[] rgbVals, boolean pickMain) {
	}

	/**
	 * Reports no current save file.
	 */
	@Override
	public String getCurrentSaveFile() {
		return "";
	}

	@Override
	public void setCurrentSaveFile(String path) {
	}

	@Override
	void showToast(int toastId) {
	}

	@Override
	void showToast(String msg) {
	}
}
