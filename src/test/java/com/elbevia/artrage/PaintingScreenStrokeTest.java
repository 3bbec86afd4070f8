package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elbevia.artrage.oils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Painting a stroke on the painting screen's canvas with a finger or a stylus. */
@RunWith(RobolectricTestRunner.class)
public class PaintingScreenStrokeTest {

    /** A touch event with one pointer per (x, y) pair, all of one tool type and pressure. */
    static MotionEvent event(long downTime, int action, int toolType, float pressure, float... xy) {
        return eventAt(downTime, SystemClock.uptimeMillis(), action, toolType, pressure, xy);
    }

    /** The same, at the given event time. */
    static MotionEvent eventAt(long downTime, long time, int action, int toolType, float pressure, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = toolType;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = pressure;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(downTime, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Fingers on the canvas: frames[0] holds where each finger comes down (one after another),
     * the frames after it where they move together, the last frame where they lift.
     */
    static void fingers(View canvas, float[]... frames) {
        long down = SystemClock.uptimeMillis();
        float[] first = frames[0];
        int n = first.length / 2;
        for (int i = 1; i <= n; i++) {
            int action = i == 1 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_POINTER_DOWN | ((i - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            canvas.dispatchTouchEvent(event(down, action, MotionEvent.TOOL_TYPE_FINGER, 1, java.util.Arrays.copyOf(first, 2 * i)));
        }
        for (int f = 1; f < frames.length; f++) {
            canvas.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_FINGER, 1, frames[f]));
        }
        float[] last = frames[frames.length - 1];
        for (int i = n; i >= 1; i--) {
            int action = i == 1 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_POINTER_UP | ((i - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            canvas.dispatchTouchEvent(event(down, action, MotionEvent.TOOL_TYPE_FINGER, 1, java.util.Arrays.copyOf(last, 2 * i)));
        }
        AppStart.idleUntil(() -> true, 0);
    }

    /** One pointer of this tool type drawn straight from (x0, y0) to (x1, y1); returns once the stroke is finished. */
    static void stroke(MainView view, int toolType, float pressure, float x0, float y0, float x1, float y1) {
        View canvas = view.findViewById(R.id.canvasImageContainer);
        long down = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, toolType, pressure, x0, y0));
        for (int i = 1; i <= 20; i++) {
            canvas.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, toolType, pressure,
                    x0 + (x1 - x0) * i / 20, y0 + (y1 - y0) * i / 20));
        }
        canvas.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, toolType, pressure, x1, y1));
        AppStart.idleUntil(() -> view.currentAction == 0, 10000);
    }

    static void fingerStroke(MainView view, float x0, float y0, float x1, float y1) {
        stroke(view, MotionEvent.TOOL_TYPE_FINGER, 1, x0, y0, x1, y1);
    }

    /** The canvas as the screen shows it, in the canvas container's coordinates. */
    static Bitmap shown(MainView view) {
        View canvas = view.findViewById(R.id.canvasImageContainer);
        Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(shown));
        return shown;
    }

    /** Rows of the painting's column x that differ from the blank colour. */
    static int paintedRows(Bitmap painting, int x, int blank) {
        int rows = 0;
        for (int y = 0; y < painting.getHeight(); y++) {
            if (painting.getPixel(x, y) != blank) {
                rows++;
            }
        }
        return rows;
    }

    @Test
    public void aFingerStrokeShowsOnTheCanvasWhereItWasDrawn() {
        MainView view = AppStart.paintingScreen(null).mainView;
        int blankShown = shown(view).getPixel(640, 400);
        int blank = view.mBitmap.getPixel(0, 0);

        fingerStroke(view, 440, 400, 840, 400);

        Bitmap shown = shown(view);
        assertNotEquals(blankShown, shown.getPixel(640, 400));
        assertEquals(blankShown, shown.getPixel(640, 200));
        // The canvas is fitted and centred, so the screen's centre is the painting's.
        int paint = view.mBitmap.getPixel(view.mBitmap.getWidth() / 2, view.mBitmap.getHeight() / 2);
        assertNotEquals(blank, paint);
        assertEquals(paint, shown.getPixel(640, 400));
        assertEquals(blank, view.mBitmap.getPixel(view.mBitmap.getWidth() / 2, 10));
    }

    @Test
    public void aStylusPaintsWithItsPressureAndItsEraserEndErases() {
        MainView view = AppStart.paintingScreen(null).mainView;
        Bitmap painting = view.mBitmap;
        int blank = painting.getPixel(0, 0);
        int cx = painting.getWidth() / 2;
        // The fitted canvas is shown at 125 %: screen x 320 and 960 are a quarter and three quarters across.
        int firm = painting.getWidth() / 4, light = 3 * painting.getWidth() / 4;

        // Two vertical lines, firm on the left and light on the right: the light one is thinner.
        stroke(view, MotionEvent.TOOL_TYPE_STYLUS, 1f, 320, 200, 320, 600);
        stroke(view, MotionEvent.TOOL_TYPE_STYLUS, 0.2f, 960, 200, 960, 600);
        int firmWidth = 0, lightWidth = 0;
        for (int x = 0; x < painting.getWidth(); x++) {
            int pixel = painting.getPixel(x, painting.getHeight() / 2);
            if (pixel != blank && x < cx) firmWidth++;
            if (pixel != blank && x > cx) lightWidth++;
        }
        assertTrue(lightWidth > 0 && lightWidth < firmWidth * 3 / 4);

        // The eraser end wipes a horizontal band through both lines and the brush comes back after it.
        int row = painting.getHeight() / 2;
        stroke(view, MotionEvent.TOOL_TYPE_ERASER, 1f, 200, 400, 1080, 400);
        assertEquals(blank, painting.getPixel(firm, row));
        assertEquals(blank, painting.getPixel(light, row));
        fingerStroke(view, 200, 400, 1080, 400);
        assertNotEquals(blank, painting.getPixel(firm, row));
    }
}
