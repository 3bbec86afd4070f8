/*
 * Robolectric tests of saving from the painting screen's system menu. Each test starts a painting
 * screen, paints a stroke with NewPaintingTest.stroke so there is work to save, chooses save or
 * save as through menu, and waits for the save task with waitForSave. Results are checked on disk
 * under ArtRageUtil.saveDir, ArtRageUtil.paintingsDir and the previews folder, in
 * ArtRageUtil.currentName, and in the view's dirty flag. The before method points the shared
 * static preferences at this test's application before any screen starts.
 */
package com.elbevia.artrage;

import static com.elbevia.artrage.NewPaintingTest.click;
import static com.elbevia.artrage.NewPaintingTest.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.elbevia.artrage.oils.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Save and save as from the painting screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SavePaintingTest {

    @Before
    public void freshPreferences() {
        // ArtRageUtil.preferences is a static field, so it is bound here to the default
        // preferences of the application Robolectric made for this test.
        ArtRageUtil.preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void menu(MainActivity main, int item) {
        // Taps the system menu button, then the item with the given id inside that menu.
        click(main.findViewById(R.id.ic_system));
        click(main.findViewById(item));
    }

    static void waitForSave(MainActivity main) {
        // Polls for up to ten seconds until no task is running, which currentTask shows as -1.
        AppStart.idleUntil(() -> main.mainView.currentTask == -1, 10000);
    }

    @Test
    public void saveWritesThePaintingAndItsPreviewToTheGallery() throws Exception {
        MainActivity main = AppStart.paintingScreen(null);
        NewPaintingTest.stroke(main);
        menu(main, R.id.ic_save_painting);
        waitForSave(main);

        // The first save of a new painting takes the default name Untitled with the .ptg
        // extension.
        assertEquals("Untitled.ptg", ArtRageUtil.currentName);
        assertEquals("Saving painting: Untitled", shadowOf(main.mainView.progressDialog).getTitle().toString());
        File painting = new File(ArtRageUtil.saveDir, "Untitled.ptg");
        // The painting's size, read back from the saved file, must match the canvas size, which
        // shows that a real painting was written.
        assertArrayEquals(main.mainView.mActivityCallback.getCurrentCanvasSize(), main.GetPaintingDimensions(painting.getPath()));
        Bitmap preview = BitmapFactory.decodeFile(MainActivity.getPreviewsDir(false) + "Untitled.png");
        // The preview PNG in the previews folder must equal the current painting bitmap pixel for
        // pixel.
        assertTrue(preview.sameAs(main.mainView.mBitmap));
        assertFalse(main.mainView.isProjectDirty());
    }

    @Test
    public void saveAsOffersTheNextNameAndSavesUnderTheTypedOne() {
        MainActivity main = AppStart.paintingScreen(null);
        NewPaintingTest.stroke(main);
        menu(main, R.id.ic_save_painting_as);
        EditText name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.paintingNameCheck);
        // Save as proposes the next name after Untitled, with a three-digit suffix.
        assertEquals("Untitled_001", name.getText().toString());
        name.setText("Harbour");
        press(DialogInterface.BUTTON_POSITIVE);
        waitForSave(main);

        assertEquals("Harbour.ptg", ArtRageUtil.currentName);
        // Only the typed name is written; no Untitled.ptg appears in the gallery folder.
        assertEquals(Arrays.asList("Harbour.ptg"), Arrays.asList(new File(ArtRageUtil.saveDir).list()));
        assertTrue(new File(MainActivity.getPreviewsDir(false), "Harbour.png").exists());
        assertFalse(main.mainView.isProjectDirty());
    }

    @Test
    public void saveAsOntoASavedNameAsksThenOverwrites() throws Exception {
        MainActivity main = AppStart.paintingScreen(null);
        NewPaintingTest.stroke(main);
        menu(main, R.id.ic_save_painting);
        waitForSave(main);
        File painting = new File(ArtRageUtil.saveDir, "Untitled.ptg");
        byte[] first = Files.readAllBytes(painting.toPath());
        NewPaintingTest.stroke(main);

        menu(main, R.id.ic_save_painting_as);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.paintingNameCheck)).setText("Untitled");
        press(DialogInterface.BUTTON_POSITIVE);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // A taken name brings up a second dialog about the duplicate before anything is written.
        assertEquals(main.getString(R.string.duplicate_item_message), shadowOf(ask).getMessage());
        press(DialogInterface.BUTTON_NEGATIVE);   // Overwrite
        waitForSave(main);

        assertEquals(Arrays.asList("Untitled.ptg"), Arrays.asList(new File(ArtRageUtil.saveDir).list()));
        // The file keeps its name, but its bytes differ from the first save because of the second
        // stroke.
        assertFalse(Arrays.equals(first, Files.readAllBytes(painting.toPath())));
        assertFalse(main.mainView.isProjectDirty());
    }

    @Test
    public void saveAsOntoASavedNameWithASpaceAfterItAsksFirst() {
        MainActivity main = AppStart.paintingScreen(null);
        NewPaintingTest.stroke(main);
        menu(main, R.id.ic_save_painting);
        waitForSave(main);

        menu(main, R.id.ic_save_painting_as);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.paintingNameCheck)).setText("Untitled ");
        press(DialogInterface.BUTTON_POSITIVE);
        waitForSave(main);

        // "Untitled " is saved as Untitled, which is taken: the user is asked before it is written over.
        assertEquals(main.getString(R.string.duplicate_item_message),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void aSaveUnderTheCurrentNameThatCannotBeCopiedKeepsTheWorkingFile() {
        MainActivity main = AppStart.paintingScreen(null);
        NewPaintingTest.stroke(main);
        menu(main, R.id.ic_save_painting);
        waitForSave(main);
        NewPaintingTest.stroke(main);
        // The gallery's Untitled.ptg has been replaced by a folder of that name (as a file manager
        // can leave it), so the saved painting cannot be copied there.
        File saved = new File(ArtRageUtil.saveDir, "Untitled.ptg");
        // The saved file is deleted and a directory is made at its path; both steps must succeed
        // for the setup to hold.
        assertTrue(saved.delete() && saved.mkdir());
        menu(main, R.id.ic_save_painting);
        waitForSave(main);

        // The failed copy is reported with the could-not-save toast.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.could_not_save)));
        // With no copy in the gallery, the app's own working file is all there is of the painting.
        assertTrue("the working file is kept", new File(ArtRageUtil.paintingsDir, "Untitled.ptg").exists());
    }
}
