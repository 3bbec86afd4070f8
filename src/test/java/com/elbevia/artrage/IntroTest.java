/*
 * Runs the painting screen under Robolectric and checks its first-open behaviour. The first open
 * starts the intro pager and writes the FIRST_TIME_OPEN preference as false. A second open in the
 * same test starts nothing. On the intro, each tap on the page layout turns the pager one item on,
 * and the fourth tap ends the intro.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import com.elbevia.artrage.oils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The intro the painting screen shows on the program's first open. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void firstOpenShowsTheFourIntroPagesThatATapTurnsToTheEnd() {
        MainActivity main = AppStart.paintingScreen(null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroPagerActivity.class.getName(), started.getComponent().getClassName());
        // The preference defaults to true when absent, so reading false proves the painting screen
        // stored the flag during its first open.
        assertFalse(ArtRageUtil.preferences.getBoolean("FIRST_TIME_OPEN", true));

        IntroPagerActivity intro = Robolectric.buildActivity(IntroPagerActivity.class, started).setup().visible().get();
        assertEquals(4, ((LinearLayout) intro.findViewById(R.id.page_indicator_dot_container)).getChildCount());
        // After the n-th tap the pager shows item n. The fourth tap therefore reaches item 4, the
        // page after the four dotted ones, and only then is the activity finishing.
        for (int page = 1; page <= 4; page++) {
            assertFalse(intro.isFinishing());
            intro.pager.findViewById(R.id.intro_page_layout).performClick();
            AppStart.idleUntil(() -> true, 0);
            assertEquals(page, intro.pager.getCurrentItem());
        }
        // the blank page after the last one ends the intro
        assertTrue(intro.isFinishing());
    }

    @Test
    public void laterOpensShowNoIntro() {
        MainActivity first = AppStart.paintingScreen(null);
        // Takes the intro request off the queue so that the null check below sees only what the
        // second open starts. The first open has already stored the flag.
        shadowOf(first).getNextStartedActivity();
        MainActivity again = AppStart.paintingScreen(null);
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
