/*
 * Robolectric tests of the colour pod. Fingers are dragged around its bottom-right corner at radii
 * that reach the metallic ring, the main picker or the hue arc. Each test checks that the engine's
 * colour, the pod's HSL state and the pixel the pod draws agree; engineColour and podShows read
 * those, and arcDrag builds the gestures.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elbevia.artrage.oils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The colour pod in the bottom-right corner, the precise colour picker and the sampler. */
@RunWith(RobolectricTestRunner.class)
public class ColourPodTest {

    /** A finger dragged at radius r from the view's bottom-right corner, from angle a0 to a1 (degrees up from the left). */
    static void arcDrag(View v, float r, float a0, float a1) {
        // All events share one down time t. Five points at i = 0 to 4 step the angle evenly, so a
        // drag from 60 to 30 visits 60, 52.5, 45, 37.5 and 30 degrees.
        long t = SystemClock.uptimeMillis();
        float x = 0, y = 0;
        for (int i = 0; i <= 4; i++) {
            double a = Math.toRadians(a0 + (a1 - a0) * i / 4);
            // Angle 0 lies r to the left of the corner and 90 lies r straight up; for r = 150 at
            // 60 degrees the point is 75 left of and about 130 above the corner.
            x = (float) (v.getWidth() - r * Math.cos(a));
            y = (float) (v.getHeight() - r * Math.sin(a));
            // Events go straight to the view, not through hit testing, so points outside its 60 px
            // bounds still reach it.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        AppStart.idleUntil(() -> true, 100);
    }

    static int engineColour(MainView view) {
        long[] c = view.mActivityCallback.getBackboneDataColourArray(1L);
        // The first three entries are red, green and blue, cast from long to int.
        return Color.rgb((int) c[0], (int) c[1], (int) c[2]);
    }

    /** The colour the pod shows: the middle of its round current-colour view. */
    static int podShows(MainView view) {
        Bitmap pod = ((BitmapDrawable) ((ImageView) view.colourPod.findViewById(R.id.colour_pod_view)).getDrawable()).getBitmap();
        return pod.getPixel(pod.getWidth() * 3 / 4, pod.getHeight() * 3 / 4);
    }

    @Test
    public void theWheelSetsTheColourAndTheMetallicRingTheMetallicValue() throws Exception {
        MainView view = AppStart.paintingScreen(null).mainView;
        View pod = view.colourPod.findViewById(R.id.colour_pod_image_view_base);
        // the pod is 60 px, the metallic ring reaches 100, the main picker 200 and the hue arc 260
        arcDrag(pod, 150, 60, 30);
        arcDrag(pod, 230, 10, 70);
        int chosen = engineColour(view);
        assertNotEquals(Color.BLACK, chosen);
        // The pod's HSL state, the engine and the drawn pod must all give the same colour.
        assertEquals(chosen, ArtRageUtil.hslArrayToColor(view.colourPod.colourHSL));
        assertEquals(chosen, podShows(view));

        // Radius 80 lies inside the metallic ring; a drag ending at 45 degrees is expected to give
        // 0.5, within 0.02.
        arcDrag(pod, 80, 10, 45);
        assertEquals(0.5f, view.mActivityCallback.getBackboneDataFloat(3L), 0.02f);
    }

    @Test
    public void aFingerLiftedAwayFromItsLastPointCommitsTheColourThePodShows() throws Exception {
        MainView view = AppStart.paintingScreen(null).mainView;
        View pod = view.colourPod.findViewById(R.id.colour_pod_image_view_base);
        // down at one point and up at another, on the main picker and then on the hue arc
        float[][] drags = {{150, 30, 60}, {230, 20, 60}};
        for (float[] drag : drags) {
            long t = SystemClock.uptimeMillis();
            for (int i = 1; i <= 2; i++) {
                double a = Math.toRadians(drag[i]);
                pod.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, i == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP,
                        (float) (pod.getWidth() - drag[0] * Math.cos(a)), (float) (pod.getHeight() - drag[0] * Math.sin(a)), 0));
            }
            AppStart.idleUntil(() -> true, 100);
            String where = drag[0] < 200 ? "main picker" : "hue arc";
            assertEquals(where, ArtRageUtil.hslArrayToColor(view.colourPod.colourHSL), engineColour(view));
            assertEquals(where, podShows(view), engineColour(view));
        }
    }

    @Test
    public void theLongPressSamplerTakesTheCanvasColourUnderTheFinger() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("SAMPLING_ENABLED", true).commit();
        MainView view = AppStart.paintingScreen(null).mainView;
        View pod = view.colourPod.findViewById(R.id.colour_pod_image_view_base);
        View canvas = view.findViewById(R.id.canvasImageContainer);
        int cx = canvas.getWidth() / 2, cy = canvas.getHeight() / 2;
        arcDrag(pod, 150, 60, 30);
        int painted = engineColour(view);
        long t = SystemClock.uptimeMillis();
        // A stroke across the canvas middle runs from cx - 100 to cx + 100 in ten 20 px moves, 16
        // ms apart, with the looper run after each.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 100, cy, 0));
        for (int i = 1; i <= 10; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, cx - 100 + i * 20, cy, 0));
            AppStart.idleUntil(() -> true, 50);
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, cx + 100, cy, 0));
        AppStart.idleUntil(() -> view.currentAction == 0, 5000);
        // A second colour is picked so that a sample of the stroke can be told apart from the
        // current colour.
        arcDrag(pod, 150, 20, 80);
        assertNotEquals(painted, engineColour(view));

        // a finger held still on the stroke past the gesture wait samples it
        t = SystemClock.uptimeMillis();
        // Down at the canvas middle, which the stroke crossed; the up comes at the same point, so
        // the finger never moves.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        Thread.sleep(600);
        AppStart.idleUntil(() -> view.currentAction == 2, 5000);
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, cx, cy, 0));
        AppStart.idleUntil(() -> view.currentAction == 0, 5000);
        AppStart.idleUntil(() -> true, 100);
        // Sampling must bring the stroke's colour back to both the engine and the pod.
        assertEquals(painted, engineColour(view));
        assertEquals(painted, podShows(view));
    }

    @Test
    public void thePreciseColourPickerAppliesItsColourWhenTappedOutside() throws Exception {
        MainView view = AppStart.paintingScreen(null).mainView;
        // the stylus button opens the picker (no stylus on this host: its callback's action)
        view.colourPod.togglePrecisePicker();
        AppStart.idleUntil(() -> true, 100);
        PreciseColourPicker picker = (PreciseColourPicker) view.findViewById(R.id.precise_color_picker);
        View square = picker.findViewById(R.id.preceise_colour_picker_main);
        long t = SystemClock.uptimeMillis();
        // A tap at half the width and a quarter of the height of the square; the check below makes
        // sure it differs from the current colour.
        square.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, square.getWidth() / 2f, square.getHeight() / 4f, 0));
        square.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, square.getWidth() / 2f, square.getHeight() / 4f, 0));
        int picked = ArtRageUtil.hslArrayToColor(picker.getColourHSL());
        assertNotEquals(engineColour(view), picked);

        // Clicking the picker's surrounding layout is the tap outside; it hides the layout and
        // hands the picked colour to the engine and the pod.
        view.findViewById(R.id.precise_colour_picker_layout).performClick();
        AppStart.idleUntil(() -> true, 100);
        assertEquals(View.GONE, view.findViewById(R.id.precise_colour_picker_layout).getVisibility());
        assertEquals(picked, engineColour(view));
        assertEquals(picked, podShows(view));
    }
}
