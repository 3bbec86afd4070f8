/*
 * Robolectric tests of the gallery, along with static helpers that the other gallery and
 * full-screen tests use as well. The helpers drive the painting screen like a user: they paint a
 * stroke, save under a name, open the gallery through the system menu as request 14, and find a
 * screen started for a request code. Robolectric does not pass results between activities, so each
 * test delivers them itself with onActivityResult or receiveResult, down the chain from the
 * gallery, the crop screen or the picker to the painting screen. The tests work the grid through
 * its menu, its long-press menu and its buttons, and check the files on disk, the grid's order,
 * the previews, the dialogs and the intents that were started.
 */
package com.elbevia.artrage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elbevia.artrage.oils.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The gallery of saved paintings, opened from the painting screen's system menu. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** The gallery intent MainActivity started, to hand the gallery's result back with. */
    static Intent galleryIntent;

    /** A finger stroke across the canvas, dy pixels below its middle. */
    static void stroke(MainActivity main, int dy) {
        // The stroke begins 200 px left of the canvas middle and moves 20 times by 20 px, so it
        // ends 200 px right of the middle; on a 1080 px wide canvas it goes from 340 to 740.
        View canvas = main.mainView.findViewById(R.id.canvasImageContainer);
        long t = SystemClock.uptimeMillis();
        int x = canvas.getWidth() / 2 - 200, y = canvas.getHeight() / 2 + dy;
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x + i * 20, y, 0));
            // After each move the test waits up to 50 ms, giving the painting screen time to draw
            // that part of the stroke.
            AppStart.idleUntil(() -> true, 50);
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x + 400, y, 0));
        // Waits up to 5 s until currentAction is back to 0 before the stroke counts as done.
        AppStart.idleUntil(() -> main.mainView.currentAction == 0, 5000);
    }

    /** The system menu's "save as" with the given name. */
    static void saveAs(MainActivity main, String name) {
        // Save as is a button in the system menu, so the menu has to be opened first.
        main.findViewById(R.id.ic_system).performClick();
        AppStart.idleUntil(() -> true, 0);
        main.findViewById(R.id.ic_save_painting_as).performClick();
        AppStart.idleUntil(() -> true, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.paintingNameCheck)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The file may show up after the task ends or before it, so the test waits for both, up to
        // 10 s.
        AppStart.idleUntil(() -> main.mainView.currentTask == -1 && painting(name).exists(), 10000);
    }

    /** The painting screen with the paintings Alpha (one stroke) and Beta (two strokes) saved. */
    static MainActivity twoPaintings() {
        MainActivity main = AppStart.paintingScreen(null);
        // The strokes are added to one canvas, so Alpha has only the upper stroke, while Beta,
        // saved later, has both.
        stroke(main, -100);
        saveAs(main, "Alpha");
        stroke(main, 100);
        saveAs(main, "Beta");
        return main;
    }

    static File painting(String name) {
        // The name is appended to saveDir as it is, so saveDir has to end with a path separator.
        return new File(ArtRageUtil.saveDir + name + ".ptg");
    }

    /** The next screen the activity started for the request code, waiting for it a while. */
    static IntentForResult startedFor(Activity activity, int requestCode) {
        // An array of one element, because the lambda cannot assign to a local variable.
        IntentForResult[] found = {null};
        AppStart.idleUntil(() -> {
            // Takes the started activities off the queue one at a time and drops those with other
            // request codes, so they are no longer there for a later call; found[0] stays null,
            // and the loop goes on until one matches or the queue is empty.
            for (IntentForResult next; found[0] == null
                    && (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                found[0] = next.requestCode == requestCode ? next : null;
            }
            return found[0] != null;
        }, 10000);
        // If no start matched while idleUntil waited, the result is null.
        return found[0];
    }

    /** The system menu's gallery button, and the gallery it starts (request 14). */
    static GalleryActivity openGallery(MainActivity main) {
        main.findViewById(R.id.ic_system).performClick();
        AppStart.idleUntil(() -> true, 0);
        main.findViewById(R.id.ic_gallery).performClick();
        AppStart.idleUntil(() -> true, 0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may be left over from an earlier step, so it is used only if it is
        // showing and is a list.
        if (prompt.isShowing() && shadowOf(prompt).getItems() != null) {
            // Asked whether to save first: the paintings are saved already.
            shadowOf(prompt).clickOnItem(1);
        }
        // The intent is kept in the static field galleryIntent and is used to build the gallery.
        galleryIntent = startedFor(main, 14).intent;
        // The painting screen's own scan of the gallery folder ends before the gallery opens.
        AppStart.backgroundDone();
        // The gallery is built from the painting screen's own intent, so it gets the extras that
        // screen sent.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, galleryIntent).setup().get();
        // Waits for the background work left after the gallery's setup before the gallery is
        // returned.
        AppStart.backgroundDone();
        return gallery;
    }

    static GridView grid(GalleryActivity gallery) {
        return gallery.findViewById(R.id.gallery_grid);
    }

    /** The names the grid shows, in its order. */
    static List<String> gridNames(GalleryActivity gallery) {
        List<String> names = new ArrayList<>();
        GridView grid = grid(gallery);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each item of the adapter is an ImageItem2, and its base name is the painting's name
            // without the .ptg extension.
            names.add(((ImageItem2) grid.getAdapter().getItem(i)).getBaseName());
        }
        return names;
    }

    /** Long-presses the grid's painting at pos and picks the menu item. */
    static void longPressMenu(GalleryActivity gallery, int pos, int item) {
        GridView grid = grid(gallery);
        // Calls the long-click listener directly with the cell at pos and pos as the id, which
        // opens the painting's menu. The tests here use item 0 to open, 1 to rename, 2 to share, 4
        // to rotate, 6 to duplicate and 7 to delete.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(pos), pos, pos);
        AppStart.idleUntil(() -> true, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppStart.idleUntil(() -> true, 0);
    }

    static void pressOk() {
        // Confirms the newest dialog; callers use it for delete and duplicate, and to choose a
        // picture in the import dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The gallery finishes with its result, which MainActivity receives as the answer to request 14. */
    static void handBack(MainActivity main, Activity gallery) {
        assertTrue(gallery.isFinishing());
        // The gallery's result is delivered as the answer to request 14, which is the code
        // openGallery waits for.
        main.onActivityResult(14, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
    }

    /** Whether the bitmap's middle column has paint between the rows from and to. */
    static boolean darkInColumn(Bitmap bitmap, int from, int to) {
        for (int y = from; y < to; y++) {
            // & 0xFF takes the lowest byte of the ARGB pixel, the blue channel; below 0x40 counts
            // as paint, so white (0xFF) does not and the test blue 0xFF2040C0 (0xC0) does not
            // either.
            if ((bitmap.getPixel(bitmap.getWidth() / 2, y) & 0xFF) < 0x40) {
                return true;
            }
        }
        return false;
    }

    static long[] dimensions(BaseActivity activity, String name) {
        // Asks the activity for the width and height of the painting file, in that order, as the
        // rotate tests compare them.
        return activity.GetPaintingDimensions(painting(name).getPath());
    }

    @Test
    public void theGridShowsTheSavedPaintingsNewestFirstWithTheirPreviews() throws Exception {
        MainActivity main = twoPaintings();
        GalleryActivity gallery = openGallery(main);
        // Waits up to 5 s for both cells and for Alpha's preview, which is set as the cell's
        // background.
        AppStart.idleUntil(() -> grid(gallery).getChildCount() == 2
                && grid(gallery).getChildAt(1).findViewById(R.id.preview).getBackground() != null, 5000);

        // The grid is sorted by date, newest first, and Beta was saved after Alpha.
        assertEquals(Arrays.asList("Beta", "Alpha"), gridNames(gallery));
        // Alpha's one stroke lies above the middle of its preview, Beta's second one below it.
        Bitmap alpha = ((BitmapDrawable) grid(gallery).getChildAt(1).findViewById(R.id.preview).getBackground()).getBitmap();
        Bitmap beta = ((BitmapDrawable) grid(gallery).getChildAt(0).findViewById(R.id.preview).getBackground()).getBitmap();
        assertTrue(darkInColumn(alpha, 0, alpha.getHeight() / 2));
        assertFalse(darkInColumn(alpha, alpha.getHeight() / 2, alpha.getHeight()));
        assertTrue(darkInColumn(beta, beta.getHeight() / 2, beta.getHeight()));
        // Passing true to getPreviewFile gives the path of the small preview; false gives the full
        // one that the rotate test reads.
        assertTrue(new File(MainActivity.getPreviewFile(painting("Alpha"), true)).exists());
        // Two paintings are too few for the size warning.
        assertEquals(View.GONE, gallery.findViewById(R.id.gallery_size_warning_layout).getVisibility());
        AppStart.screenshot(gallery.getWindow().getDecorView(), "gallery");
    }

    @Test
    public void moreThan150PaintingsShowTheSizeWarning() throws Exception {
        MainActivity main = AppStart.paintingScreen(null);
        saveAs(main, "Alpha");
        // Copies of the saved painting made earlier, so that the gallery opens at Alpha, the newest.
        for (int i = 1; i <= 150; i++) {
            // Copy i is dated i seconds before Alpha, so Alpha stays the newest and Alpha150 is
            // the oldest, 151 paintings in all.
            ArtRageUtil.copyFile(painting("Alpha"), painting("Alpha" + i));
            painting("Alpha" + i).setLastModified(painting("Alpha").lastModified() - 1000 * i);
        }
        GalleryActivity gallery = openGallery(main);

        assertEquals(151, grid(gallery).getCount());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.gallery_size_warning_layout).getVisibility());
        gallery.findViewById(R.id.size_warning_info).performClick();
        // The warning's info dialog gives the actual count, 151.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("151 paintings"));
    }

    @Test
    public void renameFromTheMenuRenamesTheFileAndItsPreviews() {
        GalleryActivity gallery = openGallery(twoPaintings());
        longPressMenu(gallery, 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.paintingNameCheck);
        // The rename dialog starts with the painting's current name.
        assertEquals("Alpha", name.getText().toString());
        name.setText("Gamma");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true, 0);

        assertFalse(painting("Alpha").exists());
        assertTrue(painting("Gamma").exists());
        assertTrue(new File(MainActivity.getPreviewFile(painting("Gamma"), true)).exists());
        assertEquals(Arrays.asList("Beta", "Gamma"), gridNames(gallery));
    }

    @Test
    public void shareSavesAJpegToPicturesAndSharesAJpeg() {
        GalleryActivity gallery = openGallery(twoPaintings());
        longPressMenu(gallery, 1, 2);
        // In the share options, item 0 saves a JPEG to the public Pictures folder and item 1
        // shares one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppStart.idleUntil(() -> true, 0);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The export is named after the painting with the suffix _001, and nothing else is in
        // Pictures.
        assertArrayEquals(new String[] {"Alpha_001.jpg"}, pictures.list());
        assertEquals(gallery.getString(R.string.saved_to_pictures), ShadowToast.getTextOfLatestToast());

        longPressMenu(gallery, 1, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AppStart.idleUntil(() -> true, 0);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertEquals("Alpha_001.jpg", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        // The shared JPEG is written to ArtRage/Shared on external storage, and the send intent's
        // stream points to it.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ArtRage/Shared/Alpha_001.jpg").length() > 0);
    }

    @Test
    public void aTakenNameAsksBeforeRenamingAndCopiesCountUp() {
        GalleryActivity gallery = openGallery(twoPaintings());
        longPressMenu(gallery, 1, 1);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.paintingNameCheck)).setText("Beta");
        // Beta is taken, so the positive button asks first instead of renaming.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true, 0);
        // "Rename" asks again with the name typed; the paintings stay as they are.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> true, 0);
        assertEquals("Beta", ((EditText) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.paintingNameCheck)).getText().toString());
        assertTrue(painting("Alpha").exists());

        // Duplicates Beta twice: the first suggestion is Beta_Copy, and since that file exists by
        // then, the next one is Beta_Copy2.
        for (String copy : new String[] {"Beta_Copy", "Beta_Copy2"}) {
            longPressMenu(gallery, 0, 6);
            assertEquals(copy, ((EditText) ShadowAlertDialog.getLatestAlertDialog()
                    .findViewById(R.id.paintingNameCheck)).getText().toString());
            pressOk();
            AppStart.backgroundDone();
            assertTrue(painting(copy).exists());
        }
    }

    @Test
    public void aTakenNameWithASpaceAfterItAsksBeforeRenamingOrDuplicating() throws Exception {
        GalleryActivity gallery = openGallery(twoPaintings());
        // The bytes of both files are kept, so the test can show that neither was written.
        byte[] alpha = Files.readAllBytes(painting("Alpha").toPath());
        byte[] beta = Files.readAllBytes(painting("Beta").toPath());
        // Alpha renamed (menu item 1), then duplicated (item 6), to "Beta " with a space after it.
        for (int item : new int[] {1, 6}) {
            longPressMenu(gallery, 1, item);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) dialog.findViewById(R.id.paintingNameCheck)).setText("Beta ");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppStart.backgroundDone();

            // The name is taken once trimmed: the user is asked, and both paintings stay as they were.
            assertEquals(item == 1 ? "rename asks" : "duplicate asks", gallery.getString(R.string.duplicate_item_message),
                    String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            // The ask dialog is cancelled, so the next loop starts from the grid again.
            ShadowAlertDialog.getLatestAlertDialog().cancel();
            assertArrayEquals(alpha, Files.readAllBytes(painting("Alpha").toPath()));
            assertArrayEquals(beta, Files.readAllBytes(painting("Beta").toPath()));
        }
    }

    @Test
    public void aTapPastTheShrunkListLeavesLaterTapsWorking() {
        GalleryActivity gallery = openGallery(twoPaintings());
        // As in a new process, no full-screen view is on its way (an earlier test may have opened one).
        GalleryActivity.openingPaintingPreview = false;
        // The cell view is kept from before the refresh, when it still belonged to Alpha at
        // position 1.
        View alphaCell = grid(gallery).getChildAt(1);
        // Alpha deleted meanwhile, as by a file manager, and the list refreshed from the menu.
        assertTrue(painting("Alpha").delete());
        shadowOf(gallery).clickMenuItem(R.id.action_refresh_gallery);
        AppStart.backgroundDone();
        assertEquals(Arrays.asList("Beta"), gridNames(gallery));

        // A tap on the cell Alpha had, now past the list's end, opens nothing; a tap on Beta then opens it.
        grid(gallery).performItemClick(alphaCell, 1, 1);
        grid(gallery).performItemClick(grid(gallery).getChildAt(0), 0, 0);
        // The tap past the end started nothing, so the next start for a result is the one from the
        // tap on Beta.
        IntentForResult started = shadowOf(gallery).getNextStartedActivityForResult();
        assertNotNull("the tap on Beta opens the full-screen view", started);
        assertEquals(FullScreenViewActivity.class.getName(), started.intent.getComponent().getClassName());
        // The position extra is Beta's new index, 0, in the shrunk list.
        assertEquals(0, started.intent.getIntExtra("position", -1));
    }

    @Test
    public void rotateTurnsThePaintingInTheBackgroundWithProgress() {
        GalleryActivity gallery = openGallery(twoPaintings());
        long[] before = dimensions(gallery, "Alpha");
        // the grid's small previews are made
        AppStart.idleUntil(() -> grid(gallery).getChildCount() == 2
                && grid(gallery).getChildAt(1).findViewById(R.id.preview).getBackground() != null, 5000);
        // Item 4 turns the painting and shows a progress dialog titled with rotate_painting.
        longPressMenu(gallery, 1, 4);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.rotate_painting), shadowOf(progress).getTitle());
        AppStart.idleUntil(() -> !progress.isShowing(), 5000);

        // After the dialog closes, its progress is 100, the end value.
        assertEquals(100, progress.getProgress());
        // A quarter turn swaps width and height in the file.
        assertArrayEquals(new long[] {before[1], before[0]}, dimensions(gallery, "Alpha"));
        // the full preview the full-screen view shows: the whole painting, turned
        BitmapFactory.Options full = new BitmapFactory.Options();
        full.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(MainActivity.getPreviewFile(painting("Alpha"), false), full);
        // inJustDecodeBounds reads only the size of the full preview, which has to match the
        // painting's turned size.
        assertArrayEquals(new long[] {before[1], before[0]}, new long[] {full.outWidth, full.outHeight});
    }

    @Test
    public void duplicateCopiesThePaintingAndKeepsItsSource() {
        GalleryActivity gallery = openGallery(twoPaintings());
        // Item 6 suggests the source name with _Copy added.
        longPressMenu(gallery, 1, 6);
        assertEquals("Alpha_Copy", ((EditText) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(R.id.paintingNameCheck)).getText().toString());
        pressOk();
        AppStart.idleUntil(() -> painting("Alpha_Copy").exists() && grid(gallery).getCount() == 3, 5000);

        // A copy of the file has the same length as its source.
        assertEquals(painting("Alpha").length(), painting("Alpha_Copy").length());
        assertEquals(Arrays.asList("Beta", "Alpha", "Alpha_Copy"), gridNames(gallery));
    }

    @Test
    public void deleteRemovesTheFileAndItsPlace() {
        GalleryActivity gallery = openGallery(twoPaintings());
        // Beta is at position 0, and item 7 deletes it once confirmed.
        longPressMenu(gallery, 0, 7);
        pressOk();
        AppStart.idleUntil(() -> true, 0);

        assertFalse(painting("Beta").exists());
        assertEquals(Arrays.asList("Alpha"), gridNames(gallery));
    }

    @Test
    public void openFromTheMenuShowsThePaintingFullScreen() {
        GalleryActivity gallery = openGallery(twoPaintings());
        // Item 0 opens the painting in full screen for request 17, with the painting's grid
        // position as an extra.
        longPressMenu(gallery, 1, 0);
        IntentForResult started = startedFor(gallery, 17);

        assertEquals(FullScreenViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.intent.getIntExtra("position", -1));
    }

    @Test
    public void sortByNameOrDateFromTheMenuAndTheListButton() {
        GalleryActivity gallery = openGallery(twoPaintings());
        shadowOf(gallery).clickMenuItem(R.id.action_sort_by_name);
        assertEquals(Arrays.asList("Alpha", "Beta"), gridNames(gallery));
        shadowOf(gallery).clickMenuItem(R.id.action_sort_by_date);
        assertEquals(Arrays.asList("Beta", "Alpha"), gridNames(gallery));

        // The list button shows a dialog with a list of sort options, and row 1 sorts by name.
        gallery.findViewById(R.id.refresh_list1).performClick();
        AppStart.idleUntil(() -> true, 0);
        ListView options = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        options.performItemClick(options.getChildAt(1), 1, 1);
        assertEquals(Arrays.asList("Alpha", "Beta"), gridNames(gallery));
        // The choice is stored as SORT_GALLERY_BY = 1; the 2 passed here is returned only when the
        // key is missing.
        assertEquals(1, ArtRageUtil.preferences.getInt("SORT_GALLERY_BY", 2));
    }

    @Test
    public void theNewPaintingButtonHandsTheNewPaintingScreensChoiceToThePaintingScreen() {
        MainActivity main = twoPaintings();
        GalleryActivity gallery = openGallery(main);
        gallery.findViewById(R.id.new_painting1).performClick();
        // The new-painting button starts the new-painting screen for request 5.
        IntentForResult started = startedFor(gallery, 5);
        NewPaintingActivity screen = Robolectric.buildActivity(NewPaintingActivity.class, started.intent).setup().get();
        AppStart.idleUntil(() -> true, 500);
        screen.findViewById(R.id.done_button).performClick();
        // The painting name is read from the screen, so the test can wait for the painting screen
        // to switch to name.ptg.
        String name = ((TextView) screen.findViewById(R.id.paintintName)).getText().toString();
        shadowOf(gallery).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The gallery forwards 5 as REQUEST_CODE in its own result.
        assertEquals(5, shadowOf(gallery).getResultIntent().getIntExtra("REQUEST_CODE", -1));
        handBack(main, gallery);
        AppStart.idleUntil(() -> (name + ".ptg").equals(ArtRageUtil.currentName), 5000);

        // The new canvas is blank where Beta had its strokes.
        assertFalse(darkInColumn(main.mainView.mBitmap, 0, main.mainView.mBitmap.getHeight()));
    }

    @Test
    public void theNewPaintingMenuItemAsksForANameOnThePaintingScreen() {
        MainActivity main = twoPaintings();
        GalleryActivity gallery = openGallery(main);
        // This menu item finishes the gallery at once, and the name dialog then appears on the
        // painting screen.
        shadowOf(gallery).clickMenuItem(R.id.action_new_painting);
        assertTrue(gallery.isFinishing());
        AppStart.idleUntil(() -> true, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.paintingNameCheck)).setText("Fresh");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idleUntil(() -> "Fresh.ptg".equals(ArtRageUtil.currentName), 5000);
    }

    /** A picture, 400 x 300 in one blue. */
    static Bitmap photo() {
        // A known size and a single color let the import tests check the canvas size and one pixel
        // exactly.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2040C0);
        return bitmap;
    }

    /** The crop screen MainActivity starts for an imported image, confirmed as it is. */
    static void cropAsItIs(MainActivity main) {
        // The painting screen starts the crop screen for request 15, and its result is delivered
        // back by hand.
        IntentForResult started = startedFor(main, 15);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, started.intent).setup().get();
        crop.findViewById(R.id.button_crop_ok).performClick();
        main.onActivityResult(15, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** The painting screen shows the picture as a new painting named after its file. */
    static void assertImported(MainActivity main, String file) {
        // The painting's name is the file name up to its last dot plus .ptg, so beach.png becomes
        // beach.ptg; a name without a dot makes substring throw.
        String name = file.substring(0, file.lastIndexOf('.')) + ".ptg";
        AppStart.idleUntil(() -> name.equals(ArtRageUtil.currentName), 10000);
        Bitmap canvas = main.mainView.mBitmap;
        // The middle pixel has to be exactly the photo's blue, so the picture fills the canvas
        // unscaled in color.
        assertEquals(0xFF2040C0, canvas.getPixel(canvas.getWidth() / 2, canvas.getHeight() / 2));
        // The canvas takes the picture's size, 400 x 300.
        assertArrayEquals(new long[] {400, 300}, main.mainView.mActivityCallback.getCurrentCanvasSize());
    }

    @Test
    public void importAnImageFromTheGalleryAsANewPainting() throws Exception {
        MainActivity main = twoPaintings();
        GalleryActivity gallery = openGallery(main);
        // The photo is written as a PNG under DCIM, and its file URI is later returned as the
        // picked picture.
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "beach.png");
        photo.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(photo)) {
            photo().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        gallery.findViewById(R.id.import_painting1).performClick();
        AppStart.idleUntil(() -> true, 0);
        // The positive button of the import dialog picks a picture; the negative one takes a
        // photo, as the camera test shows.
        pressOk();
        // Picking a picture is a GET_CONTENT request with code 10.
        IntentForResult pick = startedFor(gallery, 10);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(gallery).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        handBack(main, gallery);
        cropAsItIs(main);

        assertImported(main, photo.getName());
        assertArrayEquals(new long[] {400, 300}, main.mainView.mActivityCallback.getCurrentCanvasSize());
    }

    @Test
    public void takeAPhotoAsANewPaintingAfterTheCameraIsAllowed() throws Exception {
        MainActivity main = twoPaintings();
        GalleryActivity gallery = openGallery(main);
        gallery.findViewById(R.id.import_painting1).performClick();
        AppStart.idleUntil(() -> true, 0);
        // The negative button chooses the camera, which first needs the camera permission,
        // requested with code 103.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idleUntil(() -> true, 0);
        assertEquals(103, shadowOf(gallery).getLastRequestedPermission().requestCode);
        shadowOf(gallery.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric does not answer the request, so the test grants the permission and calls the
        // result handler itself.
        gallery.onRequestPermissionsResult(103, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // After the grant, the capture is started for request 11 with EXTRA_OUTPUT set to a media
        // store entry.
        IntentForResult capture = startedFor(gallery, 11);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // The camera app writes the photo where the media store's entry points.
        try (OutputStream out = gallery.getContentResolver().openOutputStream(output)) {
            photo().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data, since the photo is already at the output URI.
        shadowOf(gallery).receiveResult(capture.intent, Activity.RESULT_OK, null);
        handBack(main, gallery);
        cropAsItIs(main);

        // The DATA column of the media store entry gives the file path, whose name the imported
        // painting takes.
        try (Cursor entry = main.getContentResolver().query(output, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            entry.moveToFirst();
            assertImported(main, new File(entry.getString(0)).getName());
        }
    }
}
