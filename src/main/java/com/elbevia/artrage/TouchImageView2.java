/*
 * Draws a trace image over the painting area and lets the user drag it with one finger and resize
 * it with two. The constructor reads the image's angle, opacity, position and scale from the trace
 * source, rotates the bitmap and builds the on-screen canvas rectangle that clips the drawn image
 * and its border. Offsets are kept in screen pixels. getGlobalCoords turns a stored offset into
 * screen space and getRotatedOffset turns it back. onDraw undoes only the view rotation, because
 * it rotates the canvas itself, while saveTrace undoes both rotations and divides by
 * ArtRageUtil.brushScale before handing the result to mainView.
 */
package com.elbevia.artrage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.ImageView;

public class TouchImageView2 extends ImageView {
	public static int density;

	private Paint dashPaint = new Paint();
	private Paint strokePaint = new Paint();
	private Paint bitmapPaint = new Paint();
	private Rect clipRect = new Rect();

	private float rotation = 0;
	private long[] imageSize = {400, 400};

	MainView mainView;

	private Bitmap bitmap;
	ArtEngineBridge traceSource;

	float lastAngle = 0;
	float initialScale = 0;
	private float traceScale = 0;

	/**
	 * 0 when idle, 1 while dragging with one finger, 2 while pinching.
	 */
	private int touchMode = 0;
	private PointF lastTouch = new PointF();
	private PointF midPoint = new PointF();
	float lastDistance=1f;
	private float scale = 1f;
	private float offsetX = 0;
	private float offsetY = 0;

	Rect destRect = new Rect();
	Rect srcRect = new Rect();

	public TouchImageView2(MainView mainView, ArtEngineBridge traceSource, Bitmap bitmap) {
		super(mainView.mContext);
		this.mainView = mainView;
		this.traceSource = traceSource;
		this.bitmap = bitmap;

		dashPaint.setColor(Color.BLACK);
		dashPaint.setStrokeWidth(MainActivity.displayScale);
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setAlpha(180);
		DashPathEffect effect = new DashPathEffect(new float[] { 5 * MainActivity.displayScale, 5 * MainActivity.displayScale }, 0);
		dashPaint.setPathEffect(effect);

		strokePaint.setColor(Color.BLACK);
		strokePaint.setStrokeWidth(MainActivity.displayScale);
		strokePaint.setStyle(Paint.Style.STROKE);

		// parameter 5: trace image angle, as a fraction of a full turn
		rotation = traceSource.getBackboneDataFloat(5L) * 360f;
		// Bakes the angle into the bitmap once so onDraw can draw it without rotating by it; the
		// filter flag smooths the resampling.
		if (rotation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			this.bitmap = Bitmap.createBitmap(this.bitmap,
		              0,
		              0,
		              this.bitmap.getWidth(),
		              this.bitmap.getHeight(),
		              matrix,
		              true);
		}
		
		imageSize = mainView.mActivityCallback.getCurrentCanvasSize();
		
		Point displaySize = mainView.getDisplaySize();
		int screenWidth = displaySize.x;
		int screenHeight = displaySize.y;
		
		// Centres the canvas, scaled by brushScale, on the screen; with a 1080x1920 screen, an
		// 800x600 canvas and brushScale 1, the clip runs from 140,660 to 940,1260.
		int rectX = (int)((screenWidth - imageSize[0] * ArtRageUtil.brushScale) / 2);
		int rectY = (int)((screenHeight - imageSize[1] * ArtRageUtil.brushScale) / 2);
		int imageWidth = (int)(imageSize[0] * ArtRageUtil.brushScale);
		int imageHeight = (int)(imageSize[1] * ArtRageUtil.brushScale);
		if (rotation == 90 || rotation == -90 || rotation == 270 || rotation == -270) {
			rectX = (int)((screenWidth - imageSize[1] * ArtRageUtil.brushScale) / 2);
			rectY = (int)((screenHeight - imageSize[0] * ArtRageUtil.brushScale) / 2);
			imageWidth = (int)(imageSize[1] * ArtRageUtil.brushScale);
			imageHeight = (int)(imageSize[0] * ArtRageUtil.brushScale);
		}
		
		clipRect = new Rect();
		clipRect.set(rectX, rectY, rectX + imageWidth, rectY + imageHeight);
		
		// parameter 1: trace image opacity
		bitmapPaint.setAlpha((int)(traceSource.getBackboneDataFloat(1L) * 255));

		// parameter 2: trace image position
		long[] offset = traceSource.getBackboneDataIntArray(2L, 0);
		// The stored position is in canvas units. It is scaled to pixels and then rotated into
		// screen space by getGlobalCoords, which reads offsetX and offsetY, so these assignments
		// must come first.
		offsetX = offset[0] * ArtRageUtil.brushScale;
		offsetY = offset[1] * ArtRageUtil.brushScale;
		Point globalCoords = getGlobalCoords();
		offsetX = globalCoords.x;
		offsetY = globalCoords.y;
		
		// parameter 6: trace image scale
		scale = traceSource.getBackboneDataFloat(6L);
		
		
		ArtRageUtil.logWarning("TRACE OFFSET: " + offset[0] + "/" + offset[1]);
		ArtRageUtil.logWarning("TRACE SCALE: " + traceScale);
	}

	private float angleBetween(MotionEvent e) {
		float deltaX = e.getX(0) - e.getX(1);
		float deltaY = e.getY(0) - e.getY(1);
		double rads = Math.atan2(deltaY, deltaX);
		return (float)Math.toDegrees(rads);
	}

	private float distanceBetween(MotionEvent e) {
		float deltaX = e.getX(0) - e.getX(1);
		float deltaY = e.getY(0) - e.getY(1);
		return (float)Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
	}

	private void midpoint(PointF point, MotionEvent e) {
		float midX = (e.getX(0) + e.getX(1)) / 2;
		float midY = (e.getY(0) + e.getY(1)) / 2;
		point.set(midX, midY);
	}

	/**
	 * Zero offsets stay zero through getGlobalCoords, so the image returns to the screen centre at
	 * half scale.
	 */
	public void resetView() {
		offsetX = 0;
		offsetY = 0;
		Point globalCoords = getGlobalCoords();
		offsetX = globalCoords.x;
		offsetY = globalCoords.y;
		scale = 0.5f;
		invalidate();
	}

	public void saveTrace() {
		// Passing true undoes the trace angle as well as the view rotation, so the saved position
		// is in the same frame the constructor read from parameter 2.
		Point offsets = getRotatedOffset(true);
		mainView.saveTracePosAndOffset(offsets.x / ArtRageUtil.brushScale, offsets.y / ArtRageUtil.brushScale, scale);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastTouch.set(event.getX(), event.getY());
			touchMode = 1;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			lastDistance = distanceBetween(event);
			// Pinching only starts when the two fingers are more than 10 pixels apart, which keeps
			// the first distance a usable divisor.
			if (lastDistance > 10f) {
				midpoint(midPoint, event);
				touchMode = 2;
			}
			lastAngle = angleBetween(event);
			lastTouch.x = midPoint.x;
			lastTouch.y = midPoint.y;
			break;

		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// Lifting any finger ends the gesture, so after a pinch the remaining finger does not
			// drag until a new first touch.
			touchMode = 0;
			break;

		case MotionEvent.ACTION_MOVE:
			if (touchMode == 1) {
				float deltaX = event.getX() - lastTouch.x;
				float deltaY = event.getY() - lastTouch.y;
				offsetX += deltaX;
				offsetY += deltaY;
				lastTouch.x = event.getX();
				lastTouch.y = event.getY();
			} else if (touchMode == 2 && event.getPointerCount() == 2) {
				float distance = distanceBetween(event);
				midpoint(midPoint, event);
				// Scale grows by the relative change since the last move; going from 100 to 120
				// pixels at scale 1 gives 1.2, and the next step adds again from there.
				scale += ((distance / lastDistance) - 1);
				lastDistance = distanceBetween(event);
			    lastAngle = angleBetween(event);
			    midpoint(lastTouch, event);
			}
			break;
		};
		
		invalidate();
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}

	private Point getGlobalCoords() {
        int x = (int)offsetX;
        int y = (int)offsetY;
        
        // The angle is the view rotation plus the trace angle, brought into the range 1 to 360; 0
        // becomes 360, matches no branch and leaves the offset unchanged.
        int angle = (int)(ArtRageUtil.state + rotation);
        while (angle >= 360) angle -= 360;
        while (angle <= 0) angle += 360;
        // Rotates a quarter-turn: (10, 0) at 90 becomes (0, 10).
        if (angle == 90) {
        	int oldY = y;
        	y = x;
        	x = -oldY;
        } else if (angle == 180) {
        	y = -y;
        	x = -x;
        } else if (angle == 270 || angle == -90) {
        	int oldY = y;
        	int oldX = x;
        	y = -oldX;
        	x = oldY;
        } else if (angle == -180) {
        	y = -y;
        	x = -x;
        } else if (angle == -270) {
        	int oldY = y;
        	y = x;
        	x = -oldY;
        }

        return new Point(x, y);
	}
	
	private Point getRotatedOffset(boolean accountForRotation) {
        int x = (int)offsetX;
        int y = (int)offsetY;
        
        // Without the trace angle, the view rotation is used unnormalised, so negative values
        // reach the negative-angle branches.
        int angle = ArtRageUtil.state;
        if (accountForRotation) {
        	angle = (int)(ArtRageUtil.state + rotation);
            while (angle >= 360) angle -= 360;
            while (angle <= 0) angle += 360;
        }
        // The inverse of getGlobalCoords: (0, 10) at 90 becomes (10, 0).
        if (angle == 90) {
        	int oldY = y;
        	y = -x;
        	x = oldY;
        } else if (angle == 180) {
        	y = -y;
        	x = -x;
        } else if (angle == 270 || angle == -90) {
        	int oldY = y;
        	int oldX = x;
        	y = oldX;
        	x = -oldY;
        } else if (angle == -180) {
        	y = -y;
        	x = -x;
        } else if (angle == -270) {
        	int oldY = y;
        	y = -x;
        	x = oldY;
        }

        return new Point(x, y);
	}

	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Point displaySize = mainView.getDisplaySize();
		int screenWidth = displaySize.x;
		int screenHeight = displaySize.y;
		
		canvas.save();
		// Drawing happens in the rotated frame, so the offsets below are first taken back out of
		// that rotation.
		canvas.rotate(ArtRageUtil.state, screenWidth/2, screenHeight/2);

		canvas.clipRect(clipRect);

		// Clamping writes back to the field, so the scale saveTrace reads also stays between 0.2
		// and 4.
		scale = (float)Math.max(0.2, Math.min(4, scale));
		
        int newWidth = (int)(bitmap.getWidth() * ArtRageUtil.brushScale * scale);
        int newHeight = (int)(bitmap.getHeight() * ArtRageUtil.brushScale * scale);
		
		Point offsets = getRotatedOffset(false);
		int drawOffsetX = offsets.x;
		int drawOffsetY = offsets.y;
		
		// The image is centred on the screen plus its offset; a 400x300 bitmap at scale 0.5 and
		// brushScale 1 on a 1080x1920 screen with zero offset spans 440,885 to 640,1035.
		int newLeft = screenWidth/2 + drawOffsetX - newWidth/2;
		int newTop = screenHeight/2 + drawOffsetY - newHeight/2;

		destRect.set(newLeft, newTop, newLeft + newWidth, newTop + newHeight);
		srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, srcRect, destRect, bitmapPaint);

        canvas.drawRect(destRect, dashPaint);
		
		canvas.restore();
	}
}
