/*
 * Robolectric tests of the full-screen view of a saved painting, each reaching it the way a user
 * would. openAlpha saves Alpha and Beta on a painting screen, opens the gallery, taps Alpha's cell
 * and builds the view from the intent the gallery started for request 17. It keeps the painting
 * screen, the gallery and that intent in fields so that a test can pass results back down the
 * chain by hand: view to gallery as request 17, then gallery to painting screen as request 14. The
 * static helpers find the pager, the shown picture and the action bar's texts, and build
 * multi-finger touch events. The tests replay taps, swipes and pinches, then check the page, the
 * zoom, the bars and the files on disk.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** The full-screen view of a saved painting, opened by tapping it in the gallery. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenViewTest {

    /**
     * The painting screen from GalleryTest.twoPaintings; the tap test hands the gallery's result
     * back to it to load the painting.
     */
    MainActivity main;
    /**
     * The gallery that started the view; the tap test delivers the view's result to it as request
     * 17.
     */
    GalleryActivity gallery;
    /**
     * The gallery's start of the view for request 17, whose intent builds the activity in
     * openAlpha.
     */
    IntentForResult started;

    /** Alpha and Beta saved, the gallery open and Alpha (the older, second one) tapped. */
    FullScreenViewActivity openAlpha() {
        main = GalleryTest.twoPaintings();
        gallery = GalleryTest.openGallery(main);
        // A full-screen view opened in the last two seconds (by an earlier test) still blocks another.
        AppStart.idleUntil(() -> !GalleryActivity.openingPaintingPreview, 3000);
        // The grid lists the newest painting first, so position 1 is Alpha and position 0 is Beta.
        GalleryTest.grid(gallery).performItemClick(GalleryTest.grid(gallery).getChildAt(1), 1, 1);
        // Waits up to 10 s for the gallery's start with request code 17, skipping starts with
        // other codes.
        started = GalleryTest.startedFor(gallery, 17);
        // setup() runs the activity through create, start and resume, so its pager and action bar
        // exist when this returns.
        FullScreenViewActivity view = Robolectric.buildActivity(FullScreenViewActivity.class, started.intent).setup().get();
        // Waits up to 5 s for the picture's zoomEnabled flag, because the pinch and three-finger
        // tests depend on the picture's zoom handling.
        AppStart.idleUntil(() -> image(view).zoomEnabled, 5000);
        return view;
    }

    static ViewPager pager(FullScreenViewActivity view) {
        return view.findViewById(R.id.pager);
    }

    /** The picture on the page shown. */
    static TouchImageView image(FullScreenViewActivity view) {
        // Each page is found by its position as a tag, so the page of getCurrentItem() is the one
        // on screen, and its imgDisplay view is the picture.
        return pager(view).findViewWithTag(pager(view).getCurrentItem()).findViewById(R.id.imgDisplay);
    }

    static String title(FullScreenViewActivity view, int id) {
        // The title texts are in the action bar's custom view, and id chooses between them, such
        // as preview_title for the name or preview_info for the line that ends with the size.
        return ((TextView) view.getActionBar().getCustomView().findViewById(id)).getText().toString();
    }

    /** One touch event of a gesture begun at down, with a finger at each of the points. */
    static MotionEvent fingers(long down, long time, int action, float... xy) {
        // xy holds one x, y pair for each finger, so 600, 400, 700, 400 puts two fingers 100 px
        // apart on one row.
        return PaintingScreenStrokeTest.eventAt(down, time, action, MotionEvent.TOOL_TYPE_FINGER, 1, xy);
    }

    static int pointer(int action, int index) {
        // Puts the finger index into the action's pointer-index bits: ACTION_POINTER_DOWN (5) with
        // index 1 becomes 5 | 1 << 8 = 0x105.
        return action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }

    static List<String> entryNames() {
        // The base names of ArtRageUtil.entries in list order, used to check where a duplicate is
        // placed.
        String[] names = new String[ArtRageUtil.entries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ArtRageUtil.entries.get(i).getBaseName();
        }
        return Arrays.asList(names);
    }

    @Test
    public void tappingThePictureOpensThePaintingOnTheCanvas() throws Exception {
        FullScreenViewActivity view = openAlpha();
        assertEquals("Alpha", title(view, R.id.preview_title));
        assertEquals(View.VISIBLE, view.findViewById(R.id.tap_to_open_text).getVisibility());
        AppStart.screenshot(view.getWindow().getDecorView(), "full_screen_view");
        View picture = image(view);
        long t = SystemClock.uptimeMillis();
        // A down, a one-pixel move and an up within 60 ms, at one spot, which the test expects to
        // count as a tap rather than a drag or a swipe.
        picture.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 600, 300));
        picture.dispatchTouchEvent(fingers(t, t + 30, MotionEvent.ACTION_MOVE, 601, 300));
        picture.dispatchTouchEvent(fingers(t, t + 60, MotionEvent.ACTION_UP, 601, 300));

        // The tap finishes the view, and its result has to be handed on by hand.
        assertTrue(view.isFinishing());
        // The view's result code and intent are delivered to the gallery as the answer to request
        // 17.
        gallery.onActivityResult(17, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        // The gallery's own result carries the request code 17 in its REQUEST_CODE extra, so the
        // painting screen can tell what finished the gallery.
        assertEquals(17, shadowOf(gallery).getResultIntent().getIntExtra("REQUEST_CODE", -1));
        GalleryTest.handBack(main, gallery);
        // Opening the painting can take a while, so the test waits up to 10 s for the current name
        // to become Alpha.ptg.
        AppStart.idleUntil(() -> "Alpha.ptg".equals(ArtRageUtil.currentName), 10000);
        AppStart.idleUntil(() -> main.mainView.findViewById(R.id.canvasImageContainer).isShown(), 5000);
        // Alpha has only the stroke above the middle: Beta's second one is gone from the canvas.
        android.graphics.Bitmap canvas = main.mainView.mBitmap;
        // Alpha was saved after the stroke at dy -100 only, so paint is expected in the upper half
        // of the middle column and none in the lower half.
        assertTrue(GalleryTest.darkInColumn(canvas, 0, canvas.getHeight() / 2));
        assertFalse(GalleryTest.darkInColumn(canvas, canvas.getHeight() / 2, canvas.getHeight()));
    }

    @Test
    public void swipingShowsTheOtherPaintingAndItsTitle() {
        FullScreenViewActivity view = openAlpha();
        ViewPager pager = pager(view);
        long t = SystemClock.uptimeMillis();
        // The finger goes right from x 200 to 1000 in ten steps of 80 px, which leads back from
        // page 1 (Alpha) to page 0 (Beta).
        pager.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 200, 400));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(fingers(t, t + i * 10, MotionEvent.ACTION_MOVE, 200 + i * 80, 400));
        }
        pager.dispatchTouchEvent(fingers(t, t + 110, MotionEvent.ACTION_UP, 1000, 400));
        AppStart.idleUntil(() -> true, 1000);

        // The title follows the page, so after moving to page 0 it reads Beta.
        assertEquals(0, pager.getCurrentItem());
        assertEquals("Beta", title(view, R.id.preview_title));
    }

    @Test
    public void pinchingZoomsThePicture() {
        FullScreenViewActivity view = openAlpha();
        TouchImageView picture = image(view);
        long t = SystemClock.uptimeMillis();
        // Two fingers start 100 px apart at x 600 and 700, and each of the ten moves spreads both
        // of them out by 20 px.
        picture.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 600, 400));
        picture.dispatchTouchEvent(fingers(t, t + 10, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 600, 400, 700, 400));
        for (int i = 1; i <= 10; i++) {
            picture.dispatchTouchEvent(fingers(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 600 - i * 20, 400, 700 + i * 20, 400));
        }
        // At the end the fingers are at 400 and 900, 500 px apart, five times the start; the
        // second finger lifts first, then the last one.
        picture.dispatchTouchEvent(fingers(t, t + 300, pointer(MotionEvent.ACTION_POINTER_UP, 1), 400, 400, 900, 400));
        picture.dispatchTouchEvent(fingers(t, t + 310, MotionEvent.ACTION_UP, 400, 400));

        // A fivefold spread is expected to give a zoom above 2.
        assertTrue(picture.currentZoom > 2);
        // While zoomed in, a finger moves the picture instead of the pages.
        long t2 = t + 1000;
        // The same swipe that moved from page 1 to 0 in the swipe test; here the page has to stay
        // at 1 because the zoomed picture takes the drag.
        pager(view).dispatchTouchEvent(fingers(t2, t2, MotionEvent.ACTION_DOWN, 200, 400));
        for (int i = 1; i <= 10; i++) {
            pager(view).dispatchTouchEvent(fingers(t2, t2 + i * 10, MotionEvent.ACTION_MOVE, 200 + i * 80, 400));
        }
        pager(view).dispatchTouchEvent(fingers(t2, t2 + 110, MotionEvent.ACTION_UP, 1000, 400));
        AppStart.idleUntil(() -> true, 500);
        assertEquals(1, pager(view).getCurrentItem());
    }

    @Test
    public void aQuickPinchWithOneFingerHeldStillKeepsTheZoom() {
        FullScreenViewActivity view = openAlpha();
        TouchImageView picture = image(view);
        // The first finger stays where it came down; only the second one moves out.
        long t = SystemClock.uptimeMillis();
        // The fixed finger stays at x 600 while the second one goes from 700 to 1000 in steps of
        // 30, so the gap grows from 100 px to 400 px.
        picture.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 600, 400));
        picture.dispatchTouchEvent(fingers(t, t + 10, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 600, 400, 700, 400));
        for (int i = 1; i <= 10; i++) {
            picture.dispatchTouchEvent(fingers(t, t + 10 + i * 20, MotionEvent.ACTION_MOVE, 600, 400, 700 + i * 30, 400));
        }
        picture.dispatchTouchEvent(fingers(t, t + 300, pointer(MotionEvent.ACTION_POINTER_UP, 1), 600, 400, 1000, 400));
        picture.dispatchTouchEvent(fingers(t, t + 310, MotionEvent.ACTION_UP, 600, 400));
        AppStart.idleUntil(() -> true, 500);

        // The zoom is included in the failure message, so a lost zoom shows its value.
        assertTrue("zoom " + picture.currentZoom, picture.currentZoom > 1);
    }

    @Test
    public void aThreeFingerTapHidesAndShowsTheBars() {
        FullScreenViewActivity view = openAlpha();
        // The same three-finger tap is done twice: first the bars are expected hidden, then shown
        // again.
        for (boolean shown : new boolean[] {false, true}) {
            View picture = image(view);
            long t = SystemClock.uptimeMillis();
            // Fingers come down at x 500, 600 and 700 and lift in reverse order, all within 50 ms.
            picture.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 500, 400));
            picture.dispatchTouchEvent(fingers(t, t + 5, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), 500, 400, 600, 400));
            picture.dispatchTouchEvent(fingers(t, t + 10, pointer(MotionEvent.ACTION_POINTER_DOWN, 2), 500, 400, 600, 400, 700, 400));
            picture.dispatchTouchEvent(fingers(t, t + 40, pointer(MotionEvent.ACTION_POINTER_UP, 2), 500, 400, 600, 400, 700, 400));
            picture.dispatchTouchEvent(fingers(t, t + 45, pointer(MotionEvent.ACTION_POINTER_UP, 1), 500, 400, 600, 400));
            picture.dispatchTouchEvent(fingers(t, t + 50, MotionEvent.ACTION_UP, 500, 400));
            AppStart.idleUntil(() -> true, 500);

            assertEquals(shown, view.getActionBar().isShowing());
        }
    }

    @Test
    public void tappingTheTitleRenamesThePainting() {
        FullScreenViewActivity view = openAlpha();
        // Greedy ".*, " removes everything up to the last comma and space, so a line such as
        // "Alpha, 1200 x 900" would leave "1200 x 900".
        String size = title(view, R.id.preview_info).replaceAll(".*, ", "");
        // A click on the action bar's custom view opens the same name dialog that is used to save
        // as.
        view.getActionBar().getCustomView().performClick();
        AppStart.idleUntil(() -> true, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.paintingNameCheck)).setText("Gamma");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true, 0);

        assertFalse(GalleryTest.painting("Alpha").exists());
        assertTrue(GalleryTest.painting("Gamma").exists());
        assertEquals("Gamma", title(view, R.id.preview_title));
        // The renamed entry keeps the painting's size, read from its renamed preview.
        assertTrue(title(view, R.id.preview_info).endsWith(size));
    }

    @Test
    public void deleteRemovesThePaintingAndShowsTheNextOne() {
        FullScreenViewActivity view = openAlpha();
        // Delete asks first, and pressOk confirms with the dialog's positive button.
        view.findViewById(R.id.delete_painting).performClick();
        GalleryTest.pressOk();
        AppStart.idleUntil(() -> true, 0);

        assertFalse(GalleryTest.painting("Alpha").exists());
        // Only Beta is left, so the pager has one page and shows Beta.
        assertEquals(1, pager(view).getAdapter().getCount());
        assertEquals("Beta", title(view, R.id.preview_title));
    }

    @Test
    public void duplicateCopiesThePaintingAndShowsTheCopy() {
        FullScreenViewActivity view = openAlpha();
        // Duplicate suggests a name in a dialog, and pressOk accepts it as suggested (Alpha_Copy).
        view.findViewById(R.id.duplicate_painting).performClick();
        GalleryTest.pressOk();
        // The copy is made in the background, so the test waits up to 5 s for the third page.
        AppStart.idleUntil(() -> pager(view).getAdapter().getCount() == 3, 5000);

        assertTrue(GalleryTest.painting("Alpha_Copy").exists());
        // The copy is placed right after its source, so the list order is Beta, Alpha, Alpha_Copy.
        assertEquals(Arrays.asList("Beta", "Alpha", "Alpha_Copy"), entryNames());
        assertEquals("Alpha_Copy", title(view, R.id.preview_title));
    }

    @Test
    public void shareOffersTheExports() {
        FullScreenViewActivity view = openAlpha();
        view.findViewById(R.id.share_painting).performClick();
        AppStart.idleUntil(() -> true, 0);
        // Item 1 of the share dialog is the share option, which here leads to a chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppStart.idleUntil(() -> true, 0);

        Intent chooser = shadowOf(view).getNextStartedActivity();
        // Other starts may come before the chooser, so they are skipped until a chooser intent is
        // found.
        while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(view).getNextStartedActivity();
        }
        // The chooser carries the actual send intent in its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        // The shared file is a JPEG export named after the painting with the suffix _001.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Alpha_001.jpg"));
    }

    @Test
    public void rotateLeftAndRightTurnThePainting() {
        FullScreenViewActivity view = openAlpha();
        // before holds the painting's width and height as read from its file; a quarter turn swaps
        // the two values.
        long[] before = GalleryTest.dimensions(view, "Alpha");
        view.findViewById(R.id.rotate_left).performClick();
        // The turn runs in the background, so the test waits up to 5 s until the stored width
        // equals the old height.
        AppStart.idleUntil(() -> GalleryTest.dimensions(view, "Alpha")[0] == before[1], 5000);
        // The info line then ends with the turned size, that is, the old height, " x ", then the
        // old width.
        AppStart.idleUntil(() -> title(view, R.id.preview_info).endsWith(before[1] + " x " + before[0]), 5000);
        view.findViewById(R.id.rotate_right).performClick();
        // A right turn after the left one is expected to bring back the original width.
        AppStart.idleUntil(() -> GalleryTest.dimensions(view, "Alpha")[0] == before[0], 5000);

        assertArrayEquals(before, GalleryTest.dimensions(view, "Alpha"));
    }
}
