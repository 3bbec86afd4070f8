/*
 * Checks that a saved painting opens again with the same pixels, whether it is picked in the
 * gallery or named by the "CURRENT_PAINTING_NAME" extra of the start intent. It also checks that a
 * start naming a painting over 1024 pixels or a path outside the paintings folder is refused with
 * a toast. Each test paints, saves, snapshots the bitmap, switches to a blank painting, then
 * reopens and compares pixels. The tests pass results between activities themselves, calling
 * onActivityResult with what the other activity set.
 */
package com.elbevia.artrage;

import static com.elbevia.artrage.NewPaintingTest.click;
import static com.elbevia.artrage.NewPaintingTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elbevia.artrage.oils.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Opening a saved painting: from the gallery, or named by the start intent. */
@RunWith(RobolectricTestRunner.class)
public class OpenPaintingTest {

    @Before
    public void freshPreferences() {
        // ArtRageUtil.preferences is static and outlives each test's application, so it is rebound
        // to the current application's default preferences before every test.
        ArtRageUtil.preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Menu, New painting on the basic menu, named as given. */
    static void basicNewPainting(MainActivity main, String name) {
        click(main.findViewById(R.id.basic_menu_button));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.ic_new_painting));
        // A project with unsaved changes first raises a save prompt, and its item 1 discards them;
        // on a clean project the name dialog is already the latest dialog.
        if (main.mainView.isProjectDirty()) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Do Not Save
        }
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.paintingNameCheck)).setText(name);
        // The positive button of the name dialog creates the painting under the text just typed.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static Intent startWith(String extra, String value) {
        // The launch intent for a painting screen that carries one string extra, used here to name
        // the painting to open at start.
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(extra, value);
    }

    @Test
    public void openingFromTheGalleryLoadsTheSavedPixels() {
        MainActivity main = AppStart.paintingScreen(null);
        NewPaintingTest.stroke(main);
        SavePaintingTest.menu(main, R.id.ic_save_painting);
        SavePaintingTest.waitForSave(main);
        // A snapshot, because later steps change what mBitmap holds; sameAs then compares its own
        // pixels against the reopened canvas.
        Bitmap saved = main.mainView.mBitmap.copy(Bitmap.Config.ARGB_8888, false);
        basicNewPainting(main, "Blank");
        // The blank painting must differ, or a later match would not prove that anything was
        // loaded.
        assertFalse(main.mainView.mBitmap.sameAs(saved));

        SavePaintingTest.menu(main, R.id.ic_gallery);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // open without saving
        SavePaintingTest.waitForSave(main);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, NewPaintingTest.started(main, 14)).setup().get();
        // The gallery fills its entries in the background, so this polls for up to 5 seconds.
        AppStart.idleUntil(() -> !ArtRageUtil.entries.isEmpty(), 5000);
        // If "Untitled.ptg" is not listed, position stays -1; if it is listed more than once, the
        // last match wins.
        int position = -1;
        for (int i = 0; i < ArtRageUtil.entries.size(); i++) {
            if (ArtRageUtil.entries.get(i).getFile().getName().equals("Untitled.ptg")) {
                position = i;
            }
        }
        // The full screen view's Open returns the position; the gallery hands it on.
        gallery.onActivityResult(17, Activity.RESULT_OK, new Intent().putExtra("LOAD_PAINTING_POSITION", position));
        // Hands the gallery's result code and intent back to main under the same request code the
        // gallery was started with.
        main.onActivityResult(14, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        // The load is asynchronous: the test waits until the canvas is shown and its pixels match
        // the snapshot.
        AppStart.idleUntil(() -> main.mainView.canvasImage.getVisibility() == View.VISIBLE
                && main.mainView.mBitmap.sameAs(saved), 5000);

        assertEquals("Untitled.ptg", ArtRageUtil.currentName);
    }

    @Test
    public void startNamingASavedPaintingLoadsIt() {
        MainActivity main = AppStart.paintingScreen(null);
        basicNewPainting(main, "Sketch");
        NewPaintingTest.stroke(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);   // saves it inside the app
        // Polls for up to 5 seconds for the callback's flag to read false before the snapshot is
        // taken.
        AppStart.idleUntil(() -> !main.mainView.mActivityCallback.getBackboneDataFlag(5, false), 5000);
        Bitmap saved = main.mainView.mBitmap.copy(Bitmap.Config.ARGB_8888, false);
        basicNewPainting(main, "Blank");

        // A second painting screen opens the saved painting by name; the checks below need no
        // waiting, so the load has finished by the time the screen is returned.
        MainActivity again = AppStart.paintingScreen(startWith("CURRENT_PAINTING_NAME", "Sketch.ptg"));
        assertEquals("Sketch.ptg", ArtRageUtil.currentName);
        assertTrue(again.mainView.mBitmap.sameAs(saved));
    }

    @Test
    public void startRefusesANameOutsideThePaintingsFolderOrAPaintingOver1024() throws Exception {
        NewPaintingTest newPainting = new NewPaintingTest();
        NewPaintingActivity np = newPainting.openNewPainting();
        click(np.findViewById(R.id.done_button));
        MainActivity main = newPainting.main;
        // a painting over 1024, as the new painting screen made them at a 1x screen's size before
        main.onActivityResult(5, Activity.RESULT_OK, shadowOf(np).getResultIntent().putExtra("width", 1280));
        AppStart.idleUntil(() -> main.findViewById(R.id.canvasImageContainer).getVisibility() == View.VISIBLE, 5000);
        NewPaintingTest.stroke(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);   // saved inside the app
        AppStart.idleUntil(() -> !main.mainView.mActivityCallback.getBackboneDataFlag(5, false), 5000);
        assertTrue(main.mainView.mActivityCallback.getCurrentCanvasSize()[0] > 1024);
        File outside = new File(main.getFilesDir(), "Outside.ptg");
        // Copies the saved painting into the files folder, so the "../Outside.ptg" name below
        // refers to a file that exists.
        Files.copy(new File(main.getPaintingsDir(), "Untitled.ptg").toPath(), outside.toPath());
        String refused = main.getString(R.string.could_not_load);

        AppStart.paintingScreen(startWith("CURRENT_PAINTING_NAME", "Untitled.ptg"));
        // An oversized canvas gets the general refusal plus a line naming the 1024-pixel limit.
        assertEquals(refused + "\n\nThe canvas exceeds the maximum size of 1024 pixels.", ShadowToast.getTextOfLatestToast());
        AppStart.paintingScreen(startWith("CURRENT_PAINTING_NAME", "../Outside.ptg"));
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        // A refused name must not be stored as the current painting in the preferences.
        assertFalse("../Outside.ptg".equals(ArtRageUtil.preferences.getString("CURRENT_PAINTING_NAME", "")));
    }
}
