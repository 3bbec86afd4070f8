/*
 * Drives the tool preset dialog on a started painting screen through Robolectric: openPresets
 * opens the tool settings pop-up when needed and taps its presets row, listed reads the preset
 * names from the dialog's list adapter, and tap clicks the row with a given name. The tests choose
 * a preset and check the tool property and title it sets, create a preset whose icon is sampled
 * from a painted stroke, hide and delete presets and then reinstall the defaults from the dialog's
 * menu, and file a new preset under a new group. Each dialog is found with
 * ShadowAlertDialog.getLatestAlertDialog, so every helper must run right after the click that
 * opens its dialog. Short idle calls let posted work run between steps.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Tool presets: the preset dialog opened from the tool settings pop-up, and the new-preset dialog. */
@RunWith(RobolectricTestRunner.class)
public class ToolPresetTest {

    /**
     * Key passed to getToolProperty; after Thick Gloss is chosen, the first test expects 0.5 here.
     */
    static final long SIZE = 3000000100L;

    /** Opens the tool settings pop-up and taps its presets row; returns the preset dialog. */
    static AlertDialog openPresets(MainView view) {
        // The settings button is clicked only when its pop-up is not already the open one, so
        // repeated calls in one test reuse the open pop-up.
        if (view.currentlyOpenPopUpId != R.id.ic_settings)
            view.findViewById(R.id.ic_settings).performClick();
        // Lets posted work run so the pop-up exists before its presets row is looked up.
        AppStart.idleUntil(() -> true, 300);
        view.settingsManager.settingsPopup.findViewById(R.id.tool_settings_presets_button).performClick();
        AppStart.idleUntil(() -> true, 300);
        // The preset dialog is the newest AlertDialog, so the caller must use it before anything
        // else opens a dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Collects the name of every adapter item in adapter order, casting each item to Preset; the
     * tests compare against exact lists, so order counts.
     */
    static List<String> listed(AlertDialog dialog) {
        ListView list = (ListView) dialog.findViewById(R.id.canvas_size_preset_list_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((Preset) list.getAdapter().getItem(i)).getName());
        return out;
    }

    /**
     * Finds the row by name and clicks it with a freshly made row view; the name must be listed,
     * because indexOf returns -1 otherwise.
     */
    static void tap(AlertDialog dialog, String name) {
        ListView list = (ListView) dialog.findViewById(R.id.canvas_size_preset_list_view);
        int i = listed(dialog).indexOf(name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    /**
     * Sends a down, ten evenly spaced moves 16 ms apart and an up, idling 50 ms after each move so
     * every step is handled before the next. For drag(v, 0, 0, 100, 0) the moves land at x = 10,
     * 20, and so on up to 100.
     */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
            AppStart.idleUntil(() -> true, 50);
        }
        // The up reuses the final point, so the release adds no further movement.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void aPresetIsChosenAndOneIsCreatedWithANameAndAnIconFromTheCanvas() throws Exception {
        MainActivity activity = AppStart.paintingScreen(null);
        MainView view = activity.mainView;
        AlertDialog dialog = openPresets(view);
        assertEquals(List.of("Dry Clumps", "Thick Gloss", "Thin and Dry"), listed(dialog));
        tap(dialog, "Thick Gloss");
        // Choosing a preset closes the dialog; waiting for both the idle action and the dismissal
        // keeps the property check below from running before the preset is applied.
        AppStart.idleUntil(() -> view.currentAction == 0 && !dialog.isShowing(), 5000);
        AppStart.idleUntil(() -> true, 300);
        assertEquals(0.5f, view.mActivityCallback.getToolProperty(SIZE), 1e-6);
        assertEquals("Thick Gloss", ((TextView) view.settingsManager.settingsPopup.findViewById(R.id.tool_settings_presets_title)).getText().toString());

        // a wide stroke across the canvas centre, then the new preset's icon taken from it
        View canvas = view.findViewById(R.id.canvasImageContainer);
        int cx = canvas.getWidth() / 2, cy = canvas.getHeight() / 2;
        // 200, 30, 30 are 0xC8, 0x1E, 0x1E in hex, which is the pixel expected in the icon at the
        // end of the test.
        view.mActivityCallback.colourChanged(200, 30, 30);
        drag(canvas, cx - 200, cy, cx + 200, cy);
        AppStart.idleUntil(() -> view.currentAction == 0, 5000);
        openPresets(view).findViewById(R.id.canvas_size_preset_new).performClick();
        AppStart.idleUntil(() -> true, 300);
        AlertDialog newPreset = ShadowAlertDialog.getLatestAlertDialog();
        newPreset.findViewById(R.id.new_preset_preview_layout).performClick();
        AppStart.idleUntil(() -> true, 300);
        // Item 1 of the icon source list is the choice that brings up the sampling square driven
        // below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppStart.idleUntil(() -> true, 300);
        View square = view.findViewById(R.id.newPresetIconLayout);
        // the sample is the 60 dp square 20 dp inside the square's corner; the finger holds its bottom edge
        float x = cx - 50 + square.getWidth() / 2f, y = cy - 50 + square.getHeight();
        // The drag ends at the point computed above, putting the square's sample over the red
        // stroke drawn along cy.
        drag(square, x - 100, y - 100, x, y);
        square.findViewById(R.id.use_sample).performClick();
        AppStart.idleUntil(() -> true, 300);
        newPreset = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) newPreset.findViewById(R.id.new_preset_name)).setText("Red Square");
        newPreset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true, 300);
        // The created preset is looked up in presetManager directly; if none is named Red Square,
        // created stays null and the pixel check below fails with a NullPointerException.
        Preset created = null;
        for (Preset p : view.presetManager.presets)
            if (p.getName().equals("Red Square"))
                created = p;
        // Pixel (30, 30) lies inside the sampled area, so it must be the opaque stroke colour
        // 0xFFC81E1E.
        assertEquals(0xFFC81E1E, created.getPreview().getPixel(30, 30));
        assertEquals(View.VISIBLE, view.findViewById(R.id.bottom_pods_container).getVisibility());
        assertTrue(listed(openPresets(view)).contains("Red Square"));
    }

    /** Opens the new-preset dialog from the preset dialog and presses OK with the given name. */
    static void newPreset(MainView view, String name) {
        openPresets(view).findViewById(R.id.canvas_size_preset_new).performClick();
        AppStart.idleUntil(() -> true, 300);
        AlertDialog newPreset = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) newPreset.findViewById(R.id.new_preset_name)).setText(name);
        newPreset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true, 300);
    }

    @Test
    public void hiddenAndDeletedPresetsStayGoneUntilTheDefaultsAreReinstalled() throws Exception {
        MainView view = AppStart.paintingScreen(null).mainView;
        // a blank name asks about a duplicate; Overwrite there ends the creation and the canvas paints again
        newPreset(view, "");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idleUntil(() -> true, 300);
        // Centre pixel before the stroke; the stroke from x 440 to 840 at y 400 must change it,
        // which shows the canvas takes strokes again.
        int blank = view.mBitmap.getPixel(view.mBitmap.getWidth() / 2, view.mBitmap.getHeight() / 2);
        PaintingScreenStrokeTest.fingerStroke(view, 440, 400, 840, 400);
        assertNotEquals(blank, view.mBitmap.getPixel(view.mBitmap.getWidth() / 2, view.mBitmap.getHeight() / 2));
        // the prompt closed by a tap outside it ends the creation too
        newPreset(view, "");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        AppStart.idleUntil(() -> true, 300);
        // A copy is needed because mBitmap is painted in place, and comparing the live bitmap with
        // itself would always match.
        Bitmap before = view.mBitmap.copy(view.mBitmap.getConfig(), false);
        PaintingScreenStrokeTest.fingerStroke(view, 640, 250, 640, 550);
        assertFalse(before.sameAs(view.mBitmap));

        newPreset(view, "Mine");

        // Each name is removed through the long-press prompt's positive button: first a default
        // preset, then the one just made.
        for (String name : new String[] {"Dry Clumps", "Mine"}) {
            AlertDialog dialog = openPresets(view);
            ListView list = (ListView) dialog.findViewById(R.id.canvas_size_preset_list_view);
            int i = listed(dialog).indexOf(name);
            // The listener is called directly with a null row view, and the list index is passed
            // as both position and id.
            list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppStart.idleUntil(() -> true, 300);
            // Dismissed so the next openPresets call reads a new dialog.
            dialog.dismiss();
        }
        AlertDialog dialog = openPresets(view);
        assertEquals(List.of("Thick Gloss", "Thin and Dry"), listed(dialog));

        // The menu's positive button reinstalls the defaults: Dry Clumps returns but Mine does
        // not, and the dialog already open shows the change without reopening.
        dialog.findViewById(R.id.canvas_size_preset_menu).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true, 300);
        assertEquals(List.of("Dry Clumps", "Thick Gloss", "Thin and Dry"), listed(dialog));
    }

    @Test
    public void aPresetMadeWhileAGroupIsChosenIsListedUnderThatGroupOnly() throws Exception {
        MainView view = AppStart.paintingScreen(null).mainView;
        AlertDialog dialog = openPresets(view);
        Spinner groups = (Spinner) dialog.findViewById(R.id.canvas_size_preset_groups_spinner);
        // Position 0 is selected before a group name is typed; the Enter key event below submits
        // that name.
        groups.setSelection(0);
        AppStart.idleUntil(() -> true, 300);
        EditText groupName = (EditText) dialog.findViewById(R.id.canvas_size_preset_groups_new_edit_text);
        groupName.setText("Glazes");
        groupName.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppStart.idleUntil(() -> true, 300);
        dialog.findViewById(R.id.canvas_size_preset_new).performClick();
        AppStart.idleUntil(() -> true, 300);
        AlertDialog newPreset = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) newPreset.findViewById(R.id.new_preset_name)).setText("Thin Glaze");
        newPreset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true, 300);

        // Reopened, the dialog keeps Glazes selected and lists only the preset made in it, while
        // position 1 lists the three defaults.
        dialog = openPresets(view);
        groups = (Spinner) dialog.findViewById(R.id.canvas_size_preset_groups_spinner);
        assertEquals("Glazes", groups.getSelectedItem());
        assertEquals(List.of("Thin Glaze"), listed(dialog));
        groups.setSelection(1);
        AppStart.idleUntil(() -> true, 300);
        assertEquals(List.of("Dry Clumps", "Thick Gloss", "Thin and Dry"), listed(dialog));
    }
}
