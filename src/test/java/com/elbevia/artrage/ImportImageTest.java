/*
 * Robolectric tests that turn an image into a new painting and check the painting's name, canvas
 * size and pixels. image builds a 200 x 100 bitmap, red on the left and blue on the right, and
 * picture saves it as a PNG in the cache directory. importFromGallery hands the file to
 * MainActivity as a gallery result and builds CropActivity from the intent that main then starts
 * under request code 15. cropDone presses OK, passes the crop's result back to main and waits for
 * loading to end. The results are then read from main.mainView.
 */
package com.elbevia.artrage;

import static com.elbevia.artrage.NewPaintingTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elbevia.artrage.oils.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** An image as a new painting: picked in the gallery and cropped, or handed to the app at its start. */
@RunWith(RobolectricTestRunner.class)
public class ImportImageTest {

    @Before
    public void freshPreferences() {
        // ArtRageUtil.preferences is static, so it is pointed at this test's application so that
        // it does not keep preferences from an earlier test's application.
        ArtRageUtil.preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** A 200 x 100 image, its left half red and its right half blue. */
    static Bitmap image() {
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // The whole image is painted red first, then columns 100 to 199 are overwritten with blue.
        image.eraseColor(Color.RED);
        for (int y = 0; y < 100; y++) {
            for (int x = 100; x < 200; x++) {
                image.setPixel(x, y, Color.BLUE);
            }
        }
        return image;
    }

    /** The image as a picture file. */
    static File picture(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the exact red and blue survive the file; the quality value is
            // ignored for PNG.
            image().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Drags the frame's top left corner handle across to the fraction of the frame's width (the picture fills its width). */
    static void dragLeftEdge(CropActivity crop, float fraction) {
        View frame = crop.findViewById(R.id.crop_overlay);
        // The picture fills the frame's width and, with its 2:1 shape, is width/2 high and
        // centred. A frame 720 wide and 1280 high gives a top of 640 - 180 = 460. The touch lands
        // 2 px inside that corner.
        float top = frame.getHeight() / 2f - frame.getWidth() / 4f;
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, top + 2, 0));
        // The handle moves to the given fraction of the width: 0.5 of 720 is 360, plus the same 2
        // px offset.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, frame.getWidth() * fraction + 2, top + 2, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, frame.getWidth() * fraction + 2, top + 2, 0));
    }

    /** The gallery's import: the picker's file comes back to the gallery, which hands it on to the painting screen. */
    static CropActivity importFromGallery(MainActivity main, File file) {
        // The gallery's result, as main receives it under request code 14, carries the file's URI
        // and REQUEST_CODE 10.
        main.onActivityResult(14, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)).putExtra("REQUEST_CODE", 10));
        AppStart.idleUntil(() -> true, 0);
        // NewPaintingTest.started fetches the intent main started under request code 15, which
        // opens the crop screen.
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, NewPaintingTest.started(main, 15)).setup().get();
        AppStart.idleUntil(() -> true, 0);
        return crop;
    }

    static void cropDone(MainActivity main, CropActivity crop) {
        click(crop.findViewById(R.id.button_crop_ok));
        // Robolectric delivers no result by itself, so the crop screen's result code and intent
        // are passed to main by hand.
        main.onActivityResult(15, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        AppStart.idleUntil(() -> main.findViewById(R.id.loading_icon).getVisibility() == View.GONE, 5000);
    }

    @Test
    public void galleryImageIsCroppedIntoANewPainting() throws Exception {
        MainActivity main = AppStart.paintingScreen(null);
        CropActivity crop = importFromGallery(main, picture("harbour.png"));
        AppStart.screenshot(crop.getWindow().getDecorView(), "crop");
        // Keeping the right half leaves a 100 x 100 area that is all blue.
        dragLeftEdge(crop, 0.5f);
        cropDone(main, crop);

        // The painting takes the picture's file name with the .ptg extension.
        assertEquals("harbour.ptg", ArtRageUtil.currentName);
        long[] size = main.mainView.mActivityCallback.getCurrentCanvasSize();
        assertEquals(100, size[0]);
        assertEquals(100, size[1]);
        assertEquals(Color.BLUE, main.mainView.mBitmap.getPixel(1, 1));
        assertEquals(Color.BLUE, main.mainView.mBitmap.getPixel(99, 99));
        assertFalse(main.mainView.tracingManager.isTracing());   // no tracing image, no tracing colour
    }

    @Test
    public void cameraPhotoBecomesThePaintingAsTheCropScreenShowsAndFramesIt() throws Exception {
        MainActivity main = AppStart.paintingScreen(null);
        GalleryActivity gallery = GalleryTest.openGallery(main);
        // The camera permission is granted ahead of time, so the capture can go ahead without
        // asking.
        shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        gallery.findViewById(R.id.import_painting1).performClick();
        AppStart.idleUntil(() -> true, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        IntentForResult capture = GalleryTest.startedFor(gallery, 11);
        // The image is written to the URI the capture intent names as EXTRA_OUTPUT, where the
        // photo is read from.
        try (OutputStream out = gallery.getContentResolver().openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            image().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data, so the photo comes only from the file written above.
        shadowOf(gallery).receiveResult(capture.intent, Activity.RESULT_OK, null);
        GalleryTest.handBack(main, gallery);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, GalleryTest.startedFor(main, 15).intent).setup().get();
        AppStart.idleUntil(() -> true, 0);

        Bitmap shown = ((BitmapDrawable) ((ImageView) crop.findViewById(R.id.crop_image)).getDrawable()).getBitmap();
        // The crop screen shows the photo at its full 200 px width, with red on the left.
        assertEquals(200, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(10, 50));
        dragLeftEdge(crop, 0.75f);                              // the right quarter, all blue
        cropDone(main, crop);
        long[] size = main.mainView.mActivityCallback.getCurrentCanvasSize();
        // Keeping the right quarter gives 200 × 0.25 = 50 px wide and the full 100 px high.
        assertEquals(50, size[0]);
        assertEquals(100, size[1]);
        assertEquals(Color.BLUE, main.mainView.mBitmap.getPixel(1, 1));
        // (48, 98) lies near the far corner of the 50 x 100 canvas.
        assertEquals(Color.BLUE, main.mainView.mBitmap.getPixel(48, 98));
    }

    @Test
    public void startWithAnImageMakesItThePainting() throws Exception {
        // An image URI passed in the starting intent becomes the painting at its full 200 x 100
        // size, with no crop step.
        MainActivity main = AppStart.paintingScreen(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("IMAGE_TO_LOAD_AS_PAINTING", Uri.fromFile(picture("harbour.png")).toString()));
        long[] size = main.mainView.mActivityCallback.getCurrentCanvasSize();
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);
        assertEquals(Color.RED, main.mainView.mBitmap.getPixel(50, 50));
        assertEquals(Color.BLUE, main.mainView.mBitmap.getPixel(150, 50));
    }

    @Test
    public void importedNameTakesTheNextFreeNumber() throws Exception {
        // harbour.ptg and harbour_001.ptg already exist, so the import should be named
        // harbour_002.ptg.
        NewPaintingTest.writeFile(NewPaintingTest.galleryFile("harbour.ptg"));
        NewPaintingTest.writeFile(NewPaintingTest.galleryFile("harbour_001.ptg"));
        MainActivity main = AppStart.paintingScreen(null);
        cropDone(main, importFromGallery(main, picture("harbour.png")));
        assertEquals("harbour_002.ptg", ArtRageUtil.currentName);
        // With no drag the crop keeps the full 200 px width.
        assertEquals(200, main.mainView.mActivityCallback.getCurrentCanvasSize()[0]);
    }

    @Test
    public void pictureNamedWithoutAnExtensionNamesTheNewPainting() throws Exception {
        MainActivity main = AppStart.paintingScreen(null);
        // The file has no extension but holds PNG data; it still loads, and the painting is named
        // harbour.ptg.
        cropDone(main, importFromGallery(main, picture("harbour")));
        assertEquals("harbour.ptg", ArtRageUtil.currentName);
        assertFalse(ShadowToast.showedToast(main.getString(R.string.could_not_load_file) + " "
                + main.getString(R.string.maybe_wrong_format)));
    }
}
