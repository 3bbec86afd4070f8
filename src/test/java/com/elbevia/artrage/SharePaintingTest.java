/*
 * Drives the painting screen's Share menu under Robolectric and checks both of its outputs against
 * the painting on screen. share() paints a stroke on a new painting, opens Share, accepts the save
 * prompt and waits for the save, then picks an entry from the share list. Each test then inspects
 * either the chooser intent or the Pictures folder. The JPEG's pixels are compared with the canvas
 * flattened onto white, with some tolerance.
 */
package com.elbevia.artrage;

import static com.elbevia.artrage.NewPaintingTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.elbevia.artrage.oils.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Share from the painting screen's menu: a JPEG to Pictures, or a JPEG through the chooser. */
@RunWith(RobolectricTestRunner.class)
public class SharePaintingTest {

    MainActivity main;

    @Before
    public void freshPreferences() {
        // The static preferences field outlives a single test, so before each one it is pointed at
        // the current application's default preferences.
        ArtRageUtil.preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Menu, Share on an unsaved painting: saved first, then the share choices, one picked. */
    void share(int choice) {
        main = AppStart.paintingScreen(null);
        NewPaintingTest.stroke(main);
        SavePaintingTest.menu(main, R.id.ic_share);
        // The painting has never been saved, so Share asks to save it first; the positive button
        // accepts.
        press(DialogInterface.BUTTON_POSITIVE);   // Save painting
        SavePaintingTest.waitForSave(main);
        // The save must have written the painting under its current name before the share list is
        // used.
        assertTrue(new File(ArtRageUtil.saveDir, ArtRageUtil.currentName).exists());
        // The share list position picks the output: the tests use 0 for saving to Pictures and 1
        // for the chooser.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        AppStart.idleUntil(() -> true, 0);
    }

    /**
     * Draws the canvas over an opaque white bitmap of the same size, because the JPEG carries no
     * alpha and the tests expect transparent areas to come out white.
     */
    static Bitmap opaque(Bitmap canvas) {
        Bitmap white = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        white.eraseColor(0xFFFFFFFF);
        new android.graphics.Canvas(white).drawBitmap(canvas, 0, 0, null);
        return white;
    }

    /**
     * Sizes must match exactly, then two sample pixels, (1, 1) and the centre, are compared on
     * red, green and blue only (shifts 0, 8 and 16; alpha is skipped). Each channel may differ by
     * up to 11 to allow for JPEG loss, e.g. 200 against 207 passes and 200 against 212 fails.
     */
    static void assertLooksLike(Bitmap expected, Bitmap jpeg) {
        assertEquals(expected.getWidth(), jpeg.getWidth());
        assertEquals(expected.getHeight(), jpeg.getHeight());
        for (int[] p : new int[][] {{1, 1}, {expected.getWidth() / 2, expected.getHeight() / 2}}) {
            int a = expected.getPixel(p[0], p[1]), b = jpeg.getPixel(p[0], p[1]);
            for (int shift = 0; shift < 24; shift += 8) {
                // On failure the message shows both pixels in hex.
                assertTrue(Integer.toHexString(a) + " " + Integer.toHexString(b), Math.abs((a >> shift & 255) - (b >> shift & 255)) < 12);
            }
        }
    }

    @Test
    public void shareJpegHandsTheChooserTheImageThroughTheFileProvider() throws Exception {
        share(1);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is exposed through a content URI whose file name matches the saved painting's
        // name with a .jpg ending.
        assertEquals("content://com.elbevia.artrage.oils/shared/Untitled_001.jpg", stream.toString());
        // Reading through the content resolver checks that the provider really serves the image
        // bytes.
        Bitmap jpeg = BitmapFactory.decodeStream(main.getContentResolver().openInputStream(stream));
        assertLooksLike(opaque(main.mainView.mBitmap), jpeg);
    }

    @Test
    public void saveJpegToPicturesWritesTheImage() {
        share(0);
        // The JPEG in Pictures takes the saved painting's base name.
        File jpeg = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Untitled_001.jpg");
        assertEquals(main.getString(R.string.saved_to_pictures), ShadowToast.getTextOfLatestToast());
        assertLooksLike(opaque(main.mainView.mBitmap), BitmapFactory.decodeFile(jpeg.getPath()));
    }
}
