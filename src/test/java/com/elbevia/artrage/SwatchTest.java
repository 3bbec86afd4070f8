/*
 * Exercises the swatch list of the colour pop-up. withSwatches opens the pop-up and adds each
 * colour by making it the current colour and pressing the new-swatch button. Tests then compare
 * the adapter's static list with what loadGlobalSwatches reads back, so each add, delete or sort
 * has to reach the preferences as well as the grid. Deleting goes through selecting, pressing OK
 * and confirming a dialog, and the options dialog's entries are chosen by position.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.elbevia.artrage.oils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The swatches pop-up (top bar "Swatch"): add the current colour, tap to use, delete, sort. */
@RunWith(RobolectricTestRunner.class)
public class SwatchTest {

    /**
     * The three colours differ in their red channel, so sorting by red gives an order different
     * from the order they were added in.
     */
    static final int RED = Color.rgb(200, 20, 20), BLUE = Color.rgb(20, 20, 200), GREEN = Color.rgb(20, 200, 20);

    /** Opens the swatches pop-up and adds each colour as the current colour. */
    static MainView withSwatches(int... colours) {
        MainView view = AppStart.paintingScreen(null).mainView;
        view.findViewById(R.id.ic_samples).performClick();
        // Lets the pop-up finish opening before swatches are added.
        AppStart.idleUntil(() -> true, 300);
        for (int c : colours) {
            // Sets the current colour from its three channels, which the new-swatch button then
            // stores.
            view.mActivityCallback.colourChanged(Color.red(c), Color.green(c), Color.blue(c));
            view.colourPopUp.findViewById(R.id.new_swatch_button).performClick();
        }
        AppStart.idleUntil(() -> true, 300);
        return view;
    }

    static View swatch(MainView view, int i) {
        GridView grid = view.swatchGrid;
        // getChildAt counts only visible rows, so list position i is shifted by the first visible
        // position; this works only for a swatch currently on screen.
        return grid.getChildAt(i - grid.getFirstVisiblePosition()).findViewById(R.id.swatch);
    }

    /** The swatches kept in the preferences, as the next start reads them. */
    static List<Integer> stored(MainView view) {
        // Reads from the preferences rather than the adapter, so the check covers what is
        // persisted.
        return ((MainActivity) view.getContext()).loadGlobalSwatches();
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true, 300);
    }

    @Test
    public void theCurrentColourIsAddedAndATappedSwatchBecomesTheColour() throws Exception {
        MainView view = withSwatches(RED, BLUE);
        // Swatches keep the order they were added in.
        assertEquals(List.of(RED, BLUE), MainView.swatchAdapter.swatches);
        assertEquals(List.of(RED, BLUE), stored(view));

        swatch(view, 0).performClick();
        // The colour passed to the engine comes back as three channel values.
        long[] c = view.mActivityCallback.getBackboneDataColourArray(1L);
        assertEquals(RED, Color.rgb((int) c[0], (int) c[1], (int) c[2]));
        // The colour pod's HSL must also convert back to the same RGB colour.
        assertEquals(RED, ArtRageUtil.hslArrayToColor(view.colourPod.colourHSL));
    }

    @Test
    public void aSwatchLongPressedTwiceIsDeletedAloneAndDeleteAllEmptiesTheList() throws Exception {
        MainView view = withSwatches(RED, BLUE, GREEN);
        swatch(view, 1).performLongClick();
        // A second long press on the same swatch still leaves only BLUE to be deleted.
        swatch(view, 1).performLongClick();
        view.colourPopUp.findViewById(R.id.swatch_selection_ok).performClick();
        confirm();
        assertEquals(List.of(RED, GREEN), MainView.swatchAdapter.swatches);
        assertEquals(List.of(RED, GREEN), stored(view));

        // Options entry 6 clears every swatch once confirmed.
        option(view, 6);
        confirm();
        assertEquals(List.of(), MainView.swatchAdapter.swatches);
        assertEquals(List.of(), stored(view));
    }

    @Test
    public void swatchesSortedByRedAreTappedAndDeletedInTheirShownOrder() throws Exception {
        MainView view = withSwatches(BLUE, RED, GREEN);
        // Options entry 3 sorts by red: RED (200) first, then BLUE and GREEN, which tie at 20 and
        // keep their added order.
        option(view, 3);
        assertEquals(List.of(RED, BLUE, GREEN), MainView.swatchAdapter.swatches);
        // Position 0 now holds RED, so a tap follows the shown order, not the order of adding.
        swatch(view, 0).performClick();
        assertEquals(RED, ArtRageUtil.hslArrayToColor(view.colourPod.colourHSL));

        // Position 2 in sorted order is GREEN, and it is the one removed.
        swatch(view, 2).performLongClick();
        view.colourPopUp.findViewById(R.id.swatch_selection_ok).performClick();
        confirm();
        assertEquals(List.of(RED, BLUE), MainView.swatchAdapter.swatches);
        assertEquals(List.of(RED, BLUE), stored(view));
        // The chosen sort persists under GLOBAL_SWATCHES_SORT, here stored as 4 for the entry at
        // position 3.
        assertEquals(4, ArtRageUtil.preferences.getInt("GLOBAL_SWATCHES_SORT", -1));
    }

    /** Taps an item of the swatch options dialog. */
    static void option(MainView view, int item) {
        view.colourPopUp.findViewById(R.id.swatch_settings_button).performClick();
        ListView items = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Clicks the entry with a row view built by the adapter for that position, passing the
        // position as the id.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        AppStart.idleUntil(() -> true, 300);
    }
}
