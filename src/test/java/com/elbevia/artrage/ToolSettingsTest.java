/*
 * Checks that the tool settings pop-up writes tool properties and that its reset button puts them
 * back. typeInto enters a value the way a user does, through the percent dialog a slider opens,
 * and the test reads the results with getToolProperty using the two keys below.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.elbevia.artrage.oils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The tool settings pop-up (top bar "Tool"): the rows the engine lists for the tool, and reset. */
@RunWith(RobolectricTestRunner.class)
public class ToolSettingsTest {

    /**
     * Keys passed to getToolProperty; opacity comes back as a fraction and autoclean as 1 or 0.
     */
    static final long OPACITY = 3000000101L, AUTOCLEAN = 3000000063L;

    /** Types a value into a slider's percent dialog, as a user taps the percentage and enters it. */
    static void typeInto(CustomSeekBar bar, int value) {
        // Clicking the percentage opens an AlertDialog, which is then the latest one.
        bar.percentView.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.percentText)).setText("" + value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true, 300);
    }

    @Test
    public void theSettingsRowsSetTheToolsPropertiesAndResetRestoresThem() throws Exception {
        MainActivity activity = AppStart.paintingScreen(null);
        MainView view = activity.mainView;
        view.findViewById(R.id.ic_settings).performClick();
        AppStart.idleUntil(() -> true, 300);
        View popup = view.settingsManager.settingsPopup;
        assertEquals(true, popup.isShown());

        typeInto((CustomSeekBar) popup.findViewById(R.id.opacity_bar_np), 37);
        popup.findViewById(R.id.autoclean_box).performClick();
        // 37 typed as a percentage reads back as 0.37.
        assertEquals(0.37f, view.mActivityCallback.getToolProperty(OPACITY), 1e-4);
        assertEquals(1f, view.mActivityCallback.getToolProperty(AUTOCLEAN), 0);

        // Reset must restore both the engine values and the controls: opacity goes back to 1 with
        // the bar at 100, and autoclean goes back to 0 with the box unselected.
        popup.findViewById(R.id.reset_settings_button).performClick();
        assertEquals(1f, view.mActivityCallback.getToolProperty(OPACITY), 0);
        assertEquals(0f, view.mActivityCallback.getToolProperty(AUTOCLEAN), 0);
        assertEquals(100, ((CustomSeekBar) popup.findViewById(R.id.opacity_bar_np)).getProgress());
        assertEquals(false, popup.findViewById(R.id.autoclean_box).isSelected());
    }
}
