/*
 * Robolectric tests drive reference images through the painting screen's real views. Each
 * reference is imported by tapping the pop-up's new reference button and confirming the choice
 * dialog, and the gallery request is answered with a solid-colour PNG served by the shadow content
 * resolver. Gestures are synthetic finger events sent to the window's decor view. Results are read
 * from the engine through the activity's GetRefImageData and GetBackboneData calls, from
 * MainView.refsCollection, and from pixels of the references canvas drawn into a bitmap. The
 * before method drains queued activity starts, so each gallery request found later is the one the
 * test's own tap caused.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.elbevia.artrage.oils.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** Reference images on the painting screen: the references pop-up and the references canvas. */
@RunWith(RobolectricTestRunner.class)
public class ReferenceImagesTest {

    MainActivity main;
    MainView view;

    @Before
    public void start() {
        main = AppStart.paintingScreen(null);
        view = main.mainView;
        // The empty loop drains every activity start queued during start-up, so importThrough's
        // getNextStartedActivityForResult returns only the gallery request that its own tap
        // causes.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
        }
    }

    /** The content Uri a gallery hands back for this image, written as a PNG into the app's cache. */
    static Uri picked(MainActivity main, String name, Bitmap image) throws Exception {
        // The PNG goes in the activity's external cache directory under the given name; a new name
        // gives a new file, and FileOutputStream truncates an existing one.
        File file = new File(main.getExternalCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality value, so the decoded reference keeps the
            // exact solid colour that box and shownAt compare against.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The content Uri is only a key: the shadow resolver answers a read of it with the stream
        // of the cached file, so no real provider is needed.
        Uri uri = Uri.parse("content://com.example.gallery/images/" + name);
        shadowOf(main.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        return uri;
    }

    /**
     * Counts imports so that importThrough names the picked files image1, image2 and so on, each
     * one distinct.
     */
    static int picks;

    /**
     * Makes a w by h ARGB_8888 bitmap of one colour; solid(Color.BLUE, 200, 100) gives 20,000 blue
     * pixels.
     */
    static Bitmap solid(int colour, int w, int h) {
        Bitmap image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        image.eraseColor(colour);
        return image;
    }

    /** Picks an image in the gallery after a tap on a "new reference" or "new tracing image" button. */
    static void importThrough(MainActivity main, View button, int requestCode, Bitmap image) throws Exception {
        // the choice is not asked again within a second of the last time
        AppStart.idleUntil(() -> !main.mainView.alreadyShowingChoice, 2000);
        // The tap opens the choice dialog; the first idle lets it show before its positive button
        // is pressed, and the second lets the resulting gallery request be recorded.
        button.performClick();
        AppStart.idleUntil(() -> true, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true, 0);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The request code tells which feature asked for the image: addReference passes 1 for a
        // reference.
        assertEquals(requestCode, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The gallery request is answered directly with a successful result whose data is the
        // served Uri; ++picks increments before use, so the first import reads image1.
        main.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(picked(main, "image" + ++picks, image)));
        // The import is treated as done once the loading icon is no longer visible, allowing up to
        // ten seconds.
        AppStart.idleUntil(() -> main.mainView.findViewById(R.id.loading_icon).getVisibility() != View.VISIBLE, 10000);
    }

    void addReference(int colour, int w, int h) throws Exception {
        // The size is recorded before the import so the wait below detects exactly one new entry,
        // whatever was already there.
        int n = MainView.refsCollection.size();
        main.findViewById(R.id.ic_refs).performClick();
        AppStart.idleUntil(() -> true, 0);
        importThrough(main, view.refTracePopUp.findViewById(R.id.new_ref_button), 1, solid(colour, w, h));
        // The reference can join the static collection a little after the loading icon hides,
        // hence a second wait for one more entry.
        AppStart.idleUntil(() -> MainView.refsCollection.size() == n + 1, 5000);
    }

    void closePopUp() {
        // A tap on the pop-up container closes the pop-up; the wait makes sure the references
        // canvas is no longer covered before its pixels are read.
        main.findViewById(R.id.popup_container).performClick();
        AppStart.idleUntil(() -> main.findViewById(R.id.popup_container).getVisibility() != View.VISIBLE, 5000);
    }

    /**
     * Down time of the gesture in progress, set on ACTION_DOWN and passed with every later event
     * so they all belong to one gesture.
     */
    long down;

    /** One event of a finger gesture on the screen, with a finger at each point; the clock then moves on 30 ms. */
    void touch(int action, float... xy) {
        if (action == MotionEvent.ACTION_DOWN)
            down = SystemClock.uptimeMillis();
        // Events go to the decor view, so they reach whatever view the window hit-tests at those
        // points, as a real touch would.
        main.getWindow().getDecorView().dispatchTouchEvent(PaintingScreenStrokeTest.event(down, action, MotionEvent.TOOL_TYPE_FINGER, 1, xy));
        // Moving the main looper's clock 30 ms per event gives time-based gesture handling a real
        // spacing between events.
        ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
    }

    int shownAt(float x, float y) {
        // The references canvas is rendered into an off-screen bitmap of its own size and one
        // pixel is read; x and y are truncated, so 260.7 reads column 260.
        Bitmap shown = Bitmap.createBitmap(view.refsCanvas.getWidth(), view.refsCanvas.getHeight(), Bitmap.Config.ARGB_8888);
        view.refsCanvas.draw(new Canvas(shown));
        return shown.getPixel((int) x, (int) y);
    }

    /** Left, top, right and bottom of the pixels of this colour on the references canvas. */
    int[] box(int colour) {
        Bitmap shown = Bitmap.createBitmap(view.refsCanvas.getWidth(), view.refsCanvas.getHeight(), Bitmap.Config.ARGB_8888);
        view.refsCanvas.draw(new Canvas(shown));
        // Left and top start at the far edges and right and bottom at 0, so with no matching pixel
        // the result stays {width, height, 0, 0}, and the tests read right == 0 as not shown. Only
        // every second row and column is scanned, so edges are accurate to about 2 pixels.
        int[] box = { shown.getWidth(), shown.getHeight(), 0, 0 };
        for (int y = 0; y < shown.getHeight(); y += 2)
            for (int x = 0; x < shown.getWidth(); x += 2)
                if (shown.getPixel(x, y) == colour) {
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    box[2] = Math.max(box[2], x);
                    box[3] = Math.max(box[3], y);
                }
        return box;
    }

    float[] engineData(int ref) {
        return main.GetRefImageData(ref);
    }

    @Test
    public void aReferenceIsAddedMovedTurnedAndSampledFrom() throws Exception {
        addReference(Color.BLUE, 200, 100);
        // Engine int 3 follows the number of references: later tests see it fall after deletes and
        // stop at 20.
        assertEquals(1, main.GetBackboneDataInt(3));
        ListView list = view.refTracePopUp.findViewById(R.id.refs_base);
        // The row is built after the import, so the test waits for it before taking the
        // screenshot.
        AppStart.idleUntil(() -> list.getChildCount() == 1, 5000);
        AppStart.screenshot(main.getWindow().getDecorView(), "reference");
        closePopUp();
        // the reference sits near the top left; its pixels show on the references canvas
        int[] box = box(Color.BLUE);
        int left = box[0], top = box[1], right = box[2], bottom = box[3];
        // right > left proves blue pixels were found; with none, right stays 0 while left stays at
        // the canvas width.
        assertTrue(right > left);

        // two fingers about its middle move it 200 to the right and turn it
        float ax = (left + right) / 2f - 30, bx = ax + 60, y = (top + bottom) / 2f;
        touch(MotionEvent.ACTION_DOWN, ax, y);
        // Shift binds before the bitwise or, so this is ACTION_POINTER_DOWN with pointer index 1
        // in the action's index bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, ax, y, bx, y);
        for (int i = 1; i <= 10; i++)
            touch(MotionEvent.ACTION_MOVE, ax + i * 20, y, bx + i * 20, y + i * 4);
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, ax + 200, y, bx + 200, y + 40);
        touch(MotionEvent.ACTION_UP, ax + 200, y);
        AppStart.idleUntil(() -> true, 0);
        float[] moved = engineData(0);
        assertNotEquals(0f, moved[2]);
        // the engine keeps the reference's centre, as a fraction of the screen, where it now shows
        assertEquals(Color.BLUE, shownAt(moved[0] * view.getDisplaySize().x, moved[1] * view.getDisplaySize().y));
        // After the 200 pixel slide the new spot shows blue and the starting spot does not, so the
        // reference moved rather than grew.
        assertEquals(Color.BLUE, shownAt(ax + 200, y));
        assertNotEquals(Color.BLUE, shownAt(ax, y));

        // a finger held on it picks its colour
        touch(MotionEvent.ACTION_DOWN, ax + 200, y);
        for (int i = 1; i <= 4; i++) {
            Thread.sleep(120);                  // the press is timed by the wall clock
            touch(MotionEvent.ACTION_MOVE, ax + 200 + i, y);
        }
        touch(MotionEvent.ACTION_UP, ax + 204, y);
        AppStart.idleUntil(() -> true, 0);
        // Backbone colour array 1 holds three channel values that, cast to int, must rebuild pure
        // blue after the pick.
        assertEquals(Color.BLUE, Color.rgb((int) main.GetBackboneDataColourArray(1)[0], (int) main.GetBackboneDataColourArray(1)[1], (int) main.GetBackboneDataColourArray(1)[2]));
    }

    @Test
    public void referenceOptionsHideShowFitDeleteAndTraceReferences() throws Exception {
        // A 400 by 200 image gives a box large enough to measure a turn.
        addReference(Color.BLUE, 400, 200);
        ListView list = view.refTracePopUp.findViewById(R.id.refs_base);

        // two fingers turn it; fit to screen sets it straight at its first size again
        closePopUp();
        // Box of the reference as first placed; fit to screen must later restore this size.
        int[] fitted = box(Color.BLUE);
        float x = (fitted[0] + fitted[2]) / 2f - 30, y = (fitted[1] + fitted[3]) / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x + 60, y);
        for (int i = 1; i <= 10; i++)
            touch(MotionEvent.ACTION_MOVE, x, y, x + 60, y + i * 4);
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x + 60, y + 40);
        touch(MotionEvent.ACTION_UP, x, y);
        int[] turned = box(Color.BLUE);
        // Turning a 400 by 200 image makes its bounding box taller; more than 40 pixels of growth
        // shows that the turn took effect.
        assertTrue(turned[3] - turned[1] > fitted[3] - fitted[1] + 40);
        main.findViewById(R.id.ic_refs).performClick();
        AppStart.idleUntil(() -> list.getChildCount() == 1, 5000);
        list.getChildAt(0).findViewById(R.id.ref_menu).performClick();
        AppStart.idleUntil(() -> true, 0);
        // Item 0 of the row's options dialog is fit to screen; the new box must match the first
        // within 4 pixels, twice the scan step of box.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppStart.idleUntil(() -> true, 0);
        int[] again = box(Color.BLUE);
        assertEquals(fitted[2] - fitted[0], again[2] - again[0], 4);
        assertEquals(fitted[3] - fitted[1], again[3] - again[1], 4);

        addReference(Color.GREEN, 100, 150);
        AppStart.idleUntil(() -> list.getChildCount() == 2, 5000);
        // Row 0 is the blue reference; its eye button hides only that one, as the checks of
        // indexes 0 and 1 show.
        list.getChildAt(0).findViewById(R.id.ref_visible).performClick();
        AppStart.idleUntil(() -> true, 0);
        assertFalse(view.refsCanvas.isRefVisible(0));
        assertTrue(view.refsCanvas.isRefVisible(1));
        view.refTracePopUp.findViewById(R.id.refs_settings_button).performClick();
        AppStart.idleUntil(() -> true, 0);
        // After show all, the row's eye button must display the visible-on icon once the looper
        // has run.
        LayersTest.tapRow(LayersTest.dialogList(), 2);          // show all
        assertTrue(view.refsCanvas.isRefVisible(0));
        AppStart.idleUntil(() -> true, 0);
        assertEquals(R.drawable.ic_visible_on, shadowOf(((android.widget.ImageButton) list.getChildAt(0).findViewById(R.id.ref_visible)).getDrawable()).getCreatedFromResId());

        // the green one becomes the tracing image
        list.getChildAt(1).findViewById(R.id.ref_menu).performClick();
        AppStart.idleUntil(() -> true, 0);
        // Item 3 makes the green reference the tracing image; backbone int array 1 then reports
        // its 100 by 150 size.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AppStart.idleUntil(() -> true, 0);
        assertEquals(100, main.GetBackboneDataIntArray(1L, 0)[0]);
        assertEquals(150, main.GetBackboneDataIntArray(1L, 0)[1]);

        list.getChildAt(0).findViewById(R.id.ref_menu).performClick();
        AppStart.idleUntil(() -> true, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);   // delete the blue one
        AppStart.idleUntil(() -> true, 0);
        assertEquals(1, main.GetBackboneDataInt(3));
        assertEquals(1, view.refsCanvas.getRefCount());
        // With blue at index 0 removed, green's id drops from 1 to 0, so ids stay dense from 0.
        assertEquals(0, MainView.refsCollection.get(0).getId());             // renumbered
        view.refTracePopUp.findViewById(R.id.refs_settings_button).performClick();
        AppStart.idleUntil(() -> true, 0);
        // After delete all, the engine count, the canvas count and the collection must all reach 0
        // together.
        LayersTest.tapRow(LayersTest.dialogList(), 3);          // delete all
        assertEquals(0, main.GetBackboneDataInt(3));
        assertEquals(0, view.refsCanvas.getRefCount());
        assertEquals(0, MainView.refsCollection.size());
    }

    @Test
    public void afterARaiseAndADeleteEachRowActsOnTheReferenceItShows() throws Exception {
        addReference(Color.BLUE, 100, 400);                      // tall: it reaches below the wide ones
        addReference(Color.GREEN, 400, 100);
        addReference(Color.RED, 400, 100);
        closePopUp();
        int[] blue = box(Color.BLUE);
        // The touch point is 20 pixels above the blue reference's lowest pixel, below the two wide
        // ones, so only blue lies under it.
        float x = (blue[0] + blue[2]) / 2f, y = blue[3] - 20;
        // a two-finger touch on the first raises it over the others
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A second finger goes down 40 pixels higher and both lift without moving: a two-finger
        // tap.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x, y - 40);
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x, y - 40);
        touch(MotionEvent.ACTION_UP, x, y);
        AppStart.idleUntil(() -> true, 0);
        // The point at blue[2] - 5 and y 100 lies where a wide reference overlapped it; blue there
        // means it is now drawn on top.
        assertEquals(Color.BLUE, shownAt(blue[2] - 5, 100));

        main.findViewById(R.id.ic_refs).performClick();
        ListView list = view.refTracePopUp.findViewById(R.id.refs_base);
        AppStart.idleUntil(() -> list.getChildCount() == 3, 5000);
        // Row 1 is the green reference, the second one added.
        list.getChildAt(1).findViewById(R.id.ref_menu).performClick();
        AppStart.idleUntil(() -> true, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);   // delete the green one
        AppStart.idleUntil(() -> list.getChildCount() == 2, 5000);
        assertEquals(2, main.GetBackboneDataInt(3));
        // With green gone the rows are blue then red; hiding row 0 must hide blue, so box finds
        // none and its right stays 0, while red still shows.
        list.getChildAt(0).findViewById(R.id.ref_visible).performClick();    // the blue one's eye
        AppStart.idleUntil(() -> true, 0);
        assertEquals(0, box(Color.BLUE)[2]);
        assertTrue(box(Color.RED)[2] > 0);
    }

    @Test
    public void theNewReferenceButtonIsOffAtTwentyReferences() throws Exception {
        for (int i = 0; i < 20; i++) {
            // Each reference is 20 by 20 in a different red, from 0 up to 190; addReference waits
            // for each one to arrive before adding the next.
            addReference(Color.rgb(10 * i, 0, 0), 20, 20);
        }
        assertEquals(20, main.GetBackboneDataInt(3));
        assertFalse(view.refTracePopUp.findViewById(R.id.new_ref_button).isEnabled());
        // the options' own "new reference" row still asks, and the engine keeps no more
        view.refTracePopUp.findViewById(R.id.refs_settings_button).performClick();
        AppStart.idleUntil(() -> true, 0);
        // The choice dialog is not offered again within a second of the last one, so the test
        // waits for the flag to clear.
        AppStart.idleUntil(() -> !view.alreadyShowingChoice, 2000);
        // Row 0 of the options list is new reference; it still shows the choice dialog while the
        // button is disabled.
        LayersTest.tapRow(LayersTest.dialogList(), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true, 0);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The pick is answered with the request code actually used; the engine and the collection
        // must both stay at 20.
        main.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(picked(main, "more", solid(Color.RED, 20, 20))));
        AppStart.idleUntil(() -> main.mainView.findViewById(R.id.loading_icon).getVisibility() != View.VISIBLE, 10000);
        assertEquals(20, main.GetBackboneDataInt(3));
        assertEquals(20, MainView.refsCollection.size());
    }
}
