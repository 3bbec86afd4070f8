/*
 * Checks that OrientationHelper.applyOrientation locks an activity to the orientation its
 * configuration shows: portrait on a tall screen, landscape on a wide one.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The orientation lock that the layer transform and calibration screens apply. */
@RunWith(RobolectricTestRunner.class)
public class OrientationHelperTest {

    private int lockedOrientation(String qualifiers) {
        // The qualifiers are set before the activity is built, so the activity starts in that
        // configuration.
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OrientationHelper.applyOrientation(activity);
        return activity.getRequestedOrientation();
    }

    @Test
    public void locksTheOrientationTheScreenShows() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, lockedOrientation("w400dp-h700dp-port"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, lockedOrientation("w700dp-h400dp-land"));
    }
}
