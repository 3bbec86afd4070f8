/*
 * Drives the painting screen's layer import and the layer transform screen it starts with request
 * code 16, under Robolectric. Setup opens the layers pop-up. Each test then brings in an image or
 * camera photo as layer 1 through the options dialog and builds the transform screen from the
 * started intent. It drives that screen with clicks and synthetic touches and passes the result
 * back through onActivityResult. Layer bounds are read from the engine with
 * GetBackboneDataIntArray4(0, index) as four values whose differences give width and height.
 * Before and after values are compared within small pixel tolerances.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elbevia.artrage.oils.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** An image imported into a new layer, and the layer transform screen. */
@RunWith(RobolectricTestRunner.class)
public class LayerTransformTest {

    MainActivity main;
    MainView view;

    @Before
    public void openLayers() {
        main = AppStart.paintingScreen(null);
        view = main.mainView;
        main.findViewById(R.id.ic_layers).performClick();
        AppStart.idleUntil(() -> true, 0);
        // Drains every activity that opening the layers started, so that next later sees only the
        // requests the test itself triggers.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
        }
    }

    /**
     * Waits up to 10 s for a started-for-result activity, removes it from the queue and fails on a
     * wrong request code. In these tests 9 is the image picker, 8 the camera and 16 the transform
     * screen.
     */
    ShadowActivity.IntentForResult next(int requestCode) {
        AppStart.idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10000);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** Imports an image, left half red and right half blue, through the layers options. */
    void importLayer() throws Exception {
        view.layersManager.layersView.findViewById(R.id.layers_settings_button).performClick();
        AppStart.idleUntil(() -> true, 0);
        LayersTest.tapRow(LayersTest.dialogList(), 0);
        ShadowActivity.IntentForResult picker = next(9);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The image is 60 by 40. setPixels writes a 30-wide, 40-high blue block starting at x 30
        // with stride 30. Columns 0 to 29 stay red and columns 30 to 59 turn blue.
        Bitmap image = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        image.setPixels(blue(30 * 40), 0, 30, 30, 0, 30, 40);
        // Delivers the picker's result directly, with a content URI built from this bitmap. The
        // painting screen is then expected to start the transform screen with code 16.
        main.onActivityResult(9, Activity.RESULT_OK, new Intent().setData(ReferenceImagesTest.picked(main, "layer", image)));
    }

    static int[] blue(int n) {
        int[] px = new int[n];
        java.util.Arrays.fill(px, Color.BLUE);
        return px;
    }

    /** Opens the transform screen the painting screen asked for and waits until it shows the layer. */
    LayerTransformActivity transformScreen() throws Exception {
        ShadowActivity.IntentForResult started = next(16);
        LayerTransformActivity screen = Robolectric.buildActivity(LayerTransformActivity.class, started.intent).setup().get();
        // A gone busy view means the layer is loaded. The 200 ms sleep gives margin over the
        // delayed centre read, and the final idle runs whatever that read posted.
        AppStart.idleUntil(() -> screen.findViewById(R.id.layer_transform_busy).getVisibility() == View.GONE, 10000);
        Thread.sleep(200);          // the layer's centre is read 100 ms after it is placed
        AppStart.idleUntil(() -> true, 0);
        return screen;
    }

    /** Drags with one finger from the layer's middle by dx, dy screen pixels. */
    static void drag(LayerTransformActivity screen, float dx, float dy) {
        View layer = screen.findViewById(R.id.transform_layer_layout);
        int[] at = new int[2];
        layer.getLocationInWindow(at);
        // The x coordinate takes the layer's horizontal scale into account, while y uses the
        // unscaled height. Both are in window coordinates because events go to the decor view.
        float x = at[0] + layer.getWidth() * layer.getScaleX() / 2, y = at[1] + layer.getHeight() / 2f;
        View root = screen.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves at 50 ms steps, each a further quarter of the offset. The up event at 250 ms
        // lands on the full offset.
        for (int i = 1; i <= 4; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Leaves the transform screen with a button and hands its result back to the painting screen. */
    void finish(LayerTransformActivity screen, int button) {
        screen.findViewById(button).performClick();
        // Waits for the screen to finish so that the result code and intent are read after the
        // button handler has set them.
        AppStart.idleUntil(screen::isFinishing, 10000);
        main.onActivityResult(16, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppStart.idleUntil(() -> true, 0);
    }

    /**
     * Opens the transform screen's settings list and taps the given row. The row must be enabled,
     * or tapRow fails.
     */
    void options(LayerTransformActivity screen, int row) {
        screen.findViewById(R.id.ic_layer_transform_settings).performClick();
        AppStart.idleUntil(() -> true, 0);
        LayersTest.tapRow(LayersTest.dialogList(), row);
    }

    @Test
    public void anImportedLayerIsMovedAndTurnedOnTheTransformScreen() throws Exception {
        importLayer();
        LayerTransformActivity screen = transformScreen();
        // The engine reports two layers, and the screen was started for layer index 1, the
        // imported layer above the background.
        assertEquals(2, main.GetBackboneDataInt(1L));
        assertEquals(1L, screen.getIntent().getLongExtra("LayerIndex", -1));
        long[] before = main.GetBackboneDataIntArray4(0, 1);
        assertEquals(60, before[2] - before[0]);

        // Touch offsets are in screen pixels, so 100 canvas pixels become 100 times the canvas
        // layout's scale. At a scale of 0.5 the finger moves 50 pixels.
        float canvasScale = screen.findViewById(R.id.layer_transform_canvas_layout).getScaleX();
        drag(screen, 100 * canvasScale, 0);
        screen.findViewById(R.id.ic_layer_transform_rot_r).performClick();
        AppStart.screenshot(screen.getWindow().getDecorView(), "layer-transform");
        finish(screen, R.id.ic_layer_transform_ok);

        long[] after = main.GetBackboneDataIntArray4(0, 1);
        // A quarter turn swaps the sides: 60 wide by 40 high becomes 40 by 60, within 1 pixel.
        assertEquals(40, after[2] - after[0], 1);
        assertEquals(60, after[3] - after[1], 1);
        // Left plus right is twice the centre x, so a 100-pixel move adds 200. The tolerance of 4
        // allows 2 pixels of centre drift.
        assertEquals(before[0] + before[2] + 200, after[0] + after[2], 4);
        // turned right: the red left half is now at the top
        Bitmap layer = Bitmap.createBitmap((int) main.GetCurrentCanvasSize()[0], (int) main.GetCurrentCanvasSize()[1], Bitmap.Config.ARGB_8888);
        main.GetLayerBitmap(layer, 1);
        assertEquals(Color.RED, layer.getPixel((int) (after[0] + after[2]) / 2, (int) after[1] + 5));
        assertEquals(Color.BLUE, layer.getPixel((int) (after[0] + after[2]) / 2, (int) after[3] - 5));
        // Waits for the layers manager to list both layers again after the transform result.
        AppStart.idleUntil(() -> view.layersManager.layers.size() == 2, 5000);
    }

    @Test
    public void aSecondFingerPutDownAndLiftedLeavesTheNextDragWithTheFinger() throws Exception {
        importLayer();
        LayerTransformActivity screen = transformScreen();
        long[] before = main.GetBackboneDataIntArray4(0, 1);
        float canvasScale = screen.findViewById(R.id.layer_transform_canvas_layout).getScaleX();
        View layer = screen.findViewById(R.id.transform_layer_layout);
        int[] at = new int[2];
        layer.getLocationInWindow(at);
        float x = at[0] + layer.getWidth() * layer.getScaleX() / 2, y = at[1] + layer.getHeight() / 2f, dx = 100 * canvasScale;
        // One finger on the layer, a second one put down beside it and lifted without moving,
        // then the first finger drags the layer to the right.
        View root = screen.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // The first finger goes down on the layer's middle. The second goes down at index 1, 200
        // right and 100 below, and lifts 20 ms later at the same spot without moving.
        root.dispatchTouchEvent(FullScreenViewTest.fingers(t, t, MotionEvent.ACTION_DOWN, x, y));
        root.dispatchTouchEvent(FullScreenViewTest.fingers(t, t + 20, FullScreenViewTest.pointer(MotionEvent.ACTION_POINTER_DOWN, 1), x, y, x + 200, y + 100));
        root.dispatchTouchEvent(FullScreenViewTest.fingers(t, t + 40, FullScreenViewTest.pointer(MotionEvent.ACTION_POINTER_UP, 1), x, y, x + 200, y + 100));
        // Once the second finger is up, each move carries only the first pointer, and four steps
        // reach the full offset dx.
        for (int i = 1; i <= 4; i++) {
            root.dispatchTouchEvent(FullScreenViewTest.fingers(t, t + 40 + i * 50, MotionEvent.ACTION_MOVE, x + dx * i / 4, y));
        }
        root.dispatchTouchEvent(FullScreenViewTest.fingers(t, t + 300, MotionEvent.ACTION_UP, x + dx, y));
        finish(screen, R.id.ic_layer_transform_ok);

        long[] after = main.GetBackboneDataIntArray4(0, 1);
        // The centre x sum grows by 200 (a 100 canvas-pixel move) and the centre y sum stays the
        // same, so the drag followed the remaining finger.
        assertEquals(before[0] + before[2] + 200, after[0] + after[2], 4);
        assertEquals(before[1] + before[3], after[1] + after[3], 4);
    }

    /** Turns the tablet to the screen given by qualifiers, as the system tells the painting screen. */
    void turnTablet(String qualifiers) {
        // Changes Robolectric's resource qualifiers and hands the new configuration to the
        // painting screen, as a device rotation would.
        RuntimeEnvironment.setQualifiers(qualifiers);
        main.onConfigurationChanged(main.getResources().getConfiguration());
        AppStart.idleUntil(() -> true, 0);
    }

    @Test
    public void aLayerTurnedOnTheScreenOfATurnedTabletTurnsInPlace() throws Exception {
        // Turned from landscape to portrait, the tablet shows the canvas a quarter turned and
        // below its full size.
        turnTablet("port");
        try {
            importLayer();
            LayerTransformActivity screen = transformScreen();
            long[] before = main.GetBackboneDataIntArray4(0, 1);
            screen.findViewById(R.id.ic_layer_transform_rot_r).performClick();
            finish(screen, R.id.ic_layer_transform_ok);

            // turned a quarter about its own centre, which stays where it was
            long[] after = main.GetBackboneDataIntArray4(0, 1);
            // The old height becomes the new width, within 1 pixel.
            assertEquals(before[3] - before[1], after[2] - after[0], 1);
            // Centres are compared as midpoints within 4 pixels. A turn about any other point
            // would shift them.
            assertEquals((before[0] + before[2]) / 2f, (after[0] + after[2]) / 2f, 4);
            assertEquals((before[1] + before[3]) / 2f, (after[1] + after[3]) / 2f, 4);
        } finally {
            // the canvas's turn outlives this painting screen, so the tablet is turned back
            turnTablet(AppStart.SCREEN);
        }
    }

    @Test
    public void lockedResetOrCancelledTransformsLeaveTheLayerAsItWas() throws Exception {
        importLayer();
        LayerTransformActivity screen = transformScreen();
        long[] before = main.GetBackboneDataIntArray4(0, 1);
        // Drag, flip and rotate happen with the position locked, and reset then undoes them. After
        // OK the bounds array must therefore match the original element by element.
        options(screen, 4);                                     // lock position
        drag(screen, 150, 80);
        screen.findViewById(R.id.ic_layer_transform_flip_h).performClick();
        screen.findViewById(R.id.ic_layer_transform_rot_l).performClick();
        options(screen, 5);                                     // reset
        finish(screen, R.id.ic_layer_transform_ok);
        assertArrayEquals(before, main.GetBackboneDataIntArray4(0, 1));

        // the layer's own options open the screen again; a cancelled flip changes nothing
        main.findViewById(R.id.ic_layers).performClick();
        AppStart.idleUntil(() -> view.layersManager.layersList.getChildCount() == 2, 5000);
        // Row 0 is the top row of the list, which shows the highest layer, here the imported layer
        // 1.
        view.layersManager.layersList.getChildAt(0).findViewById(R.id.single_layer_settings).performClick();
        AppStart.idleUntil(() -> true, 0);
        // Row 6 of a single layer's options starts the transform screen for that layer.
        LayersTest.tapRow(LayersTest.dialogList(), 6);
        screen = transformScreen();
        screen.findViewById(R.id.ic_layer_transform_flip_h).performClick();
        finish(screen, R.id.ic_layer_transform_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        Bitmap layer = Bitmap.createBitmap((int) main.GetCurrentCanvasSize()[0], (int) main.GetCurrentCanvasSize()[1], Bitmap.Config.ARGB_8888);
        main.GetLayerBitmap(layer, 1);
        // Two pixels inside the original top-left corner lies in the red left half. A horizontal
        // flip that had been kept would have put blue there.
        assertEquals(Color.RED, layer.getPixel((int) before[0] + 2, (int) before[1] + 2));
    }

    @Test
    public void transformAllLayersMovesEveryLayer() throws Exception {
        importLayer();
        // Takes the transform request that the import started without opening it. Then adds a 2 by
        // 2 green image directly, giving layers 1 and 2.
        next(16);
        main.ImportImageToNewLayer(Bitmap.createBitmap(new int[] { Color.GREEN, Color.GREEN, Color.GREEN, Color.GREEN }, 2, 2, Bitmap.Config.ARGB_8888));
        long[] first = main.GetBackboneDataIntArray4(0, 1), second = main.GetBackboneDataIntArray4(0, 2);
        view.layersManager.layersView.findViewById(R.id.layers_settings_button).performClick();
        AppStart.idleUntil(() -> true, 0);
        // Row 4 of the all-layers options starts the transform screen with the AllLayers extra
        // set.
        LayersTest.tapRow(LayersTest.dialogList(), 4);
        LayerTransformActivity screen = transformScreen();
        assertTrue(screen.getIntent().getBooleanExtra("AllLayers", false));
        float canvasScale = screen.findViewById(R.id.layer_transform_canvas_layout).getScaleX();
        drag(screen, 0, 50 * canvasScale);
        finish(screen, R.id.ic_layer_transform_ok);
        // Dragging 50 canvas pixels down moves the top edge of each layer by 50, within 2.
        assertEquals(first[1] + 50, main.GetBackboneDataIntArray4(0, 1)[1], 2);
        assertEquals(second[1] + 50, main.GetBackboneDataIntArray4(0, 2)[1], 2);
    }

    @Test
    public void aPhotoTakenForANewLayerGoesIntoIt() throws Exception {
        // Grants the camera permission up front. The test expects options row 1 to start the
        // capture intent straight away.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        view.layersManager.layersView.findViewById(R.id.layers_settings_button).performClick();
        AppStart.idleUntil(() -> true, 0);
        LayersTest.tapRow(LayersTest.dialogList(), 1);
        ShadowActivity.IntentForResult camera = next(8);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera writes its photo into the media store entry the painting screen made for it
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Cursor entry = main.getContentResolver().query(output, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        entry.moveToFirst();
        File photo = new File(entry.getString(0));
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            ReferenceImagesTest.solid(Color.YELLOW, 50, 50).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result intent is null because the photo sits at the output URI the painting screen
        // chose itself.
        main.onActivityResult(8, Activity.RESULT_OK, null);
        transformScreen();
        assertEquals(2, main.GetBackboneDataInt(1L));
        long[] bounds = main.GetBackboneDataIntArray4(0, 1);
        // A width of 50 shows the photo became the new layer at its own size.
        assertEquals(50, bounds[2] - bounds[0]);
    }
}
