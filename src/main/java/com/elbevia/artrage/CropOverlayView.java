/*
 * Draws a draggable crop rectangle with four corner handles over an image and converts it to
 * source-image pixels. setImageSize stores the source size and posts layoutCropRect, which fits
 * that size inside the view as imageBounds and resets cropRect to cover it. onTouchEvent then
 * moves a corner or the whole rectangle within imageBounds. getCroppingRect reverses the same fit
 * to give source pixels. No overlay is drawn until a layout with a positive image size has run.
 */
package com.elbevia.artrage;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.elbevia.artrage.oils.R;

public class CropOverlayView extends ImageView {
    private Paint borderPaint = new Paint();
    /**
     * In view pixels. Touch moves accept an edge only if it lands strictly inside imageBounds.
     */
    private Rect cropRect = new Rect();
    /**
     * The part grabbed at ACTION_DOWN, reset to NONE on up or cancel. onDraw also uses it to
     * choose which handles to show.
     */
    private HandleType dragHandle = HandleType.NONE;
    private Paint fillPaint = new Paint();
    private Paint handlePaint = new Paint();
    /**
     * Half the side of the square hit zone around each corner, and the minimum gap kept between
     * opposite edges while dragging.
     */
    private int handleRadius = ((int) (30.0f * MainActivity.displayScale));
    /**
     * Where the fitted image sits in the view. It starts as the whole display and is recomputed by
     * layoutCropRect.
     */
    private Rect imageBounds = new Rect();
    private Point imageSize = new Point();
    private boolean initialized = false;
    /**
     * Finger position at the previous event, used for move deltas. -1000 marks no active touch.
     */
    private Point lastTouch = new Point();

    private enum HandleType {
        BOTTOMLEFT,
        TOPLEFT,
        BOTTOMRIGHT,
        TOPRIGHT,
        INSIDE,
        NONE
    }

    /**
     * A corner position paired with its type, built fresh on each draw.
     */
    class CropHandle {
        public HandleType handleType = HandleType.NONE;
        public Point position = new Point();

        public CropHandle(int x, int y, HandleType type) {
            this.position.x = x;
            this.position.y = y;
            this.handleType = type;
        }
    }

    public CropOverlayView(Context context) {
        super(context);
        initPaints();
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CropOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Until the real image size is known, the bounds cover the display and the crop box covers its
     * middle half. For example, a 1080x1920 display gives (270,480)-(810,1440). This also sets the
     * lime paints with stroke widths scaled by displayScale and posts the first layout.
     */
    public void initPaints() {
        Point displaySize = new Point();
        ArtRageUtil.display.getSize(displaySize);
        this.imageBounds.left = 0;
        this.imageBounds.top = 0;
        this.imageBounds.right = displaySize.x;
        this.imageBounds.bottom = displaySize.y;
        this.cropRect.set(displaySize.x / 4, displaySize.y / 4, (displaySize.x / 4) * 3, (displaySize.y / 4) * 3);
        this.borderPaint.setColor(getResources().getColor(R.color.lime_green));
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(MainActivity.displayScale * 2.0f);
        this.fillPaint.setColor(getResources().getColor(R.color.light_lime_green));
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.handlePaint.setColor(getResources().getColor(R.color.lime_green));
        this.handlePaint.setStrokeWidth(MainActivity.displayScale * 2.0f);
        this.handlePaint.setStyle(Paint.Style.STROKE);
        scheduleLayout();
    }

    private void scheduleLayout() {
        // post runs the layout later on the view's message queue, by which time the view normally
        // has the size that getWidth and getHeight report. setVisibility(0) is VISIBLE, which
        // undoes the hide in onConfigurationChanged.
        post(new Runnable() {
            @Override
            public void run() {
                CropOverlayView.this.layoutCropRect();
                CropOverlayView.this.setVisibility(0);
            }
        });
    }

    private void layoutCropRect() {
        // Skipped while no image size is set, which also keeps the division below away from zero.
        if (this.imageSize.x > 0 && this.imageSize.y > 0) {
            int targetWidth;
            int targetHeight;
            ArtRageUtil.logWarning("image Dimensions: " + this.imageSize.x + "/" + this.imageSize.y);
            ArtRageUtil.logWarning("overlay dimens:   " + getWidth() + "/" + getHeight());
            // Fit the image inside the view, keeping its aspect ratio
            if ((float) this.imageSize.x / this.imageSize.y > (float) getWidth() / getHeight()) {
                // Example: a 4000x3000 image in a 1000x1000 view is relatively wider (1.33 > 1),
                // so it fills the width at 1000x750. The bounds become (0,125)-(1000,875).
                targetWidth = getWidth();
                targetHeight = (this.imageSize.y * getWidth()) / this.imageSize.x;
            } else {
                targetWidth = (this.imageSize.x * getHeight()) / this.imageSize.y;
                targetHeight = getHeight();
            }
            ArtRageUtil.logVerbose("actual image dimen:   " + targetWidth + "/" + targetHeight);
            // Centers the fitted size. Halving with integer division can lose a pixel for odd
            // sizes.
            this.imageBounds.left = (getWidth() / 2) - (targetWidth / 2);
            this.imageBounds.top = (getHeight() / 2) - (targetHeight / 2);
            this.imageBounds.right = (getWidth() / 2) + (targetWidth / 2);
            this.imageBounds.bottom = (getHeight() / 2) + (targetHeight / 2);
            // Any earlier crop is discarded, and the rectangle restarts covering the whole image.
            this.cropRect.set(this.imageBounds);
            this.initialized = true;
            invalidate();
        }
    }

    /**
     * Keeps the caller's Rect object itself, so a later layoutCropRect writes into it.
     */
    public void setBounds(Rect r) {
        this.imageBounds = r;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Hit zones are squares of 2*handleRadius around each corner, tested bottom-right
            // first, so overlapping zones on a small rectangle favor that corner. A touch outside
            // every zone leaves dragHandle unchanged, which is NONE after a finished gesture.
            case MotionEvent.ACTION_DOWN:
                // Pick the corner handle or the inside area under the finger
                if (event.getX() > this.cropRect.right - this.handleRadius && event.getX() < this.cropRect.right + this.handleRadius
                        && event.getY() > this.cropRect.bottom - this.handleRadius && event.getY() < this.cropRect.bottom + this.handleRadius) {
                    this.dragHandle = HandleType.BOTTOMRIGHT;
                } else if (event.getX() > this.cropRect.left - this.handleRadius && event.getX() < this.cropRect.left + this.handleRadius
                        && event.getY() > this.cropRect.bottom - this.handleRadius && event.getY() < this.cropRect.bottom + this.handleRadius) {
                    this.dragHandle = HandleType.BOTTOMLEFT;
                } else if (event.getX() > this.cropRect.left - this.handleRadius && event.getX() < this.cropRect.left + this.handleRadius
                        && event.getY() > this.cropRect.top - this.handleRadius && event.getY() < this.cropRect.top + this.handleRadius) {
                    this.dragHandle = HandleType.TOPLEFT;
                } else if (event.getX() > this.cropRect.right - this.handleRadius && event.getX() < this.cropRect.right + this.handleRadius
                        && event.getY() > this.cropRect.top - this.handleRadius && event.getY() < this.cropRect.top + this.handleRadius) {
                    this.dragHandle = HandleType.TOPRIGHT;
                } else if (event.getX() > this.cropRect.left && event.getX() < this.cropRect.right
                        && event.getY() > this.cropRect.top && event.getY() < this.cropRect.bottom) {
                    this.dragHandle = HandleType.INSIDE;
                }
                this.lastTouch.x = (int) event.getX();
                this.lastTouch.y = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.dragHandle = HandleType.NONE;
                this.lastTouch.x = -1000;
                this.lastTouch.y = -1000;
                break;
            case MotionEvent.ACTION_MOVE: {
                // Each candidate edge is the old edge shifted by the finger's movement since the
                // last event. Only the edges of the grabbed corner are used.
                int newLeft = (int) (this.cropRect.left + event.getX() - this.lastTouch.x);
                int newTop = (int) (this.cropRect.top + event.getY() - this.lastTouch.y);
                int newRight = (int) (this.cropRect.right + event.getX() - this.lastTouch.x);
                int newBottom = (int) (this.cropRect.bottom + event.getY() - this.lastTouch.y);
                switch (this.dragHandle) {
                    case BOTTOMRIGHT:
                        // An edge is accepted only if it stays more than handleRadius past the
                        // opposite edge and strictly inside imageBounds. A refused axis loses that
                        // movement, because lastTouch still advances below. Example: with
                        // handleRadius 30, left 100 and right 140, a new right of 125 is refused
                        // since it is not above 130.
                        if (newRight > this.cropRect.left + this.handleRadius && newRight < this.imageBounds.right) {
                            this.cropRect.right = newRight;
                        }
                        if (newBottom > this.cropRect.top + this.handleRadius && newBottom < this.imageBounds.bottom) {
                            this.cropRect.bottom = newBottom;
                        }
                        break;
                    case BOTTOMLEFT:
                        if (newLeft < this.cropRect.right - this.handleRadius && newLeft > this.imageBounds.left) {
                            this.cropRect.left = newLeft;
                        }
                        if (newBottom > this.cropRect.top + this.handleRadius && newBottom < this.imageBounds.bottom) {
                            this.cropRect.bottom = newBottom;
                        }
                        break;
                    case TOPLEFT:
                        if (newLeft < this.cropRect.right - this.handleRadius && newLeft > this.imageBounds.left) {
                            this.cropRect.left = newLeft;
                        }
                        if (newTop < this.cropRect.bottom - this.handleRadius && newTop > this.imageBounds.top) {
                            this.cropRect.top = newTop;
                        }
                        break;
                    case TOPRIGHT:
                        if (newRight > this.cropRect.left + this.handleRadius && newRight < this.imageBounds.right) {
                            this.cropRect.right = newRight;
                        }
                        if (newTop < this.cropRect.bottom - this.handleRadius && newTop > this.imageBounds.top) {
                            this.cropRect.top = newTop;
                        }
                        break;
                    case INSIDE:
                        // The rectangle moves on an axis only if both of its edges stay inside the
                        // bounds, so its size never changes. Each axis is checked on its own,
                        // which lets the rectangle slide along an edge.
                        if (this.cropRect.right + event.getX() - this.lastTouch.x < this.imageBounds.right
                                && this.cropRect.left + event.getX() - this.lastTouch.x > this.imageBounds.left) {
                            this.cropRect.right = (int) (this.cropRect.right + (event.getX() - this.lastTouch.x));
                            this.cropRect.left = (int) (this.cropRect.left + (event.getX() - this.lastTouch.x));
                        }
                        if (this.cropRect.bottom + event.getY() - this.lastTouch.y < this.imageBounds.bottom
                                && this.cropRect.top + event.getY() - this.lastTouch.y > this.imageBounds.top) {
                            this.cropRect.bottom = (int) (this.cropRect.bottom + (event.getY() - this.lastTouch.y));
                            this.cropRect.top = (int) (this.cropRect.top + (event.getY() - this.lastTouch.y));
                        }
                        break;
                    default:
                        break;
                }
                this.lastTouch.x = (int) event.getX();
                this.lastTouch.y = (int) event.getY();
                break;
            }
            default:
                break;
        }
        // Every event triggers a redraw and returns true, so the rest of the gesture keeps coming
        // to this view.
        invalidate();
        return true;
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        if (this.initialized) {
            c.save();
            c.drawRect(this.cropRect, this.borderPaint);
            CropHandle[] handles = new CropHandle[4];
            handles[0] = new CropHandle(this.cropRect.left, this.cropRect.top, HandleType.TOPLEFT);
            handles[1] = new CropHandle(this.cropRect.left, this.cropRect.bottom, HandleType.BOTTOMLEFT);
            handles[2] = new CropHandle(this.cropRect.right, this.cropRect.top, HandleType.TOPRIGHT);
            handles[3] = new CropHandle(this.cropRect.right, this.cropRect.bottom, HandleType.BOTTOMRIGHT);
            for (CropHandle ch : handles) {
                // With no drag, all four handles show. While a corner is dragged only that handle
                // shows, and an INSIDE drag shows none because no handle has that type.
                if (ch.handleType == this.dragHandle || this.dragHandle == HandleType.NONE) {
                    // A filled, then stroked circle of 7 scaled pixels, drawn much smaller than
                    // the 30-pixel hit zone.
                    c.drawCircle((float) ch.position.x, (float) ch.position.y, MainActivity.displayScale * 7.0f, this.fillPaint);
                    c.drawCircle((float) ch.position.x, (float) ch.position.y, MainActivity.displayScale * 7.0f, this.handlePaint);
                }
            }
            c.restore();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // setVisibility(4) is INVISIBLE, so the overlay stays hidden until the posted layout makes
        // it visible again. The alpha of 1 only shows from then on. The relayout also resets the
        // crop to the whole image.
        setAlpha(0.0f);
        setVisibility(4);
        super.onConfigurationChanged(newConfig);
        scheduleLayout();
        setAlpha(1.0f);
    }

    /**
     * Size in source pixels, expected positive on both sides. It posts a fresh layout that resets
     * the crop.
     */
    public void setImageSize(Point size) {
        this.imageSize = size;
        scheduleLayout();
    }

    /**
     * Uses the same aspect test as layoutCropRect to get source pixels per view pixel, then
     * measures from the top-left of imageBounds and truncates to int. Example: 4000x3000 in a
     * 1000x1000 view gives factor 4, so crop (100,225)-(500,725) with bounds top 125 becomes
     * (400,400)-(2000,2400).
     */
    public Rect getCroppingRect() {
        float scaleFactor;
        if ((float) this.imageSize.x / this.imageSize.y > (float) getWidth() / getHeight()) {
            scaleFactor = ((float) this.imageSize.x) / getWidth();
        } else {
            scaleFactor = ((float) this.imageSize.y) / getHeight();
        }
        int imageLeft = this.imageBounds.left;
        int imageTop = this.imageBounds.top;
        Rect r = new Rect((int) ((this.cropRect.left - imageLeft) * scaleFactor), (int) ((this.cropRect.top - imageTop) * scaleFactor), (int) ((this.cropRect.right - imageLeft) * scaleFactor), (int) ((this.cropRect.bottom - imageTop) * scaleFactor));
        return r;
    }
}
