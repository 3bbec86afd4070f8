/*
 * Checks the tracing image on the painting screen. The @Before step opens the references pop-up
 * and imports a solid magenta 120 by 80 image through its new-tracing button, so every test starts
 * with that image in place. Tests read state through GetBackboneData calls with numeric keys and
 * through canvasCentre, the pixel at the middle of mBitmap. tracingOptions opens the settings list
 * dialog from the pop-up, and checked reports whether a row's check mark shows.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.elbevia.artrage.oils.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tracing image: its import, preview, visibility, options and the manual scale overlay. */
@RunWith(RobolectricTestRunner.class)
public class TracingTest {

    MainActivity main;
    MainView view;

    @Before
    public void importTracingImage() throws Exception {
        main = AppStart.paintingScreen(null);
        view = main.mainView;
        // Drains activity starts left over from start-up, so the request code check in the last
        // test sees only the gallery request that test makes.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
        }
        main.findViewById(R.id.ic_refs).performClick();
        AppStart.idleUntil(() -> true, 0);
        // Imports through the pop-up's new button with request code 2, the same code the last test
        // expects when it asks for a new image.
        ReferenceImagesTest.importThrough(main, view.refTracePopUp.findViewById(R.id.trace_popup_new), 2,
                ReferenceImagesTest.solid(Color.MAGENTA, 120, 80));
    }

    int canvasCentre() {
        return view.mBitmap.getPixel(view.mBitmap.getWidth() / 2, view.mBitmap.getHeight() / 2);
    }

    ListView tracingOptions() {
        view.refTracePopUp.findViewById(R.id.trace_settings).performClick();
        AppStart.idleUntil(() -> true, 0);
        // Returns the list of the dialog that the settings button just opened.
        return LayersTest.dialogList();
    }

    static boolean checked(ListView list, int row) {
        // Builds a fresh row view from the adapter, so the result reflects adapter state rather
        // than a view already on screen.
        return list.getAdapter().getView(row, null, list).findViewById(R.id.check_trace).getVisibility() == View.VISIBLE;
    }

    @Test
    public void anImportedTracingImageShowsOverTheCanvasAndInThePreview() throws Exception {
        // The stored width equals the imported image's 120 pixels; after removal, the last test
        // expects the canvas width here instead.
        assertEquals(120, main.GetBackboneDataIntArray(1L, 0)[0]);
        assertTrue(view.tracingManager.isTracing());
        Bitmap preview = ((BitmapDrawable) ((ImageView) view.refTracePopUp.findViewById(R.id.traceImage)).getDrawable()).getBitmap();
        assertEquals(Color.MAGENTA, preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2));
        assertEquals(100, preview.getHeight());
        int over = canvasCentre();
        // Magenta has full red and blue and no green, so a half-transparent tracing over the white
        // canvas keeps red high and pulls green down.
        assertTrue(Color.green(over) < 200 && Color.red(over) > 200);
        assertEquals(R.id.ic_refs, view.currentlyOpenPopUpId);
        AppStart.screenshot(main.getWindow().getDecorView(), "tracing");

        view.refTracePopUp.findViewById(R.id.trace_visible).performClick();
        AppStart.idleUntil(() -> true, 0);
        // Hiding clears the visibility flag, and the centre shows the canvas again with green near
        // full.
        assertFalse(main.GetBackboneDataFlag(1L, true));
        assertTrue(Color.green(canvasCentre()) > 240);
        view.refTracePopUp.findViewById(R.id.trace_visible).performClick();
        AppStart.idleUntil(() -> true, 0);
        // Showing the image again must restore exactly the pixel seen before it was hidden.
        assertEquals(over, canvasCentre());
    }

    @Test
    public void theOpacitySliderSetsTheTracingImagesOpacity() {
        assertEquals(0.5f, main.GetBackboneDataFloat(1L), 0.001f);
        int over = canvasCentre();
        SeekBar slider = ((CustomSeekBar) view.refTracePopUp.findViewById(R.id.traceOpacity_bar)).seekBar;
        // x sits 20% of the way along the track between the paddings; for a 500 px wide bar with
        // 10 px padding on each side, x = 10 + 0.2 * 480 = 106.
        float x = slider.getPaddingLeft() + 0.2f * (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight());
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, slider.getHeight() / 2f, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, slider.getHeight() / 2f, 0));
        AppStart.idleUntil(() -> true, 0);
        // One step either side of 20 is allowed for how a touch position maps to progress.
        assertEquals(20, slider.getProgress(), 1);
        // Engine opacity is progress over 100, so a progress of 20 gives 0.2.
        assertEquals(slider.getProgress() / 100f, main.GetBackboneDataFloat(1L), 0.001f);
        assertTrue(Color.green(canvasCentre()) > Color.green(over));   // fainter magenta over the white canvas
    }

    @Test
    public void theManualScaleOverlayIsDoneResetOrCancelled() throws Exception {
        ListView options = tracingOptions();
        // Row 5 of the options opens the scale list; in that list row 2 is checked at first and
        // row 1 chooses manual.
        LayersTest.tapRow(options, 5);
        ListView scales = LayersTest.dialogList();
        assertTrue(checked(scales, 2));                         // fitted to the canvas at first
        LayersTest.tapRow(scales, 1);                           // manual
        TouchImageView2 overlay = view.tracingManager.overlay;
        assertTrue(overlay.isShown());
        assertEquals(View.VISIBLE, view.findViewById(R.id.top_bar_overlay).getVisibility());
        AppStart.screenshot(main.getWindow().getDecorView(), "tracing-manual");

        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 600, 400, 0));
        // The move is 100 px scaled by ArtRageUtil.brushScale, and after Done the value read at
        // key 2 must be 100 within 1.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 600 + 100 * ArtRageUtil.brushScale, 400, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 600 + 100 * ArtRageUtil.brushScale, 400, 0));
        view.findViewById(R.id.ic_overlay_done).performClick();
        AppStart.idleUntil(() -> true, 0);
        // Done takes the overlay out of the view tree and hides its top bar.
        assertNull(overlay.getParent());
        assertEquals(View.GONE, view.findViewById(R.id.top_bar_overlay).getVisibility());
        assertEquals(100, main.GetBackboneDataIntArray(2L, 0)[0], 1);
        assertEquals(0, main.GetBackboneDataInt(4L));            // placed by hand

        LayersTest.tapRow(tracingOptions(), 5);
        LayersTest.tapRow(LayersTest.dialogList(), 1);
        // Reset alone sets key 4 back to 1 without closing the overlay; Cancel then removes the
        // overlay.
        view.findViewById(R.id.ic_overlay_reset).performClick();
        assertEquals(1, main.GetBackboneDataInt(4L));            // fitted again
        view.findViewById(R.id.ic_overlay_cancel).performClick();
        AppStart.idleUntil(() -> true, 0);
        assertNull(view.tracingManager.overlay.getParent());
        assertTrue(main.GetBackboneDataFlag(1L, false));         // the image shows again
    }

    @Test
    public void theManualScaleOverlayDrawsTheImageAtItsOpacity() {
        assertEquals(0.5f, main.GetBackboneDataFloat(1L), 0.001f);
        LayersTest.tapRow(tracingOptions(), 5);
        LayersTest.tapRow(LayersTest.dialogList(), 1);          // manual
        TouchImageView2 overlay = view.tracingManager.overlay;
        // Waits for layout, because Bitmap.createBitmap rejects a width of 0.
        AppStart.idleUntil(() -> overlay.getWidth() > 0, 5000);
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        drawn.eraseColor(Color.WHITE);
        overlay.draw(new Canvas(drawn));
        // magenta at half opacity over white: green about half way
        int centre = drawn.getPixel(view.getDisplaySize().x / 2, view.getDisplaySize().y / 2);
        // At 0.5 opacity, green over white blends to about 255 * 0.5 = 128, within 12; the pixel's
        // hex string is the failure message.
        assertEquals(Integer.toHexString(centre), 128, Color.green(centre), 12);
    }

    @Test
    public void tracingOptionsPaintWithItsColourTraceItIntoTheLayerAndRemoveIt() throws Exception {
        // with the tracing colour on, a stroke paints in the colours under it
        main.findViewById(R.id.popup_container).performClick();
        // Tapping the pop-up container closes the references pop-up, so the stroke below reaches
        // the canvas.
        AppStart.idleUntil(() -> main.findViewById(R.id.popup_container).getVisibility() != View.VISIBLE, 5000);
        View canvas = view.findViewById(R.id.canvasImageContainer);
        float cx = canvas.getWidth() / 2f, cy = canvas.getHeight() / 2f;
        PaintingScreenStrokeTest.fingerStroke(view, cx - 40, cy, cx + 40, cy);
        long[] size = main.GetCurrentCanvasSize();
        Bitmap layer = Bitmap.createBitmap((int) size[0], (int) size[1], Bitmap.Config.ARGB_8888);
        main.GetLayerBitmap(layer, 0);
        // The stroke's centre pixel in layer 0 is pure magenta, the colour of the tracing image
        // under it.
        assertEquals(Color.MAGENTA, layer.getPixel((int) size[0] / 2, (int) size[1] / 2));

        main.findViewById(R.id.ic_refs).performClick();
        ListView options = tracingOptions();
        // Row 4 is the tracing colour option, checked after import; tapping it turns tracing
        // colour off, and isTracing turns false with it.
        assertTrue(checked(options, 4));
        LayersTest.tapRow(options, 4);                           // tracing colour off
        assertFalse(view.tracingManager.isTracing());

        // A 1 by 1 image creates layer 1, the current layer that the trace goes into.
        main.ImportImageToNewLayer(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        LayersTest.tapRow(tracingOptions(), 3);                  // trace into the current layer
        // Waits for layer 1's property at key 8 to read 1 before its pixels are copied.
        AppStart.idleUntil(() -> main.GetLayerPropFloat(8L, 1) == 1, 5000);
        main.GetLayerBitmap(layer, 1);
        // A quarter of the way across is still inside the tracing image, which is fitted to the
        // canvas.
        assertEquals(Color.MAGENTA, layer.getPixel((int) size[0] / 4, (int) size[1] / 2));

        LayersTest.tapRow(tracingOptions(), 2);                  // remove
        // Removing the image closes the pop-up, so no pop-up id stays open.
        AppStart.idleUntil(() -> view.currentlyOpenPopUpId == 0, 5000);
        assertNull(((BitmapDrawable) ((ImageView) view.refTracePopUp.findViewById(R.id.traceImage)).getDrawable()).getBitmap());
        // With no image left, the stored width falls back to the canvas width.
        assertEquals(size[0], main.GetBackboneDataIntArray(1L, 0)[0]);

        LayersTest.tapRow(tracingOptions(), 0);                  // a new one from the gallery
        // Row 0 asks the gallery for an image with request code 2; the @Before step already
        // drained earlier starts.
        assertEquals(2, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }
}
