package com.elbevia.artrage;

import static com.elbevia.artrage.PaintingScreenStrokeTest.fingerStroke;
import static com.elbevia.artrage.PaintingScreenStrokeTest.fingers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Moving the view of the canvas with two fingers: pan, zoom and (when set) rotate; the tap that resets it. */
@RunWith(RobolectricTestRunner.class)
public class ViewGestureTest {

    /** Where the view's matrix shows the painting point (x, y) on the screen. */
    static float[] onScreen(MainView view, float x, float y) {
        float[] point = {x, y};
        view.canvasMatrix.mapPoints(point);
        return point;
    }

    static float scale(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        return (float) Math.hypot(v[0], v[3]);
    }

    /** Two fingers 200 px apart on a line through (640, 400), turned by degrees and spread by factor. */
    static float[][] twist(float degrees, float factor) {
        float[][] frames = new float[10][];
        for (int i = 0; i < frames.length; i++) {
            double a = Math.toRadians(degrees * i / (frames.length - 1));
            float r = 100 * (1 + (factor - 1) * i / (frames.length - 1));
            frames[i] = new float[] {(float) (640 - r * Math.cos(a)), (float) (400 - r * Math.sin(a)),
                    (float) (640 + r * Math.cos(a)), (float) (400 + r * Math.sin(a))};
        }
        return frames;
    }

    @Test
    public void twoFingersZoomAndPanTheCanvasAndATwoFingerTapResetsIt() {
        MainView view = AppStart.paintingScreen(null).mainView;
        float fitted = scale(view.canvasMatrix);
        float cx = view.mBitmap.getWidth() / 2f, cy = view.mBitmap.getHeight() / 2f;
        float[] centre = onScreen(view, cx, cy);

        // Spreading the fingers to twice their distance zooms in twice about their midpoint.
        fingers(view.findViewById(R.id.canvasImageContainer), twist(0, 2));
        assertEquals(2 * fitted, scale(view.canvasMatrix), 0.01f);
        assertEquals(view.canvasMatrix, view.canvasImage.getImageMatrix());
        assertEquals(centre[0], onScreen(view, cx, cy)[0], 1f);
        assertEquals(centre[1], onScreen(view, cx, cy)[1], 1f);
        assertEquals("Zoom\n" + Math.round(200 * fitted) + " %", ((TextView) view.findViewById(R.id.zoomText)).getText().toString());

        // Moving both fingers together pans the canvas with them.
        fingers(view.findViewById(R.id.canvasImageContainer), new float[] {540, 400, 740, 400},
                new float[] {580, 420, 780, 420}, new float[] {640, 450, 840, 450});
        assertEquals(centre[0] + 100, onScreen(view, cx, cy)[0], 1f);
        assertEquals(centre[1] + 50, onScreen(view, cx, cy)[1], 1f);

        // Two fingers put down and lifted without moving fit the canvas to the screen again.
        fingers(view.findViewById(R.id.canvasImageContainer), new float[] {300, 300, 500, 300});
        AppStart.idleUntil(() -> Math.abs(scale(view.canvasMatrix) - fitted) < 0.001f, 2000);
        assertEquals(centre[0], onScreen(view, cx, cy)[0], 1f);
        assertEquals(centre[1], onScreen(view, cx, cy)[1], 1f);
        assertEquals(view.canvasMatrix, view.canvasImage.getImageMatrix());
        // The fingers of a gesture paint nothing.
        assertFalse(view.mActivityCallback.getBackboneDataFlag(3L, false));
    }

    @Test
    public void aTwistTurnsTheCanvasOnlyWithTheSettingOnAndStrokesLandOnTheTurnedZoomedCanvas() {
        MainView view = AppStart.paintingScreen(null).mainView;
        View canvas = view.findViewById(R.id.canvasImageContainer);
        float[] v = new float[9];

        fingers(canvas, twist(90, 1));
        view.canvasMatrix.getValues(v);
        assertEquals(0, v[1], 0.001f);

        // The setting from the settings screen.
        ActivityController<CustomPreferenceActivity> settings = Robolectric.buildActivity(CustomPreferenceActivity.class).setup();
        SettingsTest.tapPreference(settings.get(), "CANVAS_ROTATION");
        settings.pause().stop().destroy();

        // A quarter turn clockwise while spreading the fingers to twice their distance.
        float fitted = scale(view.canvasMatrix);
        fingers(canvas, twist(90, 2));
        view.canvasMatrix.getValues(v);
        assertEquals(0, v[0], 0.001f);
        assertEquals(2 * fitted, v[3], 0.01f);

        // A 200 px horizontal stroke through the turned canvas's centre is a vertical line of
        // 200 / zoom painting pixels, plus the brush's radius at each end.
        Bitmap painting = view.mBitmap;
        int blank = painting.getPixel(0, 0);
        fingerStroke(view, 540, 400, 740, 400);
        int cx = painting.getWidth() / 2, cy = painting.getHeight() / 2;
        int half = (int) (100 / (2 * fitted));
        assertNotEquals(blank, painting.getPixel(cx, cy - half));
        assertNotEquals(blank, painting.getPixel(cx, cy + half));
        assertEquals(blank, painting.getPixel(cx - half, cy));
        assertEquals(blank, painting.getPixel(cx, cy + 3 * half));
    }

    @Test
    public void aThreeFingerTapHidesTheControlsAndTheNextBringsThemBack() {
        MainView view = AppStart.paintingScreen(null).mainView;
        View canvas = view.findViewById(R.id.canvasImageContainer);
        float[] tap = {600, 300, 600, 400, 600, 500};

        fingers(canvas, tap, tap);
        assertEquals(View.GONE, view.findViewById(R.id.top_pods).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.bottom_pods_container).getVisibility());
        view.findViewById(R.id.ic_layers).performClick();
        assertEquals(0, view.currentlyOpenPopUpId);

        fingers(canvas, tap, tap);
        assertEquals(View.VISIBLE, view.findViewById(R.id.top_pods).getVisibility());
        assertEquals(View.VISIBLE, view.toolPod.getVisibility());
        view.findViewById(R.id.ic_layers).performClick();
        assertEquals(R.id.ic_layers, view.currentlyOpenPopUpId);
    }

    @Test
    public void zoomStaysBetween20And800Percent() {
        MainView view = AppStart.paintingScreen(null).mainView;
        View canvas = view.findViewById(R.id.canvasImageContainer);

        fingers(canvas, twist(0, 6));
        fingers(canvas, twist(0, 6));
        assertEquals(8f, scale(view.canvasMatrix), 0.001f);

        fingers(canvas, twist(0, 0.1f));
        fingers(canvas, twist(0, 0.1f));
        fingers(canvas, twist(0, 0.1f));
        assertEquals(0.2f, scale(view.canvasMatrix), 0.001f);
    }
}
