/*
 * Robolectric tests of the canvas settings screen. Setup opens the layers pop-up, taps its
 * settings button and row 3 of the options list, then builds NewPaintingActivity from the recorded
 * start intent, since the host only records such starts. Tests drive the colour, grain, preset and
 * slider controls, return the result through done(), and read the painting's values from
 * GetCanvasValues.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The canvas settings of the open painting, reached from the layers pop-up's options. */
@RunWith(RobolectricTestRunner.class)
public class CanvasSettingsTest {

    MainActivity main;
    NewPaintingActivity settings;
    ActivityController<NewPaintingActivity> settingsController;

    @Before
    public void openCanvasSettings() {
        main = AppStart.paintingScreen(null);
        main.findViewById(R.id.ic_layers).performClick();
        // A condition that already holds skips the wait loop, so this call only runs the tasks
        // already posted to the main looper.
        AppStart.idleUntil(() -> true, 0);
        // Pops every start recorded so far, so the start read after the settings row is tapped is
        // the one that row made.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
        }
        main.mainView.layersManager.layersView.findViewById(R.id.layers_settings_button).performClick();
        AppStart.idleUntil(() -> true, 0);
        LayersTest.tapRow(LayersTest.dialogList(), 3);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Request 12 is the code done() reuses when it returns the result to the painting screen.
        assertEquals(12, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("CANVAS_SETTINGS", false));
        assertEquals(main.GetCurrentCanvasSize()[0], started.intent.getIntExtra("CANVAS_SETTINGS_CURRENT_WIDTH", 0));
        settingsController = Robolectric.buildActivity(NewPaintingActivity.class, started.intent).setup();
        settings = settingsController.get();
        AppStart.idleUntil(() -> true, 300);
    }

    void touch(View chooser, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at one point, 20 ms apart, make a tap; the chooser takes its value from
        // that point.
        chooser.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chooser.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps Done and hands the screen's result to the painting screen. */
    void done() {
        settings.findViewById(R.id.done_button).performClick();
        assertTrue(settings.isFinishing());
        // The host delivers no result between these hand-built activities, so the settings
        // screen's code and intent are passed on by hand under request 12.
        main.onActivityResult(12, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        AppStart.idleUntil(() -> true, 0);
    }

    @Test
    public void colourGrainAndSlidersApplyToTheOpenPainting() throws Exception {
        assertEquals(settings.getString(R.string.canvas_settings), ((TextView) settings.findViewById(android.support.v4.R.id.title)).getText().toString());

        settings.findViewById(R.id.colour_button).performClick();
        AlertDialog colour = ShadowAlertDialog.getLatestAlertDialog();
        View hue = colour.findViewById(R.id.hue_chooser), shade = colour.findViewById(R.id.saturation_chooser1);
        AppStart.idleUntil(() -> hue.getWidth() > 0, 5000);
        touch(hue, hue.getWidth() / 3f, 2);                                 // hue 120: green
        touch(shade, shade.getWidth(), 0);                                  // full saturation and value
        colour.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true, 0);

        settings.findViewById(R.id.grains_button).performClick();
        GridView grains = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.presets_grid);
        // Picks grid position 2 (id 2); the turning test reads the same 2 back as the result's
        // grain extra.
        grains.performItemClick(null, 2, 2);
        LayersTest.typePercent(settings.findViewById(R.id.roughness_bar_np), 30);
        LayersTest.typePercent(settings.findViewById(R.id.metallic_bar_np), 40);
        LayersTest.typePercent(settings.findViewById(R.id.scale_bar_np), 60);
        LayersTest.typePercent(settings.findViewById(R.id.opacity_bar_np), 70);
        AppStart.screenshot(settings.getWindow().getDecorView(), "canvas-settings");
        done();

        long[] values = main.GetCanvasValues();
        // values[0] to values[2] hold the canvas colour as red, green and blue; pure green from
        // hue 120 at full saturation gives about 0, 255, 0.
        assertTrue(values[0] < 10 && values[1] > 245 && values[2] < 10);
        // The typed values show the index mapping: values[3] is metallic (40), values[4] roughness
        // (30), values[7] scale (60) and values[8] opacity (70).
        assertArrayEquals(new long[] { 40, 30, 60, 70 }, new long[] { values[3], values[4], values[7], values[8] });
        assertTrue(values[5] > 0);                                          // a grain to shade the canvas with
        // The painting's own bitmap must show the colour too: green has to beat red by over 100 at
        // a pixel near the corner.
        int shown = main.mainView.mBitmap.getPixel(10, 10);
        assertTrue(Color.green(shown) > Color.red(shown) + 100);
        AppStart.screenshot(main.getWindow().getDecorView(), "canvas-settings-applied");
    }

    @Test
    public void aGrainPickedBeforeTurningTheDeviceIsKept() {
        settings.findViewById(R.id.grains_button).performClick();
        GridView grains = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.presets_grid);
        grains.performItemClick(null, 2, 2);
        // the device turns to portrait: the screen lays itself out again, the grain staying chosen
        Configuration turned = new Configuration(settings.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_PORTRAIT;
        // Swaps the dp sizes, so the 1280 by 800 landscape screen becomes 800 wide and 1280 high;
        // the height is read from the still unchanged current configuration.
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = settings.getResources().getConfiguration().screenWidthDp;
        settingsController.configurationChange(turned);
        AppStart.idleUntil(() -> true, 0);
        // Had the activity been recreated, the controller would hold a new instance and the grain
        // chosen on the old one would be lost.
        assertSame(settings, settingsController.get());   // the screen handles the turn itself
        settings.findViewById(R.id.done_button).performClick();
        assertEquals(2, shadowOf(settings).getResultIntent().getIntExtra("grain", -1));
    }

    @Test
    public void aCanvasPresetGivesThePaintingItsValuesAndSettingsReopenWithThem() {
        settings.findViewById(R.id.presets_button).performClick();
        // The presets dialog can appear later than the click, so the loop runs the looper and lets
        // background work go until the newest dialog holds the grid.
        AppStart.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.presets_grid) != null, 10000);
        GridView presets = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.presets_grid);
        presets.performItemClick(null, 0, 0);
        AppStart.idleUntil(() -> true, 0);
        // The preset's values are read from the sliders after it applies, so the test needs no
        // knowledge of what preset 0 contains.
        int metallic = ((CustomSeekBar) settings.findViewById(R.id.metallic_bar_np)).getProgress();
        int opacity = ((CustomSeekBar) settings.findViewById(R.id.opacity_bar_np)).getProgress();
        done();
        long[] values = main.GetCanvasValues();
        assertEquals(metallic, values[3]);
        assertEquals(opacity, values[8]);

        // the next visit starts from the painting's own values
        main.mainView.layersManager.layersView.findViewById(R.id.layers_settings_button).performClick();
        AppStart.idleUntil(() -> true, 0);
        LayersTest.tapRow(LayersTest.dialogList(), 3);
        // The earlier start was consumed in setup, so this returns the one made by the second tap
        // on row 3.
        settings = Robolectric.buildActivity(NewPaintingActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(metallic, ((CustomSeekBar) settings.findViewById(R.id.metallic_bar_np)).getProgress());
        assertEquals(opacity, ((CustomSeekBar) settings.findViewById(R.id.opacity_bar_np)).getProgress());
        settings.findViewById(R.id.cancel_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
    }
}
