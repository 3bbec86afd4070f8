/*
 * Robolectric tests of saves made without the menu: the timed save prompt, the save made when the
 * screen pauses, and the exit question after Back. Each test rebinds the shared static
 * preferences, starts a painting screen and usually paints a stroke so that there is unsaved work.
 * engineDirty reads the engine flag that the tests wait on while the painting is stored in the
 * background. Gallery saves are looked for under ArtRageUtil.saveDir and the app's working copy
 * under ArtRageUtil.paintingsDir.
 */
package com.elbevia.artrage;

import static com.elbevia.artrage.NewPaintingTest.click;
import static com.elbevia.artrage.NewPaintingTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elbevia.artrage.oils.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

/** Saving without the menu: the timed prompt, leaving the screen, and Back. */
@RunWith(RobolectricTestRunner.class)
public class SavePromptTest {

    @Before
    public void freshPreferences() {
        ArtRageUtil.preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static boolean engineDirty(MainActivity main) {
        // Reads backbone flag 5 with false as the default; the tests wait for it to turn false
        // once the painting has been stored.
        return main.mainView.mActivityCallback.getBackboneDataFlag(5, false);
    }

    @Test
    public void timedPromptOffersToSaveAndSaves() throws Exception {
        // The prompt is turned on before the screen starts, and the test expects a timer to exist
        // straight after start-up.
        ArtRageUtil.preferences.edit().putBoolean("SAVE_PROMPT", true).commit();
        MainActivity main = AppStart.paintingScreen(null);
        NewPaintingTest.stroke(main);
        View prompt = main.findViewById(R.id.save_prompt_layout);
        assertEquals(View.GONE, prompt.getVisibility());
        assertNotNull(main.savePromptTimer);
        // Runs the scheduled task at once instead of waiting for its timer; the prompt layout must
        // then become visible.
        main.savePromptTask.run();   // ten minutes later
        AppStart.idleUntil(() -> prompt.getVisibility() == View.VISIBLE, 1000);
        AppStart.screenshot(main.getWindow().getDecorView(), "save-prompt");

        click(main.findViewById(R.id.btn_save_prompt));
        SavePaintingTest.waitForSave(main);
        assertEquals(View.GONE, prompt.getVisibility());
        // The prompt's save button writes to the gallery folder under the current name.
        assertTrue(new File(ArtRageUtil.saveDir, ArtRageUtil.currentName).exists());
        assertFalse(main.mainView.isProjectDirty());
    }

    @Test
    public void leavingTheScreenSavesThePaintingInsideTheApp() {
        MainActivity main = AppStart.paintingScreen(null);
        NewPaintingTest.stroke(main);
        // Pausing the activity stores the painting in the app's paintings folder, not the gallery,
        // and reports it with the temporary-save toast.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        AppStart.idleUntil(() -> !engineDirty(main), 5000);
        assertTrue(new File(ArtRageUtil.paintingsDir, ArtRageUtil.currentName).exists());
        assertEquals(main.getString(R.string.save_tmp_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesAnOpenMenuFirstThenAsksToExitAndSaves() {
        MainActivity main = AppStart.paintingScreen(null);
        NewPaintingTest.stroke(main);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        click(main.findViewById(R.id.ic_system));
        // With the menu open, the first Back only closes it, leaving no open pop-up id (0).
        main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        AppStart.idleUntil(() -> true, 0);
        assertEquals(0, main.mainView.currentlyOpenPopUpId);

        // The second Back asks to exit; accepting stores the working file and finishes the
        // activity.
        main.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.exit_message), shadowOf(exit).getMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        AppStart.idleUntil(() -> !engineDirty(main), 5000);
        assertTrue(main.isFinishing());
        assertTrue(new File(ArtRageUtil.paintingsDir, ArtRageUtil.currentName).exists());
    }

    @Test
    public void leavingLongAfterThePromptLastShowedKeepsTheTenMinuteWait() {
        ArtRageUtil.preferences.edit().putBoolean("SAVE_PROMPT", true).commit();
        MainActivity main = AppStart.paintingScreen(null);
        // The prompt last came up thirty days ago: more milliseconds than an int holds.
        main.lastInteraction = new Date().getTime() - 30L * 24 * 60 * 60 * 1000;
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // Waits for the background work started by the pause, which stores the prompt's next
        // delay.
        AppStart.backgroundDone();
        // The stored wait is 600000 ms, ten minutes, even though the thirty-day gap of
        // 2,592,000,000 ms exceeds the int maximum of 2,147,483,647.
        assertEquals(600000, ArtRageUtil.preferences.getInt("SAVE_PROMPT_TIME", -1));

        // Coming back schedules the prompt again.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertNotNull(main.savePromptTask);
        assertTrue(main.savePromptTask.cancel());   // it was scheduled and has not run yet
    }
}
