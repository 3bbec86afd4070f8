/*
 * Checks undo and redo from the top bar, the basic bar and a three-finger horizontal swipe.
 * assertUndoRedo waits until the top bar buttons reach the expected enabled states, then checks
 * that the engine flags, the basic bar buttons and the undo icon's alpha agree. Each test calls it
 * after every action, so the bars and the engine are compared at each step. Strokes come from the
 * shared fingerStroke helper and are judged by the centre pixel of mBitmap.
 */
package com.elbevia.artrage;

import static com.elbevia.artrage.PaintingScreenStrokeTest.fingerStroke;
import static com.elbevia.artrage.PaintingScreenStrokeTest.fingers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;

import com.elbevia.artrage.oils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Undo and redo from the top bar, the basic bar and the three-finger swipe. */
@RunWith(RobolectricTestRunner.class)
public class UndoRedoTest {

    /** Waits for the top bar's buttons to show this state, then checks it against the engine and the basic bar. */
    static void assertUndoRedo(MainView view, boolean undo, boolean redo) {
        ImageButton undoButton = view.findViewById(R.id.ic_undo);
        ImageButton redoButton = view.findViewById(R.id.ic_redo);
        // Only the top bar is waited on; the engine flags and the basic bar must then already
        // agree.
        AppStart.idleUntil(() -> undoButton.isEnabled() == undo && redoButton.isEnabled() == redo, 5000);
        // Engine flags 3 and 4 must match the undo and redo states.
        assertEquals(undo, view.mActivityCallback.getBackboneDataFlag(3L, false));
        assertEquals(redo, view.mActivityCallback.getBackboneDataFlag(4L, false));
        assertEquals(undo, view.findViewById(R.id.ic_undo_basic).isEnabled());
        assertEquals(redo, view.findViewById(R.id.ic_redo_basic).isEnabled());
        // A disabled undo icon is dimmed to alpha 50 out of 255.
        assertEquals(undo ? 255 : 50, undoButton.getDrawable().getAlpha());
    }

    /** Three fingers put down one above another and moved together by dx. */
    static void threeFingerSwipe(View canvas, float dx) {
        // Each array is one frame of three x, y pairs, and the middle frame is half way. For dx =
        // -150 the fingers move from x 600 through 525 to 450.
        fingers(canvas, new float[] {600, 300, 600, 400, 600, 500},
                new float[] {600 + dx / 2, 300, 600 + dx / 2, 400, 600 + dx / 2, 500},
                new float[] {600 + dx, 300, 600 + dx, 400, 600 + dx, 500});
    }

    @Test
    public void theButtonsUndoAndRedoAStrokeAndFollowTheEngine() {
        MainView view = AppStart.paintingScreen(null).mainView;
        // mBitmap is painted in place, so reading it after each click shows the current result.
        Bitmap painting = view.mBitmap;
        int x = painting.getWidth() / 2, y = painting.getHeight() / 2;
        int blank = painting.getPixel(x, y);
        assertUndoRedo(view, false, false);

        fingerStroke(view, 440, 400, 840, 400);
        int paint = painting.getPixel(x, y);
        assertNotEquals(blank, paint);
        assertUndoRedo(view, true, false);

        view.findViewById(R.id.ic_undo).performClick();
        assertUndoRedo(view, false, true);
        assertEquals(blank, painting.getPixel(x, y));

        // Redo from the basic bar after undo from the top bar shows that both bars drive the same
        // history.
        view.findViewById(R.id.ic_redo_basic).performClick();
        assertUndoRedo(view, true, false);
        assertEquals(paint, painting.getPixel(x, y));

        view.findViewById(R.id.ic_undo_basic).performClick();
        assertUndoRedo(view, false, true);
        view.findViewById(R.id.ic_redo).performClick();
        assertUndoRedo(view, true, false);
        assertEquals(paint, painting.getPixel(x, y));
    }

    @Test
    public void aThreeFingerSwipeUndoesLeftAndRedoesRightOnlyPastItsThreshold() {
        MainView view = AppStart.paintingScreen(null).mainView;
        View canvas = view.findViewById(R.id.canvasImageContainer);
        Bitmap painting = view.mBitmap;
        int x = painting.getWidth() / 2, y = painting.getHeight() / 2;
        int blank = painting.getPixel(x, y);
        fingerStroke(view, 440, 400, 840, 400);
        int paint = painting.getPixel(x, y);

        // Past the 20 px that makes it a horizontal swipe, short of the 70 px that undoes.
        threeFingerSwipe(canvas, -60);
        assertUndoRedo(view, true, false);
        assertEquals(paint, painting.getPixel(x, y));

        // A -150 px swipe passes the undo threshold, and +150 px below redoes.
        threeFingerSwipe(canvas, -150);
        assertUndoRedo(view, false, true);
        assertEquals(blank, painting.getPixel(x, y));

        threeFingerSwipe(canvas, 150);
        assertUndoRedo(view, true, false);
        assertEquals(paint, painting.getPixel(x, y));
    }
}
