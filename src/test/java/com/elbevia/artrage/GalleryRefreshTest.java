package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elbevia.artrage.oils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The gallery's refresh. A class of its own: after the other gallery tests in one JVM, their
 * screens' leftovers sometimes reached this test's list.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryRefreshTest {

    @Test
    public void refreshShowsThePaintingsAsTheyAreNow() {
        MainActivity main = GalleryTest.twoPaintings();
        GalleryActivity gallery = GalleryTest.openGallery(main);
        GalleryTest.saveAs(main, "Gamma");
        // Both earlier paintings deleted meanwhile, as by a file manager.
        assertTrue(GalleryTest.painting("Alpha").delete() && GalleryTest.painting("Beta").delete());
        shadowOf(gallery).clickMenuItem(R.id.action_refresh_gallery);
        AppStart.backgroundDone();

        assertEquals(Arrays.asList("Gamma"), GalleryTest.gridNames(gallery));
    }
}
