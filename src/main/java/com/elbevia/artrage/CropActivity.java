/*
 * Loads an image file named in the launch intent and shows a downsampled, optionally rotated copy
 * under a CropOverlayView. It then returns the chosen rectangle to the caller. onCreate gives the
 * overlay the file's full-resolution size, swapped for quarter turns, so the overlay reports crops
 * in file pixels of the rotated picture. rotateCropRect maps those back onto the unrotated file,
 * and onClick then packs them into the result intent with the path, request code and rotation.
 */
package com.elbevia.artrage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.elbevia.artrage.oils.R;

public class CropActivity extends Activity {
    /**
     * Echoed back in the result so the caller can match the crop to its request; it is -1 when the
     * intent gives none.
     */
    int requestCode = -1;
    /**
     * Degrees passed to Matrix.postRotate. It stays 0 unless the bitmap decoded and the image view
     * exists.
     */
    int rotation = 0;
    String filePath = "";
    Point minPoint = new Point(0, 0);
    Point maxPoint = new Point(400, 400);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.crop);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            View home = findViewById(android.R.id.home);
            if (home != null) {
                home.setPadding(0, 0, (int) getResources().getDimension(R.dimen.seekbar_padding), 0);
            }
        }
        setContentView(R.layout.crop_image);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.filePath = extras.getString("filePath", "");
            this.requestCode = extras.getInt("requestCode", -1);
            if (this.filePath.compareTo("") != 0) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(this.filePath, o);
                float scaleFactor;
                // scaleFactor is the longer side divided by TraceController.defaultSize, or 1 when
                // both sides already fit.
                if (o.outWidth <= TraceController.defaultSize && o.outHeight <= TraceController.defaultSize) {
                    scaleFactor = 1.0f;
                } else if (o.outWidth > o.outHeight) {
                    scaleFactor = ((float) o.outWidth) / TraceController.defaultSize;
                } else {
                    scaleFactor = ((float) o.outHeight) / TraceController.defaultSize;
                }
                float scale = 1.0f;
                // Picks the largest of 16, 8, 4 or 2 that is not above scaleFactor. For example, a
                // file three times the limit gets inSampleSize 2, and its longer side stays about
                // 1.5 times the limit after decoding. Below 2 the file decodes at full size.
                if (scaleFactor >= 16.0f) {
                    scale = 16.0f;
                } else if (scaleFactor >= 8.0f) {
                    scale = 8.0f;
                } else if (scaleFactor >= 4.0f) {
                    scale = 4.0f;
                } else if (scaleFactor >= 2.0f) {
                    scale = 2.0f;
                }
                BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inSampleSize = (int) scale;
                decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(this.filePath, decodeOptions);
                if (bitmap != null) {
                    ImageView imageView = (ImageView) findViewById(R.id.crop_image);
                    if (imageView != null) {
                        this.rotation = extras.getInt("rotation", 0);
                        if (this.rotation != 0) {
                            Matrix m = new Matrix();
                            m.postRotate(this.rotation);
                            // createBitmap builds a new rotated, filtered bitmap, so width and
                            // height swap for quarter turns.
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                        }
                        imageView.setImageBitmap(bitmap);
                        // Uses the file's own size rather than the sampled bitmap's, so crop
                        // coordinates come out in full-resolution file pixels.
                        Point imgDimen = new Point(o.outWidth, o.outHeight);
                        // Every rotation other than 0 and 180 swaps width and height for the
                        // overlay.
                        if (!(this.rotation == 0 || this.rotation == 180)) {
                            imgDimen = new Point(o.outHeight, o.outWidth);
                        }
                        ((CropOverlayView) findViewById(R.id.crop_overlay)).setImageSize(imgDimen);
                    }
                }
            }
        }
    }

    // Maps the crop rectangle from the rotated preview back onto the unrotated image.
    Rect rotateCropRect(Rect rect) {
        // Rotation 0 and unlisted angles return the rectangle unchanged. The listed cases edit the
        // passed Rect in place. Bounds are decoded from the file again because only the rotation
        // is kept.
        if (this.rotation != 0) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(this.filePath, o);
            int imageWidth = o.outWidth;
            int imageHeight = o.outHeight;
            int cropWidth = rect.right - rect.left;
            int cropHeight = rect.bottom - rect.top;
            switch (this.rotation) {
                case -90:
                case 270:
                    int temp = rect.top;
                    rect.top = rect.left;
                    // Example: a 4000x3000 file with preview rect (100,200)-(500,400) gives left
                    // 4000-200-200=3600, top 100, right 3800, bottom 500.
                    rect.left = (imageWidth - temp) - cropHeight;
                    rect.right = rect.left + cropHeight;
                    rect.bottom = rect.top + cropWidth;
                    break;
                case -180:
                case 180:
                    // Example: a 4000x3000 file with rect (100,200)-(500,400) maps to
                    // (3500,2600)-(3900,2800).
                    rect.left = (imageWidth - rect.left) - cropWidth;
                    rect.top = (imageHeight - rect.top) - cropHeight;
                    rect.right = rect.left + cropWidth;
                    rect.bottom = rect.top + cropHeight;
                    break;
                case -270:
                case 90:
                    int tempLeft = rect.left;
                    rect.left = rect.top;
                    // Example: a 4000x3000 file with rect (100,200)-(500,400) gives left 200, top
                    // 3000-100-400=2500, right 400 and bottom 2900.
                    rect.top = (imageHeight - tempLeft) - cropWidth;
                    rect.right = rect.left + cropHeight;
                    rect.bottom = rect.top + cropWidth;
                    break;
                default:
                    break;
            }
        }
        return rect;
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_crop_cancel:
                finish();
                return;
            case R.id.button_crop_ok:
                // The overlay's rectangle is in pixels of the rotated picture, so it is turned
                // back before being returned.
                Rect r = rotateCropRect(((CropOverlayView) findViewById(R.id.crop_overlay)).getCroppingRect());
                Intent intent = new Intent(this, MainView.class);
                intent.putExtra("cropLeft", r.left);
                intent.putExtra("cropTop", r.top);
                intent.putExtra("cropRight", r.right);
                intent.putExtra("cropBottom", r.bottom);
                intent.putExtra("requestCode", this.requestCode);
                intent.putExtra("filePath", this.filePath);
                intent.putExtra("rotation", this.rotation);
                // -1 is Activity.RESULT_OK. The cancel button finishes without setting a result,
                // so the caller sees RESULT_CANCELED.
                setResult(-1, intent);
                finish();
                return;
            default:
                return;
        }
    }
}
