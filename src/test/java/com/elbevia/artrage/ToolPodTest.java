/*
 * Checks the ways the tool's size is set from the painting screen: choosing a preset in the tool
 * pod, dragging the pod's slider, typing into the size popup, a three-finger vertical swipe, and a
 * drag along the size display. engineSize reads the size back from the engine as a fraction, and
 * shownSize reads the display text, which the tests expect to be that fraction times 100 (0.35
 * shows as "35"). drag() turns a list of x positions into one finger gesture, so a single x gives
 * a tap and several give a drag.
 */
package com.elbevia.artrage;

import static com.elbevia.artrage.PaintingScreenStrokeTest.event;
import static com.elbevia.artrage.PaintingScreenStrokeTest.fingers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Choosing the tool's preset from the tool pod and setting the tool's size. */
@RunWith(RobolectricTestRunner.class)
public class ToolPodTest {

    static float engineSize(MainView view) {
        // The value is a fraction of the full size, where 1 is shown as 100.
        return view.mActivityCallback.getBackboneDataFloat(2L);
    }

    static String shownSize(MainView view) {
        return ((TextView) view.findViewById(R.id.tool_size_display)).getText().toString();
    }

    /** A finger put down on the view at (x, y), moved to each further x, and lifted. */
    static void drag(View target, float y, float... xs) {
        // Every event shares one down time, so together they form a single gesture.
        long down = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 1, xs[0], y));
        for (int i = 1; i < xs.length; i++) {
            target.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_FINGER, 1, xs[i], y));
        }
        target.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_FINGER, 1, xs[xs.length - 1], y));
        AppStart.idleUntil(() -> true, 0);
    }

    @Test
    public void aPresetChosenInTheToolPodAndThePodSliderSetTheToolAndItsSize() {
        MainView view = AppStart.paintingScreen(null).mainView;
        ToolPod pod = view.toolPod;

        pod.findViewById(R.id.ic_selectedTool).performClick();
        assertEquals(View.VISIBLE, pod.findViewById(R.id.tool_pod).getVisibility());
        ListView list = pod.findViewById(R.id.basic_tools_popup_layout_list);
        // The preset rows fill in later, so this waits up to 5000 ms for the first one.
        AppStart.idleUntil(() -> list.getChildCount() > 0, 5000);
        View thickGloss = null;
        // Finds the row by its shown name.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals("Thick Gloss")) {
                thickGloss = list.getChildAt(i);
            }
        }
        list.performItemClick(thickGloss, list.getPositionForView(thickGloss), 0);
        AppStart.idleUntil(() -> true, 0);

        // The engine's preset path must name the chosen Oil Brush preset.
        assertTrue(view.mActivityCallback.getBackboneDataString(1L).contains("Oil Brush/Thick Gloss.prs"));
        // Thick Gloss comes with size 0.5, which is shown as "50" and sets the slider's progress
        // to 50.
        assertEquals(0.5f, engineSize(view), 0.001f);
        assertEquals("50", shownSize(view));
        CustomSeekBar slider = (CustomSeekBar) ((LinearLayout) pod.findViewById(R.id.tool_size_slider_layout)).getChildAt(0);
        assertEquals(50, slider.getProgress());

        // Dragging the pod's slider to its right end.
        SeekBar bar = slider.seekBar;
        // Moves from the middle through three quarters to the right edge; the right end gives size
        // 1, shown as "100".
        drag(bar, bar.getHeight() / 2f, bar.getWidth() / 2f, bar.getWidth() * 0.75f, bar.getWidth());
        assertEquals(1f, engineSize(view), 0.001f);
        assertEquals("100", shownSize(view));
    }

    @Test
    public void aTapOnTheSizeOpensThePopupWhichSetsTheTypedSizeWithin1To100() {
        MainView view = AppStart.paintingScreen(null).mainView;
        View size = view.findViewById(R.id.tool_size_display_layout);

        // A down and an up at the same x count as a tap, which opens the size popup.
        drag(size, 10, 20);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = popup.findViewById(R.id.tool_size_edit_text);
        // The popup starts with the current size times 100, cut to a whole number.
        assertEquals("" + (int) (engineSize(view) * 100), input.getText().toString());
        input.setText("35");
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true, 0);
        // Typed 35 becomes 0.35.
        assertEquals(0.35f, engineSize(view), 0.001f);
        assertEquals("35", shownSize(view));

        drag(size, 10, 20);
        popup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) popup.findViewById(R.id.tool_size_edit_text)).setText("250");
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true, 0);
        // Typed 250 is held to the upper limit of 100, so the size is 1.
        assertEquals(1f, engineSize(view), 0.001f);
        assertEquals("100", shownSize(view));
    }

    @Test
    public void aThreeFingerVerticalSwipeAndADragAlongTheSizeChangeIt() {
        MainView view = AppStart.paintingScreen(null).mainView;
        // The engine keeps the tool's size from an earlier start.
        view.mActivityCallback.setToolProperty(3000000100L, 0.2f);

        // Up by a tenth of the screen's width adds 20 points; down takes them off again.
        fingers(view.findViewById(R.id.canvasImageContainer), new float[] {500, 500, 600, 500, 700, 500},
                new float[] {500, 436, 600, 436, 700, 436}, new float[] {500, 372, 600, 372, 700, 372});
        // Three fingers moved up from y 500 to 372 in two 64 px steps raise 0.2 to 0.4.
        assertEquals(0.4f, engineSize(view), 0.001f);
        assertEquals("40", shownSize(view));
        fingers(view.findViewById(R.id.canvasImageContainer), new float[] {500, 372, 600, 372, 700, 372},
                new float[] {500, 436, 600, 436, 700, 436}, new float[] {500, 500, 600, 500, 700, 500});
        // The same path in reverse brings the size back to 0.2.
        assertEquals(0.2f, engineSize(view), 0.001f);

        // Each 5 px along the size display adds a point, and the drag opens no popup.
        drag(view.findViewById(R.id.tool_size_display_layout), 10, 20, 45, 70);
        // From x 20 to 70 is 50 px, which at 5 px per point is 10 points: 0.2 becomes 0.3, shown
        // as "30".
        assertEquals(0.3f, engineSize(view), 0.001f);
        assertEquals("30", shownSize(view));
        // No dialog has been shown in this test, so the drag did not count as a tap.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
