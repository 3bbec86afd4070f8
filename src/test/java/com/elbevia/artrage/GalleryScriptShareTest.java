/*
 * A Robolectric test of saving and sharing the script that is recorded with a painting. From the
 * gallery, the new-painting screen is opened with script recording switched on. Its result goes
 * back to the painting screen through the gallery, and a stroke is painted and saved as Recorded.
 * The gallery is then opened again, and the painting's long-press share menu first saves the
 * script as Recorded.arscript in the scripts folder and then shares it through a chooser with the
 * type file/arscript.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elbevia.artrage.oils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The gallery's share of a painting's recorded script. A class of its own: the painting screen of
 * this test goes on saving its recorded painting into the gallery of a test after it in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryScriptShareTest {

    @Test
    public void shareSavesAndSharesTheRecordedScript() {
        MainActivity main = GalleryTest.twoPaintings();
        GalleryActivity gallery = GalleryTest.openGallery(main);
        gallery.findViewById(R.id.new_painting1).performClick();
        // The gallery starts the new-painting screen for request 5, and the result is delivered to
        // the gallery by hand.
        IntentForResult started = GalleryTest.startedFor(gallery, 5);
        NewPaintingActivity screen = Robolectric.buildActivity(NewPaintingActivity.class, started.intent).setup().get();
        screen.findViewById(R.id.recordScript).performClick();
        screen.findViewById(R.id.done_button).performClick();
        shadowOf(gallery).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        GalleryTest.handBack(main, gallery);
        // Recording only starts on the new canvas, so the test waits up to 5 s for the canvas to
        // be shown and for currentTask to be -1 before painting.
        AppStart.idleUntil(() -> main.mainView.currentTask == -1 && main.mainView.findViewById(R.id.canvasImageContainer).isShown(), 5000);
        GalleryTest.stroke(main, 0);
        GalleryTest.saveAs(main, "Recorded");
        gallery = GalleryTest.openGallery(main);
        // Recorded is the newest painting, so it is first in the date-sorted grid.
        assertEquals("Recorded", GalleryTest.gridNames(gallery).get(0));

        // Menu item 2 opens the share options; option 2 saves the script and option 3 shares it.
        GalleryTest.longPressMenu(gallery, 0, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppStart.backgroundDone();
        // The script is named after the painting and saved in MainActivity's scripts folder.
        File script = new File(MainActivity.getScriptsDir(), "Recorded.arscript");
        assertTrue(script.length() > 0);

        GalleryTest.longPressMenu(gallery, 0, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        AppStart.backgroundDone();
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("file/arscript", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".arscript"));
    }
}
