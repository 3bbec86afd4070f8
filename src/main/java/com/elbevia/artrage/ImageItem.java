/*
 * Shows a bitmap as a movable, rotatable shape on a canvas. The bitmap constructor sets the
 * unscaled size and starting geometry. adjustToBounds and fitToView keep the centre inside a view,
 * rebuild the axis-aligned box minX..maxX/minY..maxY, and store the pivot as a percentage of the
 * view size. draw stretches the bitmap into that box and turns it about the box centre. It can add
 * a shadow behind, a dashed border when selected, and an overlay above. draw needs drawable to be
 * a BitmapDrawable and paint2 to be set; only the bitmap constructor sets both.
 */
package com.elbevia.artrage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

@SuppressWarnings("ALL")
public class ImageItem extends TransformableShape {
    /**
     * Nine-patch drawn behind the bitmap, grown by padding on every side.
     */
    NinePatchDrawable shadow;
    /**
     * Paint shared by the bitmap and overlay drawing in draw.
     */
    Paint paint2;
    /**
     * Stored and returned through setType/getType.
     */
    private int zOrder;
    private Paint borderPaint;
    private boolean selected;
    /**
     * Marked transient, so Java serialization skips it.
     */
    private transient Drawable drawable;
    private int padding;
    private Bitmap overlay;

    public ImageItem() {

    }

    /**
     * A reference image: the bitmap drawn centred on (centerX, centerY) at the given scale, turned
     * by rotation (radians).
     */
    public ImageItem(Bitmap bitmap, float centerX, float centerY, float scale, float rotation) {
        // The drawable's bounds later serve as the destination rectangle for the bitmap in draw.
        drawable = new BitmapDrawable(null, bitmap);
        paint2 = new Paint();
        // Width and height stay in unscaled bitmap pixels; on-screen size is width * scaleX.
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        updateGeometry(centerX, centerY, scale, scale, rotation, centerX, centerY, rotation);
    }

    /**
     * Clamps the centre so the half-extent plus a margin (100 scaled units across, 70 down) fits
     * inside width by height. Example with displayScale 1, bitmap width 200, scaleX 1, view width
     * 1000: the bounds are 200..800, so centerX 50 becomes 200. When the view is too small,
     * Math.max wins and the centre sits at the lower bound.
     */
    public void adjustToBounds(int width, int height, float rRotate) {

        centerX = Math.max((this.width * scaleX / 2.0f + 100 *
                MainActivity.displayScale), Math.min(width -
                (this.width * scaleX / 2.0f + 100 * MainActivity.displayScale), centerX));
        centerY = Math.max((this.height * scaleY / 2.0f + 70 *
                MainActivity.displayScale), Math.min(height -
                (this.height * scaleY / 2.0f + 70 * MainActivity.displayScale), centerY));


        // Pivot as a percentage of view size: centerX 200 in a 1000-wide view gives 20.
        pivotX = (centerX * 100) / width;
        pivotY = (centerY * 100) / height;
        minX = centerX - (this.width * scaleX / 2.0f);
        minY = centerY - (this.height * scaleX / 2.0f);
        maxX = centerX + (this.width * scaleX / 2.0f);
        maxY = centerY + (this.height * scaleX / 2.0f);
        // rRotate is added to both base and current rotation so their difference is kept.
        baseRotation = baseRotation + rRotate;
        rotation = rotation + rRotate;

    }

    public void draw(Canvas canvas) {
        // Paired with restore at the end so the rotation and flips apply only to this item.
        canvas.save();

        if (selected) {

            Rect clipBounds = new Rect();
            clipBounds.set((int) auxY, (int) auxZ, (int) (auxY + canvas.getWidth() * auxX), (int) (auxZ + canvas.getHeight() * auxX));

            Paint dimsPaint = new Paint();
            dimsPaint.setStyle(Paint.Style.FILL);
            dimsPaint.setColor(0xFFFF0000);


        }

        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
        // Centre is taken from the box so the turn happens about the same rectangle the bitmap is
        // drawn into.
        float mCenterX = (maxX + minX) / 2.0f;
        float mCenterY = (maxY + minY) / 2.0f;
        float mAngle = rotation;
        Rect dst = new Rect();

        drawable.setBounds((int) minX, (int) minY, (int) maxX, (int) maxY);
        // Translate, rotate, flip, translate back: this turns the box about its own centre.
        // Rotation is stored in radians, so π/2 becomes 90 degrees.
        canvas.translate(mCenterX, mCenterY);
        canvas.rotate(mAngle * 180.0f / (float) Math.PI);
        if (mirrored)
            canvas.scale(-1.0f, 1.0f);
        if (inverted)
            canvas.scale(1.0f, -1.0f);
        canvas.translate(-mCenterX, -mCenterY);

        // Drawn before the bitmap so the image covers it; its rectangle reaches padding pixels
        // beyond the box on each side.
        if (shadow != null) {
            dst.set((int) (minX - padding), (int) (minY - padding), (int) (maxX + padding), (int) (maxY + padding));
            shadow.setBounds(dst);
            shadow.setDither(true);
            shadow.draw(canvas);
        }

        paint2.setAntiAlias(true);
        paint2.setDither(true);

        // The whole bitmap is the source, stretched into the box bounds set above, so scale comes
        // only from minX..maxX and minY..maxY.
        Rect src = new Rect(0, 0,
                ((BitmapDrawable) drawable).getBitmap().getWidth(),
                ((BitmapDrawable) drawable).getBitmap().getHeight());

        canvas.drawBitmap(((BitmapDrawable) drawable).getBitmap(),
                src, drawable.getBounds(), paint2);


        if (selected) {

            // The dashed border paint is built on first use and reused. Its stroke and 6-unit
            // dashes follow displayScale.
            if (borderPaint == null) {
                borderPaint = new Paint();
                borderPaint.setColor(Color.DKGRAY);
                borderPaint.setStrokeWidth(1.3f * MainActivity.displayScale);
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setAlpha(255);
                float intervals[] = new float[]{6.0f * MainActivity.displayScale, 6.0f * MainActivity.displayScale};
                DashPathEffect dashPathEffect = new DashPathEffect(intervals, 0);
                borderPaint.setPathEffect(dashPathEffect);
            }
            // Each edge is its own path; together they trace the box, inside the same rotated
            // frame as the bitmap.
            Path path1 = new Path();
            path1.moveTo(minX, minY);
            path1.lineTo(maxX, minY);
            canvas.drawPath(path1, borderPaint);

            Path path2 = new Path();
            path2.moveTo(maxX, minY);
            path2.lineTo(maxX, maxY);
            canvas.drawPath(path2, borderPaint);

            Path path3 = new Path();
            path3.moveTo(maxX, maxY);
            path3.lineTo(minX, maxY);
            canvas.drawPath(path3, borderPaint);

            Path path4 = new Path();
            path4.moveTo(minX, minY);
            path4.lineTo(minX, maxY);
            canvas.drawPath(path4, borderPaint);
        }
        if (overlay != null) {
            // The overlay's left edge sits at the box centre. Its top is raised by four fifths of
            // its height in integer maths, e.g. height 52 gives 208/5 = 41 above minY.
            canvas.drawBitmap(overlay, mCenterX, minY - 4 * overlay.getHeight() / 5, paint2);
        }

        canvas.restore();
    }


    /**
     * Scales so the bitmap's longer side fills a half or a third of the matching view side. The
     * divisor is 2 when the view's orientation differs from the image's or the view is square, and
     * 3 otherwise. Example: a 2000x1000 bitmap in a 1080x1920 view gives 1080 / 2 / 2000 = 0.27.
     * The centre is then clamped with a 15-unit margin and rotation is reset to 0.
     */
    public void fitToView(int width, int height) {
        int imageWidth = ((BitmapDrawable) drawable).getBitmap().getWidth();
        int imageHeight = ((BitmapDrawable) drawable).getBitmap().getHeight();
        if (imageWidth > imageHeight) {
            float scale = (width <= height ? 2f : 3f);
            this.scaleX = width / scale / ((BitmapDrawable) drawable).getBitmap().getWidth();
        } else {
            float scale = (width > height ? 2f : 3f);
            this.scaleX = height / scale / ((BitmapDrawable) drawable).getBitmap().getHeight();
        }
        scaleY = scaleX;
        float samplingDistance = 15f * MainActivity.displayScale;

        // The clamp uses this.width and this.height as they stood before the intrinsic size is
        // read below.
        centerX = Math.max((this.width * scaleX / 2.0f + samplingDistance), Math.min((float) width
                - (this.width * scaleX / 2.0f + samplingDistance), centerX));
        centerY = Math.max((this.height * scaleX / 2.0f + samplingDistance), Math.min((float) height
                - (this.height * scaleX / 2.0f + samplingDistance), centerY));
        minX = centerX - (this.width * scaleX / 2.0f);
        minY = centerY - (this.height * scaleX / 2.0f);
        maxX = centerX + (this.width * scaleX / 2.0f);
        maxY = centerY + (this.height * scaleX / 2.0f);
        rotation = 0;

        centerX = (maxX + minX) / 2.0f;
        centerY = (maxY + minY) / 2.0f;
        pivotX = (centerX * 100) / width;
        pivotY = (centerY * 100) / height;

        // Replaced only after the box is built, so the intrinsic size affects later calls, not
        // this one.
        this.width = (drawable.getIntrinsicWidth());
        this.height = (drawable.getIntrinsicHeight());
    }

    @Override
    public int getType() {
        return zOrder;
    }

    @Override
    public void setType(int zOrder) {
        this.zOrder = zOrder;
    }
}
