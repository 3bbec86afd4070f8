/*
 * Drives the new painting screen as the painting screen starts it, with request code 5, and passes
 * its result back through onActivityResult. Tests set name, size, orientation, colour, grain,
 * opacity, canvas presets and script recording through that screen's dialogs and views. They then
 * check the engine's canvas size and canvas values, the painting bitmap, the preferences and the
 * gallery folder. Size presets live in the CANVAS_SIZE_PRESETS string-set preference, one Preset
 * string per entry. The click, press and enter helpers each idle the main looper after acting, so
 * dialogs and posted work are in place for the next step.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/** A new painting from the system menu through the new painting screen. */
@RunWith(RobolectricTestRunner.class)
public class NewPaintingTest {

    MainActivity main;

    /**
     * Reassigned before each test, so the helpers and the app read this test's application's
     * preferences.
     */
    @Before
    public void freshPreferences() {
        // The app keeps its preferences in a static field, which outlives the previous test's application.
        ArtRageUtil.preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Idles the main looper after the click, so dialogs and posted work appear before the next
     * step.
     */
    static void click(View view) {
        view.performClick();
        AppStart.idleUntil(() -> true, 0);
    }

    /**
     * Presses the given button of the most recent alert dialog.
     */
    static void press(int button) {
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
    }

    /**
     * Sends only a down event, with zero times, at view-local coordinates.
     */
    static void touch(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** The screen the painting screen started for this request code (the intro pages may come first). */
    static Intent started(Activity activity, int requestCode) {
        // Skips earlier requests such as the intro and returns the first intent with a matching
        // code. It fails when the queue runs out first.
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && started.requestCode != requestCode);
        assertNotNull("nothing started for request " + requestCode, started);
        return started.intent;
    }

    /** Menu, New painting: the new painting screen started as the painting screen starts it. */
    NewPaintingActivity openNewPainting() {
        main = AppStart.paintingScreen(null);
        click(main.findViewById(R.id.ic_system));
        click(main.findViewById(R.id.ic_new_painting));
        // Request code 5 is the one done and the cancel test hand back to the painting screen.
        return Robolectric.buildActivity(NewPaintingActivity.class, started(main, 5)).setup().get();
    }

    /** Done on the new painting screen, its result handed back to the painting screen. */
    void done(NewPaintingActivity np) {
        click(np.findViewById(R.id.done_button));
        ShadowActivity result = shadowOf(np);
        // Hands the result back as the system would, since Robolectric does not deliver it itself.
        main.onActivityResult(5, result.getResultCode(), result.getResultIntent());
        // The new painting task hides the canvas until it is done.
        AppStart.idleUntil(() -> main.findViewById(R.id.canvasImageContainer).getVisibility() == View.VISIBLE, 5000);
    }

    static String sizeText(NewPaintingActivity np) {
        return ((TextView) np.findViewById(R.id.paintingDimensionsText)).getText().toString();
    }

    @Test
    public void doneCreatesTheCanvasWithTheChosenNameSizeColourAndGrain() throws Exception {
        NewPaintingActivity np = openNewPainting();
        click(np.nameEditText);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.paintingNameCheck)).setText("Harbour");
        press(DialogInterface.BUTTON_POSITIVE);
        click(np.findViewById(R.id.paintingDimensions));
        AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) size.findViewById(R.id.width)).setText("700");
        ((EditText) size.findViewById(R.id.height)).setText("500");
        press(DialogInterface.BUTTON_POSITIVE);
        click(np.findViewById(R.id.change_orientation));
        click(np.findViewById(R.id.colour_button));
        View hue = np.colourPopUp.findViewById(R.id.hue_chooser);
        View shade = np.colourPopUp.findViewById(R.id.saturation_chooser1);
        touch(hue, hue.getWidth() * 2 / 3f, 5);   // blue
        touch(shade, shade.getWidth(), 0);        // full and bright
        press(DialogInterface.BUTTON_POSITIVE);
        click(np.findViewById(R.id.grains_button));
        GridView grains = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.presets_grid);
        // Picks the grain at position 2, with a null view.
        grains.performItemClick(null, 2, 2);
        View opacity = ((CustomSeekBar) np.findViewById(R.id.opacity_bar_np)).seekBar;
        // A down then up at 30 % of the bar's width sets opacity near 30. The end check accepts
        // anything strictly between 20 and 40.
        touch(opacity, opacity.getWidth() * 0.3f, opacity.getHeight() / 2f);
        opacity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, opacity.getWidth() * 0.3f, opacity.getHeight() / 2f, 0));
        // The preview's middle pixel must already be mostly blue before done.
        int preview = np.proxyCanvas.getPixel(np.proxyCanvas.getWidth() / 2, np.proxyCanvas.getHeight() / 2);
        assertTrue(Integer.toHexString(preview), Color.blue(preview) > 200 && Color.red(preview) < 60);
        AppStart.screenshot(np.getWindow().getDecorView(), "new-painting");
        done(np);

        assertEquals("Harbour.ptg", ArtRageUtil.currentName);
        long[] canvas = main.mainView.mActivityCallback.getCurrentCanvasSize();
        // Typed 700 wide by 500 high, then swapped by the orientation button, giving 500 wide by
        // 700 high.
        assertEquals(500, canvas[0]);
        assertEquals(700, canvas[1]);
        // (250, 350) is the centre of the 500 by 700 canvas.
        int centre = main.mainView.mBitmap.getPixel(250, 350);
        assertTrue(Integer.toHexString(centre), Color.blue(centre) > 200 && Color.red(centre) < 60 && Color.green(centre) < 60);
        long[] look = main.GetCanvasValues();   // colour, metallic, roughness, grain size, scale, opacity
        // Index 8 of the canvas values holds the opacity and must match the bar's progress.
        assertEquals(((CustomSeekBar) np.findViewById(R.id.opacity_bar_np)).getProgress(), look[8]);
        assertTrue(look[8] > 20 && look[8] < 40);
    }

    static void enter(EditText field, String text) {
        field.setText(text);
        // The Enter key submits the typed text in the field.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppStart.idleUntil(() -> true, 0);
    }

    static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are Presets matched by exact name; -1 when no item matches.
            if (((Preset) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    static void longPress(ListView list, int position) {
        // Calls the long-click listener directly with a null view, then confirms the deletion with
        // the positive button.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static Set<String> sizePresets() {
        // Falls back to an empty set while the key has never been written.
        return ArtRageUtil.preferences.getStringSet("CANVAS_SIZE_PRESETS", new HashSet<>());
    }

    @Test
    public void sizePresetsArePickedAddedToAGroupDeletedAndReinstalled() {
        NewPaintingActivity np = openNewPainting();
        click(np.findViewById(R.id.size_presets));
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.canvas_size_preset_list_view);
        int square = position(list, "Square (Screen)");
        Preset picked = (Preset) list.getAdapter().getItem(square);
        list.performItemClick(null, square, square);
        // The size text uses the square preset's width for both sides.
        assertEquals(": " + picked.getWidth() + " x " + picked.getWidth(), sizeText(np));

        click(np.findViewById(R.id.size_presets));
        AlertDialog presets = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) presets.findViewById(R.id.canvas_size_preset_groups_spinner)).setSelection(0);   // New group...
        AppStart.idleUntil(() -> true, 0);
        enter(presets.findViewById(R.id.canvas_size_preset_groups_new_edit_text), "Prints");
        click(presets.findViewById(R.id.canvas_size_preset_new));
        enter(presets.findViewById(R.id.canvas_size_preset_new_name), "Poster");
        // The stored entry must equal Poster's Preset string, with the picked size and the group
        // Prints.
        assertTrue(sizePresets().toString(), sizePresets().contains(new Preset("Poster", picked.getWidth(), picked.getWidth(), "Prints").toString()));

        click(np.findViewById(R.id.size_presets));
        presets = ShadowAlertDialog.getLatestAlertDialog();
        Spinner groups = presets.findViewById(R.id.canvas_size_preset_groups_spinner);
        list = presets.findViewById(R.id.canvas_size_preset_list_view);
        assertEquals("Prints", groups.getSelectedItem());
        // Reopening selects the Prints group, whose only preset is Poster.
        assertEquals(1, list.getAdapter().getCount());
        longPress(list, 0);
        // Deleting Poster leaves six entries, so the list held six others before Poster was added.
        assertEquals(6, sizePresets().size());
        groups.setSelection(1);   // the presets in no group
        AppStart.idleUntil(() -> true, 0);
        // Group position 1 lists the presets in no group, where the square preset is deleted,
        // leaving five.
        longPress(list, position(list, "Square (Screen)"));
        assertEquals(5, sizePresets().size());
        click(presets.findViewById(R.id.canvas_size_preset_menu));   // reinstall the defaults
        press(DialogInterface.BUTTON_POSITIVE);
        // Reinstalling brings back the deleted default, six in both the preference and the shown
        // list.
        assertEquals(6, sizePresets().size());
        assertEquals(6, list.getAdapter().getCount());
    }

    @Test
    public void sizePresetAddedAfterCancellingANewGroupIsUngroupedAndWrittenToDisk() throws IOException {
        NewPaintingActivity np = openNewPainting();
        click(np.findViewById(R.id.size_presets));   // the default presets are stored on first opening
        AlertDialog presets = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) presets.findViewById(R.id.canvas_size_preset_groups_spinner)).setSelection(0);   // New group...
        AppStart.idleUntil(() -> true, 0);
        // Cancels the new group editor, so the next preset is added with no group.
        click(presets.findViewById(R.id.canvas_size_preset_groups_new_cancel));
        click(presets.findViewById(R.id.canvas_size_preset_new));
        enter(presets.findViewById(R.id.canvas_size_preset_new_name), "Poster");

        // Finds the stored entry by its name followed by ';'. If several match, the last one seen
        // wins.
        String poster = null;
        for (String preset : sizePresets()) {
            if (preset.startsWith("Poster;")) {
                poster = preset;
            }
        }
        assertNotNull(sizePresets().toString(), poster);
        assertEquals("", new Preset(poster).getGroup());   // the cancelled editor's label is no group
        // the preferences file holds the new preset, so it is still there after a restart
        File file = new File(np.getDataDir(), "shared_prefs/" + PreferenceManager.getDefaultSharedPreferencesName(np) + ".xml");
        String stored = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(stored, stored.contains(poster));
    }

    @Test
    public void canvasPresetAndRecordScriptCarryIntoThePainting() {
        NewPaintingActivity np = openNewPainting();
        click(np.findViewById(R.id.presets_button));
        // The canvas presets load while the busy view shows, so the grid is read once it is gone.
        AppStart.idleUntil(() -> np.findViewById(R.id.busy).getVisibility() == View.GONE, 5000);
        GridView canvases = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.presets_grid);
        assertEquals(3, canvases.getAdapter().getCount());
        canvases.performItemClick(null, 2, 2);
        // Values read from the Blackboard preset file: index 4 must match roughness and index 6
        // opacity after picking grid position 2.
        long[] blackboard = np.GetPresetValues("Resources_NDK/Canvases/Installed/Special - Blackboard.cpr");
        assertEquals(blackboard[4], ((CustomNegativeSeekBar) np.findViewById(R.id.roughness_bar_np)).getProgress());
        assertEquals(blackboard[6], ((CustomSeekBar) np.findViewById(R.id.opacity_bar_np)).getProgress());
        click(np.findViewById(R.id.recordScript));
        done(np);

        assertTrue(shadowOf(np).getResultIntent().getBooleanExtra("recordScript", false));
        long[] look = main.GetCanvasValues();
        // Preset values 0 and 2 reach canvas values 0 and 2, and the preset's opacity, index 6,
        // lands at index 8.
        assertEquals(blackboard[0], look[0]);
        assertEquals(blackboard[2], look[2]);
        assertEquals(blackboard[6], look[8]);
    }

    @Test
    public void resetRestoresTheDefaultsAndCancelKeepsThePainting() {
        NewPaintingActivity np = openNewPainting();
        long[] before = main.mainView.mActivityCallback.getCurrentCanvasSize();
        String size = sizeText(np);
        click(np.findViewById(R.id.presets_button));
        AppStart.idleUntil(() -> np.findViewById(R.id.busy).getVisibility() == View.GONE, 5000);
        ((GridView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.presets_grid)).performItemClick(null, 0, 0);
        click(np.findViewById(R.id.change_orientation));
        click(np.findViewById(R.id.reset_button));
        // Reset gives roughness 50 and opacity 100. It also restores the size text shown at
        // opening, despite the preset and the orientation swap.
        assertEquals(50, ((CustomNegativeSeekBar) np.findViewById(R.id.roughness_bar_np)).getProgress());
        assertEquals(100, ((CustomSeekBar) np.findViewById(R.id.opacity_bar_np)).getProgress());
        assertEquals(size, sizeText(np));
        click(np.findViewById(R.id.cancel_button));
        assertTrue(np.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(np).getResultCode());
        // Passing back the cancelled result leaves the canvas width as it was before the screen
        // opened.
        main.onActivityResult(5, Activity.RESULT_CANCELED, null);
        assertEquals(before[0], main.mainView.mActivityCallback.getCurrentCanvasSize()[0]);
    }

    /** A finger stroke across the canvas, which leaves the painting unsaved. */
    static void stroke(MainActivity main) {
        View canvas = main.findViewById(R.id.canvasImageContainer);
        long t = SystemClock.uptimeMillis();
        // Down at (300, 300), nine moves of 20 right and 5 down each, then up at (500, 350).
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        for (int i = 1; i < 10; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 300 + i * 20, 300 + i * 5, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 500, 350, 0));
        // A currentTask of -1 means no task is running. The wait ends once the stroke is done and
        // the painting is marked dirty.
        AppStart.idleUntil(() -> main.mainView.currentTask == -1 && main.mainView.isProjectDirty(), 5000);
    }

    static File galleryFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "ArtRagePaintings/" + name);
    }

    static void writeFile(File file) throws IOException {
        file.getParentFile().mkdirs();
        // One byte is enough for the name to be taken in the gallery folder.
        Files.write(file.toPath(), new byte[] {1});
    }

    @Test
    public void basicNewPaintingAsksToSaveFirstAndTakesTheTypedName() {
        main = AppStart.paintingScreen(null);
        stroke(main);
        click(main.findViewById(R.id.basic_menu_button));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.ic_new_painting));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // Save First
        AppStart.idleUntil(() -> main.mainView.currentTask == -1, 10000);
        // Save first writes Untitled.ptg to the save directory before the name prompt opens.
        assertTrue(new File(ArtRageUtil.saveDir, "Untitled.ptg").exists());
        EditText name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.paintingNameCheck);
        // Untitled now exists, so the next free name offered is Untitled1.
        assertEquals("Untitled1", name.getText().toString());
        name.setText("Sketch");
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Sketch.ptg", ArtRageUtil.currentName);
        // The typed name starts a new painting that is not dirty, with a longer side of 1024.
        assertFalse(main.mainView.isProjectDirty());
        long[] size = main.mainView.mActivityCallback.getCurrentCanvasSize();
        assertEquals(1024, Math.max(size[0], size[1]));
    }

    @Test
    public void typedSizeIsClampedTo400To1024() {
        NewPaintingActivity np = openNewPainting();
        String[][] typed = {{"3000", "120"}, {"", "700"}};
        // In the first pair, 3000 clamps to 1024 and 120 clamps to 400.
        String[] shown = {": 1024 x 400", ": 1024 x 800"};   // an empty side takes the screen's size
        for (int i = 0; i < typed.length; i++) {
            click(np.findViewById(R.id.paintingDimensions));
            AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) size.findViewById(R.id.width)).setText(typed[i][0]);
            ((EditText) size.findViewById(R.id.height)).setText(typed[i][1]);
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(shown[i], sizeText(np));
        }
    }

    @Test
    public void newPaintingNameSkipsTheNamesInTheGallery() throws IOException {
        writeFile(galleryFile("Untitled.ptg"));
        writeFile(galleryFile("Untitled1.ptg"));
        NewPaintingActivity np = openNewPainting();
        // Untitled and Untitled1 are taken, so the first free name is Untitled2.
        assertEquals("Untitled2", np.nameEditText.getText().toString());
        // a name left empty takes the free name again; the starting size is clamped as a typed one
        np.nameEditText.setText("");
        done(np);
        assertEquals("Untitled2", shadowOf(np).getResultIntent().getStringExtra("name"));
        assertArrayEquals(new long[] {1024, 800}, main.mainView.mActivityCallback.getCurrentCanvasSize());
    }

    @Test
    public void overwritingATakenNameSavesOverThatPaintingWithoutAsking() throws IOException {
        writeFile(galleryFile("Harbour.ptg"));
        NewPaintingActivity np = openNewPainting();
        click(np.nameEditText);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.paintingNameCheck)).setText("Harbour");
        press(DialogInterface.BUTTON_POSITIVE);
        // A taken name brings up the duplicate message, whose negative button overwrites.
        assertEquals(np.getString(R.string.duplicate_item_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        press(DialogInterface.BUTTON_NEGATIVE);   // Overwrite
        assertEquals("Harbour", np.nameEditText.getText().toString());
        done(np);

        click(main.findViewById(R.id.ic_system));
        click(main.findViewById(R.id.ic_save_painting));
        AppStart.idleUntil(() -> main.mainView.currentTask == -1, 10000);
        // Saving over Harbour shows no replace prompt, and the saved painting's dimensions match
        // the current canvas.
        assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.replace_existing_file_layout));   // not asked
        assertArrayEquals(main.mainView.mActivityCallback.getCurrentCanvasSize(),
                main.GetPaintingDimensions(galleryFile("Harbour.ptg").getPath()));
    }
}
