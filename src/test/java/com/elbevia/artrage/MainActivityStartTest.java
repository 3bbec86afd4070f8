package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.elbevia.artrage.oils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The program's start: the launcher with the storage permissions granted, as a user starts it.
 * The README's start command runs this test; it writes target/start.png and prints its path.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void startShowsThePaintingScreenSetUpThroughTheEngine() throws Exception {
        MainActivity activity = AppStart.paintingScreen(null);
        MainView view = activity.mainView;

        assertTrue(view.isShown());
        assertEquals(View.VISIBLE, view.toolPod.getVisibility());
        assertEquals(View.VISIBLE, view.colourPod.getVisibility());
        assertNotNull(view.findViewById(R.id.ic_undo));
        assertNotNull(view.findViewById(R.id.ic_layers));
        long[] size = view.mActivityCallback.getCurrentCanvasSize();
        assertTrue(size[0] > 0 && size[1] > 0);
        assertEquals(size[0], view.mBitmap.getWidth());

        File png = AppStart.screenshot(activity.getWindow().getDecorView(), "start");
        System.out.println("Painting screen: " + png.getAbsolutePath());
    }
}
