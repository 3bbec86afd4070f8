/*
 * Robolectric tests walk the settings round trip by hand. openSettings taps the menu item, checks
 * the request and builds the preference activity from the started intent, pausing the painting
 * screen before that build and stopping it after. leaveSettings presses Back and replays restart,
 * start, result delivery and resume on the painting screen. In between, tapPreference toggles or
 * opens preferences, openFromSettings and backToSettings nest the calibration screens in the same
 * order, and drawUntilCalibrated feeds finger events while real time passes. Each test then checks
 * the stored preference and its effect on the painting screen, from orientation and bar layout to
 * the scaling of finger pressure.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

/** The settings screen opened from the painting screen's menu: each setting stored and applied on return. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    MainActivity main;

    @Before
    public void startPaintingScreen() {
        main = AppStart.paintingScreen(null);
    }

    /** Taps the menu button, then its settings item, and starts the settings screen that asks for. */
    ActivityController<CustomPreferenceActivity> openSettings() {
        // The settings item is polled for after the tap, for up to five seconds, until it can be
        // found.
        main.findViewById(R.id.ic_system).performClick();
        AppStart.idleUntil(() -> main.findViewById(R.id.ic_settings_action) != null, 5000);
        main.findViewById(R.id.ic_settings_action).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // 18 is the request code the painting screen uses for settings; leaveSettings sends the
        // result back to that request.
        assertEquals(18, started.requestCode);
        // The painting screen pauses before the settings screen is set up and stops after it, the
        // order Android uses when one activity covers another.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        ActivityController<CustomPreferenceActivity> settings = Robolectric.buildActivity(CustomPreferenceActivity.class, started.intent).setup();
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        return settings;
    }

    /** Leaves the settings screen with Back: the painting screen gets its result and comes back. */
    void leaveSettings(ActivityController<CustomPreferenceActivity> settings) {
        // Back finishes the settings screen with its result; the shadow is kept so the result code
        // and intent can be read below.
        settings.get().onBackPressed();
        ShadowActivity result = shadowOf(settings.get());
        settings.pause();
        // The painting screen restarts and starts, receives the result while started, and only
        // then resumes, as on a device, where the result arrives before onResume.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        // The first intent names the settings activity so the shadow can match this result to the
        // earlier request.
        shadowOf(main).receiveResult(new Intent(main, CustomPreferenceActivity.class), result.getResultCode(), result.getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // The settings screen is stopped and destroyed only after the painting screen has resumed,
        // again in device order.
        settings.stop().destroy();
        AppStart.idleUntil(() -> true, 0);
    }

    /** Taps the row of the preference with this key. */
    static void tapPreference(CustomPreferenceActivity settings, String key) {
        ListView list = settings.getListView();
        Preference preference = settings.findPreference(key);
        // Rows are matched by identity with the Preference object, and the index serves as both
        // the position and the id of the click; a key with no row fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                AppStart.idleUntil(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    /** Taps the dialog's positive button (the dialog handles the tap through the main looper). */
    static void tapOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true, 0);
    }

    static MotionEvent fingerEvent(int action, float pressure) {
        // Uses the default point 200, 300.
        return fingerEvent(action, 200, 300, pressure);
    }

    static MotionEvent fingerEvent(int action, float x, float y, float pressure) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; after pressure come size 0.1, no meta state,
        // precision 1 in x and y, device 0 and no edge flags.
        return MotionEvent.obtain(now, now, action, x, y, pressure, 0.1f, 0, 1, 1, 0, 0);
    }

    /** Puts a calibration in the next slot, as the calibration screen saves it. */
    static void savedCalibration(String title, long time, float offset, float amplitude) {
        // The next slot is the current count: with none saved, the first calibration goes in slot
        // 0 and the count becomes 1, all in one commit with the four values.
        int slot = ArtRageUtil.preferences.getInt("NUMBER_SAVED_CALIBRATIONS", 0);
        ArtRageUtil.preferences.edit().putString("SAVED_CALIBRATION_TITLE_" + slot, title)
                .putLong("SAVED_CALIBRATION_TIME_" + slot, time).putFloat("SAVED_CALIBRATION_OFFSET_" + slot, offset)
                .putFloat("SAVED_CALIBRATION_AMPLITUDE_" + slot, amplitude).putInt("NUMBER_SAVED_CALIBRATIONS", slot + 1).commit();
    }

    /** Taps the settings row with this key and starts the screen it opens, the settings screen going to the back. */
    static <T extends android.app.Activity> ActivityController<T> openFromSettings(ActivityController<CustomPreferenceActivity> settings, String key, Class<T> screen) {
        tapPreference(settings.get(), key);
        // The started screen is checked by class name and then built from that same intent.
        Intent started = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Settings pauses, the new screen is set up, then settings stops: the same covering order
        // that openSettings uses.
        settings.pause();
        ActivityController<T> opened = Robolectric.buildActivity(screen, started).setup();
        settings.stop();
        return opened;
    }

    /** Back on the settings screen once the screen it opened has finished. */
    static void backToSettings(ActivityController<CustomPreferenceActivity> settings, ActivityController<?> opened) {
        // The opened screen must already have finished itself, for example after the OK of its
        // dialog.
        assertTrue(opened.get().isFinishing());
        opened.pause();
        settings.restart().start().resume();
        opened.stop().destroy();
    }

    /** Draws on the calibration canvas, pressing lighter and firmer in turn, until six seconds of drawing have been counted. */
    static void drawUntilCalibrated(CalibrationActivity calibration, boolean varyPressure) throws InterruptedException {
        // Touches wait until the calibration screen has created its canvas bitmap.
        AppStart.idleUntil(() -> calibration.canvasBitmap != null, 5000);
        View canvas = calibration.findViewById(R.id.callibration_canvas);
        canvas.dispatchTouchEvent(fingerEvent(MotionEvent.ACTION_DOWN, 40, 40, 0.3f));
        // Fails if calibration is not done within fifteen seconds of wall time.
        long end = System.currentTimeMillis() + 15000;
        for (int i = 0; !calibration.calibrationDone; i++) {
            assertTrue("still calibrating", System.currentTimeMillis() < end);
            // With varyPressure, the pressure runs 0.10, 0.11 and so on up to 0.99 and wraps every
            // 90 moves; otherwise it stays at 0.3, which gives no range of levels.
            float pressure = varyPressure ? 0.1f + (i % 90) / 100f : 0.3f;
            // Points step 7 and 3 pixels from 40, 40 and wrap within 200 by 300 pixels, so the
            // finger keeps moving over the canvas.
            canvas.dispatchTouchEvent(fingerEvent(MotionEvent.ACTION_MOVE, 40 + (i * 7) % 200, 40 + (i * 3) % 300, pressure));
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            // The looper's clock and the wall clock both advance 20 ms per move, so time counted
            // on either clock goes forward.
            Thread.sleep(20);
        }
        canvas.dispatchTouchEvent(fingerEvent(MotionEvent.ACTION_UP, 40, 40, 0.3f));
    }

    @Test
    public void rotationLockIsStoredAndLocksThePaintingScreen() {
        ActivityController<CustomPreferenceActivity> settings = openSettings();
        // LOCK_ROTATION is a toggle; one tap turns it on.
        tapPreference(settings.get(), "LOCK_ROTATION");
        leaveSettings(settings);

        assertTrue(ArtRageUtil.preferences.getBoolean("LOCK_ROTATION", false));
        assertTrue(main.mainView.lockRotation);
        int locked = ArtRageUtil.preferences.getInt("LOCK_ORIENTATION", -100);
        // The locked orientation is stored as landscape, and the painting screen requests that
        // same orientation.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, locked);
        assertEquals(locked, main.getRequestedOrientation());
    }

    /** The view's bounds in the window. */
    static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // getLocationInWindow gives the top left corner, and the view's width and height give the
        // other edges.
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /** The top bar, the basic menu bar and the Buy button are each inside the window, and none covers another. */
    void assertBarsOnScreenAndApart() {
        Rect window = bounds(main.getWindow().getDecorView());
        Rect[] bars = {bounds(main.findViewById(R.id.top_pods)), bounds(main.findViewById(R.id.basic_menu_bar)),
                bounds(main.findViewById(R.id.buy_artrage_button))};
        for (int i = 0; i < bars.length; i++) {
            // Each bar must be non-empty and lie wholly inside the window; the j < i loop compares
            // each pair once.
            assertTrue(bars[i].toShortString(), !bars[i].isEmpty() && window.contains(bars[i]));
            for (int j = 0; j < i; j++) {
                assertFalse(bars[j] + " " + bars[i], Rect.intersects(bars[j], bars[i]));
            }
        }
    }

    @Test
    public void topBarMovesToTheBottom() {
        assertBarsOnScreenAndApart();
        ActivityController<CustomPreferenceActivity> settings = openSettings();
        tapPreference(settings.get(), "TOP_BAR_POS");
        AlertDialog choices = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Choice 1 of the bar position list is stored as bottom.
        choices.getListView().performItemClick(null, 1, 1);
        AppStart.idleUntil(() -> true, 0);
        leaveSettings(settings);

        assertEquals("bottom", ArtRageUtil.preferences.getString("TOP_BAR_POS", "top"));
        RelativeLayout.LayoutParams bar = (RelativeLayout.LayoutParams) main.findViewById(R.id.top_pods).getLayoutParams();
        // The bar's layout rules switch from the top to the bottom of its parent; the wait lets
        // layout put its bottom edge on the window's bottom edge.
        assertEquals(RelativeLayout.TRUE, bar.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(0, bar.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
        AppStart.idleUntil(() -> bounds(main.findViewById(R.id.top_pods)).bottom == bounds(main.getWindow().getDecorView()).bottom, 5000);
        assertBarsOnScreenAndApart();
    }

    @Test
    public void fullScreenSizeHidesTheNavigationBarUntilItIsTurnedOff() {
        View decor = main.getWindow().getDecorView();
        ActivityController<CustomPreferenceActivity> settings = openSettings();
        tapPreference(settings.get(), "NAV_BAR");
        leaveSettings(settings);
        assertTrue(ArtRageUtil.useRealSize);
        // Only the hide-navigation bit is compared, so other UI flags can be set without failing
        // the check.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // the system drops the flags while the window is without focus; focus back brings them back
        decor.setSystemUiVisibility(0);
        main.onWindowFocusChanged(true);
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        settings = openSettings();
        tapPreference(settings.get(), "NAV_BAR");
        leaveSettings(settings);
        assertFalse(ArtRageUtil.useRealSize);
        // Tapping the toggle again clears both the stored flag and the hide bit.
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Test
    public void penModeKeepsFingersFromPaintingAndWarns() {
        ActivityController<CustomPreferenceActivity> settings = openSettings();
        tapPreference(settings.get(), "PEN_MODE");
        leaveSettings(settings);

        assertTrue(ArtRageUtil.preferences.getBoolean("PEN_MODE", false));
        View canvas = main.findViewById(R.id.canvasImageContainer);
        Bitmap before = main.mainView.mBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // Each of five finger taps must be refused at the down, so no down event is recorded.
        for (int i = 0; i < 5; i++) {
            canvas.dispatchTouchEvent(fingerEvent(MotionEvent.ACTION_DOWN, 0.5f));
            assertNull(main.mainView.lastDownEvent);
            canvas.dispatchTouchEvent(fingerEvent(MotionEvent.ACTION_UP, 0.5f));
            AppStart.idleUntil(() -> true, 0);
        }
        assertTrue(before.sameAs(main.mainView.mBitmap));   // no dab where the fingers lifted
        // After the refused taps, a warning titled stylus-only mode is left showing.
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(warning);
        assertTrue(warning.isShowing());
        assertEquals(main.getString(R.string.stylus_only_mode), shadowOf(warning).getTitle().toString());
    }

    @Test
    public void samplingPicksTheColourUnderAHeldFinger() {
        ActivityController<CustomPreferenceActivity> settings = openSettings();
        tapPreference(settings.get(), "SAMPLING_ENABLED");
        leaveSettings(settings);

        assertTrue(ArtRageUtil.preferences.getBoolean("SAMPLING_ENABLED", false));
        main.findViewById(R.id.canvasImageContainer).dispatchTouchEvent(fingerEvent(MotionEvent.ACTION_DOWN, 0.5f));
        // A finger held down without moving must start temporary sampling within five seconds.
        AppStart.idleUntil(() -> main.mainView.isTmpSampling, 5000);
    }

    @Test
    public void savePromptIsScheduledOnReturn() {
        // Without the setting there is no prompt task; turning it on and returning schedules one.
        assertNull(main.savePromptTask);
        ActivityController<CustomPreferenceActivity> settings = openSettings();
        tapPreference(settings.get(), "SAVE_PROMPT");
        leaveSettings(settings);

        assertTrue(ArtRageUtil.preferences.getBoolean("SAVE_PROMPT", false));
        assertNotNull(main.savePromptTask);
    }

    @Test
    public void calibrationIsSavedUnderItsNameAndUsedOnReturn() throws InterruptedException {
        // An existing calibration fills slot 0, so the new one must land in slot 1 and raise the
        // count to 2.
        savedCalibration("Old", 1000L, 0.2f, 0.5f);
        ActivityController<CustomPreferenceActivity> settings = openSettings();
        tapPreference(settings.get(), "USE_TOUCH_PRESSURE");
        ActivityController<CalibrationActivity> calibration = openFromSettings(settings, "CALIBRATE", CalibrationActivity.class);
        drawUntilCalibrated(calibration.get(), true);
        // The save dialog appears once drawing is done; its OK stores the named calibration, and
        // backToSettings then requires the screen to have finished.
        AppStart.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) save.findViewById(R.id.save_calibration_edit_text)).setText("Light hand");
        tapOk(save);
        backToSettings(settings, calibration);

        assertEquals(2, ArtRageUtil.preferences.getInt("NUMBER_SAVED_CALIBRATIONS", 0));
        assertEquals("Light hand", ArtRageUtil.preferences.getString("SAVED_CALIBRATION_TITLE_1", ""));
        assertEquals(0, ArtRageUtil.preferences.getInt("TOUCH_CALIBRATION_TYPE", -1));
        float offset = ArtRageUtil.preferences.getFloat("TOUCH_CALIBRATION_OFFSET", -1);
        float amplitude = ArtRageUtil.preferences.getFloat("TOUCH_CALIBRATION_AMPLITUDE", -1);
        // Presses are later scaled as (p - offset) / amplitude; with pressures from 0.10 to 0.99,
        // an offset near 0.1 and an amplitude near 0.85 map that span to roughly 0 to 1.
        assertEquals(0.1f, offset, 0.02f);
        assertEquals(0.85f, amplitude, 0.05f);

        leaveSettings(settings);
        main.findViewById(R.id.canvasImageContainer).dispatchTouchEvent(fingerEvent(MotionEvent.ACTION_DOWN, 0.6f));
        // Worked through: with offset 0.1 and amplitude 0.85, a press of 0.6 is stored in entry 3
        // of the down event as (0.6 - 0.1) / 0.85, about 0.588.
        assertEquals((0.6f - offset) / amplitude, main.mainView.lastDownEvent[3], 0.0001f);
    }

    @Test
    public void savedCalibrationsAreRenamedDeletedAndTheNextOneUsed() {
        savedCalibration("Soft", 1000L, 0.2f, 0.5f);
        savedCalibration("Firm", 2000L, 0.3f, 0.6f);
        // Soft, in slot 0, is selected by its time of 1000, with touch pressure on and calibration
        // type 0, so a saved calibration is in use.
        ArtRageUtil.preferences.edit().putBoolean("USE_TOUCH_PRESSURE", true).putInt("TOUCH_CALIBRATION_TYPE", 0)
                .putLong("SELECTED_CALIBRATION", 1000L).commit();
        ActivityController<CustomPreferenceActivity> settings = openSettings();
        ActivityController<SavedCalibrationListActivity> saved = openFromSettings(settings, "SAVED_CALIBRATIONS", SavedCalibrationListActivity.class);
        ListView list = saved.get().findViewById(R.id.saved_calibration_list);
        assertEquals(2, list.getAdapter().getCount());

        // Row 1 is Firm, which is in slot 1.
        View firm = list.getChildAt(1);
        firm.findViewById(R.id.single_calibration_edit).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.change_calibration_title)).setText("Very firm");
        tapOk(rename);
        assertEquals("Very firm", ArtRageUtil.preferences.getString("SAVED_CALIBRATION_TITLE_1", ""));
        // only the letter case changes: no clash with itself, the calibration keeps its slot
        AppStart.idleUntil(() -> true, 0);
        list.getChildAt(1).findViewById(R.id.single_calibration_edit).performClick();
        rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.change_calibration_title)).setText("VERY FIRM");
        tapOk(rename);
        assertEquals(2, ArtRageUtil.preferences.getInt("NUMBER_SAVED_CALIBRATIONS", 0));
        assertEquals("VERY FIRM", ArtRageUtil.preferences.getString("SAVED_CALIBRATION_TITLE_1", ""));

        // Deleting Soft in row 0 moves Firm to slot 0, lowers the count to 1 and moves the
        // selection to Firm's time, 2000.
        list.getChildAt(0).findViewById(R.id.single_calibration_delete).performClick();
        tapOk(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, ArtRageUtil.preferences.getInt("NUMBER_SAVED_CALIBRATIONS", 0));
        assertEquals("VERY FIRM", ArtRageUtil.preferences.getString("SAVED_CALIBRATION_TITLE_0", ""));
        assertEquals(2000L, ArtRageUtil.preferences.getLong("SELECTED_CALIBRATION", -1));
        backToSettings(settings, saved);

        leaveSettings(settings);
        main.findViewById(R.id.canvasImageContainer).dispatchTouchEvent(fingerEvent(MotionEvent.ACTION_DOWN, 0.6f));
        // Firm's values now scale presses: (0.6 - 0.3) / 0.6 = 0.5.
        assertEquals((0.6f - 0.3f) / 0.6f, main.mainView.lastDownEvent[3], 0.0001f);
    }

    @Test
    public void renamingACalibrationToBlanksKeepsItsTitle() {
        savedCalibration("Soft", 1000L, 0.2f, 0.5f);
        ActivityController<CustomPreferenceActivity> settings = openSettings();
        ActivityController<SavedCalibrationListActivity> saved = openFromSettings(settings, "SAVED_CALIBRATIONS", SavedCalibrationListActivity.class);
        ListView list = saved.get().findViewById(R.id.saved_calibration_list);
        list.getChildAt(0).findViewById(R.id.single_calibration_edit).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.change_calibration_title)).setText("  ");
        tapOk(rename);

        // a blank title is not taken: the stored title stays and the row still shows it
        assertEquals("Soft", ArtRageUtil.preferences.getString("SAVED_CALIBRATION_TITLE_0", ""));
        AppStart.idleUntil(() -> true, 0);
        // The list still has its one row, showing the old title.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Soft", ((TextView) list.getChildAt(0).findViewById(R.id.calibration_title)).getText().toString());
    }

    @Test
    public void calibrationWithoutPressureLevelsOffersToTryAgain() throws InterruptedException {
        ActivityController<CustomPreferenceActivity> settings = openSettings();
        ActivityController<CalibrationActivity> calibration = openFromSettings(settings, "CALIBRATE", CalibrationActivity.class);
        // The info button starts the screen about touch pressure.
        calibration.get().findViewById(R.id.calibration_info_button).performClick();
        assertEquals(AboutTouchPressureActivity.class.getName(), shadowOf(calibration.get()).getNextStartedActivity().getComponent().getClassName());

        // A constant 0.3 pressure gives no levels to calibrate from, so the dialog offers to try
        // again.
        drawUntilCalibrated(calibration.get(), false);
        AppStart.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
        AlertDialog didntWork = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.try_again), didntWork.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        tapOk(didntWork);
        // Try again resets the screen, with the done flag off and the pressed time back to 0;
        // nothing is stored as done and no calibration is saved.
        assertFalse(calibration.get().calibrationDone);
        assertEquals(0, calibration.get().pressedDuration);
        assertFalse(ArtRageUtil.preferences.getBoolean("TOUCH_CALIBRATION_DONE", false));
        assertEquals(0, ArtRageUtil.preferences.getInt("NUMBER_SAVED_CALIBRATIONS", 0));
    }
}
