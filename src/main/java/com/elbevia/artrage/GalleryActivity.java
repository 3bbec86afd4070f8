/*
 * Shows the saved paintings in a grid and lets the user open, rename, share, rotate, duplicate,
 * delete, sort and refresh them, or import an image or take a photo. The shared list
 * ArtRageUtil.entries is the data: the adapter reads it directly, sortBy reorders it in place, and
 * a background PaintingRefreshTask matches it to the files on disk before sorting again on the UI
 * thread. GalleryAdapter2.placeholderName holds the current painting's file name and
 * GalleryAdapter2.instanceCount its index; after each reorder the index is looked up again by name
 * so the grid can scroll to it. Results from the activities started here are passed back to the
 * caller with the request code added, and then the gallery finishes. Most other BaseActivity
 * callbacks are empty here or return fixed values.
 */
package com.elbevia.artrage;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class GalleryActivity extends BaseActivity {
    /**
     * Computed once from the display scale when the class loads, for example 140 * 1.5 = 210;
     * onCreate overwrites it with a fixed 280 on very dense screens.
     */
    public static int PREVIEW_SIZE = (int) (140 * MainActivity.displayScale);

    /**
     * Static so that the static invalidate() can redraw the grid. Each onCreate that gets past the
     * main-view check replaces it.
     */
    static GalleryAdapter2 galleryAdapter;
    /**
     * Set when the current painting's name is not found in the list at creation, so setCurrentPos
     * knows to retry the lookup and scroll.
     */
    boolean resetCurrentPaintingId = false;
    private ItemProvider mActivityCallback;

    /**
     * Guards against starting several full-screen previews from quick repeated taps. This class
     * clears it only when the tapped position is out of range.
     */
    public static boolean openingPaintingPreview = false;

    boolean isLoadingNewPaintingActivity = false;
    boolean loadingEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTitle(R.string.gallery);
        // On these screens the size is fixed rather than scaled: a scale of 3 would give 420, but
        // 280 is used.
        if (MainActivity.displayScale > 2)//higher than xhdpi
        {
            PREVIEW_SIZE = 280;
        }
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            View home = findViewById(android.R.id.home);
            if (home != null) {
                home.setPadding(0, 0, (int) getResources().getDimension(R.dimen.seekbar_padding), 0);
            }
        }
        // Without the main view the gallery closes at once and skips the layout and adapter setup,
        // so the static galleryAdapter keeps whatever value it had before.
        if (MainActivity.mainView == null)
        {
            finish();
        }
        else
            {
            setContentView(R.layout.gallery_layout);

            // Lets the adapter load items by position. Positions outside ArtRageUtil.entries yield
            // null instead of throwing.
            mActivityCallback = new ItemProvider() {

                @Override
                public void onThumbnailReady(int pos) {
                    // The position is ignored; any ready thumbnail redraws the whole grid.
                    galleryAdapter.notifyDataSetChanged();
                }

                @Override
                public ImageItem2 getGalleryItem(int pos) {
                    // The item is built by loadPaintingPreview from the entry's file name, not
                    // taken from the list itself.
                    if (pos >= 0 && pos < ArtRageUtil.entries.size())
                        return loadPaintingPreview(ArtRageUtil.entries.get(pos).getFile().getName());
                    else
                        return null;

                };

            };

            ((GridView) findViewById(R.id.gallery_grid)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
                    showPainting(pos);
                }
            });

            ((GridView) findViewById(R.id.gallery_grid)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                               final int pos, long arg3) {
                    ArtRageUtil.logWarning("long clicked. pos: " + pos);
                    AlertDialog.Builder alert = new AlertDialog.Builder(GalleryActivity.this);
                    alert.setTitle(R.string.options);
                    // The long-menu and short-menu string arrays are joined, and doPaintingAction
                    // treats the index into the joined list as an action number from 0 to 7.
                    // Reordering or resizing either array changes which action a row runs.
                    alert.setItems(ArtRageUtil.concatArrays(getResources().getStringArray(R.array.single_painting_options_long_menu), getResources().getStringArray(
                            R.array.single_painting_options_short_menu)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ArtRageUtil.logWarning("long clicked onClick");
                            doPaintingAction(which, pos);
                        }
                    });
                    alert.setNegativeButton(R.string.cancel, null);
                    // A dialog is not shown for an activity that is already going away.
                    if (!isFinishing()) {
                        alert.show();
                    }

                    // Returning true consumes the long press, so the normal item click does not
                    // also open the painting.
                    return true;
                }
            });

            // The adapter shares the ArtRageUtil.entries list itself. Sorting, adding or removing
            // entries in place shows up after notifyDataSetChanged.
            galleryAdapter = new GalleryAdapter2(this, ArtRageUtil.entries);
            // The adapter gets the name of the current painting, which later lookups use to find
            // its new index after sorting or refreshing.
            GalleryAdapter2.placeholderName = ArtRageUtil.currentName;
            galleryAdapter.setListener(mActivityCallback);

            ((GridView) findViewById(R.id.gallery_grid)).setAdapter(galleryAdapter);

            if (findViewById(R.id.gallery_grid_container) != null)
            {
                (findViewById(R.id.gallery_grid_container)).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                               int oldRight, int oldBottom) {
                        // Every layout change of the container recomputes the column width from
                        // its current pixel width.
                        updateGridWidth(right - left);
                    }
                });
            }

            // A result of -1 means the current painting is not in the list yet. This is recorded
            // so setCurrentPos can look it up again later.
            GalleryAdapter2.instanceCount = getIndexByName(GalleryAdapter2.placeholderName);
            galleryAdapter.notifyDataSetChanged();
            if (GalleryAdapter2.instanceCount == -1) {
                resetCurrentPaintingId = true;
            }
            // Applies the saved sort order, which defaults to 2 (by date). sortBy also writes the
            // value back and scrolls to the current painting.
            sortBy(ArtRageUtil.preferences.getInt("SORT_GALLERY_BY", 2), true);
        }
    }

    /**
     * Maps an index in the joined option list to an action. Rename and duplicate get an empty
     * name, share gets mode 0, and rotations are -90, 90 and 180 degrees. Any index outside 0 to 7
     * does nothing.
     */
    private void doPaintingAction(int which, int pos) {
        switch (which) {
            case 0:
                showPainting(pos);
                break;
            case 1: {
                renamePainting(pos, "");
                break;
            }
            case 2:
                sharePainting(pos, 0);
                break;
            case 3: {
                rotatePainting(pos, -90);
                break;
            }
            case 4: {
                rotatePainting(pos, 90);
                break;
            }
            case 5: {    //rotate 180
                rotatePainting(pos, 180);
                break;
            }

            case 6: {
                duplicatePainting(pos, "");
                break;
            }
            case 7:
                deletePainting(pos);
                break;
        }
    }

    @Override
    void updateGalleryAdapter(int position) {
        if (galleryAdapter != null) {
            galleryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    void afterRenameFile(int pos, File content) {
        galleryAdapter.notifyDataSetChanged();
    }

    @Override
    void showToast(final int res) {
        // Posting to the UI thread lets callers on background threads show a toast.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(GalleryActivity.this, res, Toast.LENGTH_LONG).show();

            }
        });
    }

    @Override
    void showToast(final String res) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(GalleryActivity.this, res, Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Returns true when every character is a digit by Character.isDigit, which also accepts
     * non-ASCII digits. For example, "0123" gives true and "12a" gives false. An empty string
     * gives true because the loop never runs.
     */
    public static boolean isNumeric(String str) {

        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) {
                return false;
            }
        }

        return true;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu, this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gallery_actions_basic, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Asks the main view to start a new basic painting, then closes the gallery to return
            // to it.
            case R.id.action_new_painting: {
                MainActivity.mainView.newBasicPainting();
                finish();
                return true;
            }
            case R.id.action_penup_gallery: {
                // If the PenUp list cannot be launched, the failure is ignored. The refresh below
                // starts right away either way, and its true flag makes onRefreshFinished look up
                // the current index again.
                try {
                    startActivity(new Intent(this, PenUpListActivity.class));
                } catch (ActivityNotFoundException n) {
                } catch (java.lang.Error e) {
                }
                refreshGalleryList(true);
                return true;
            }
            case R.id.action_refresh_gallery: {
                refreshGalleryList(true);
                return true;
            }
            // Menu sort codes match the saved preference values: 2 sorts by date and 1 sorts by
            // name.
            case R.id.action_sort_by_date: {
                sortBy(2, true);
                return true;
            }
            case R.id.action_sort_by_name: {
                sortBy(1, true);
                return true;
            }

            case R.id.action_import_to_painting:
                showImportChoice();
                return true;
            // The action bar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onResume() {
        // Sorts the list as it is now for an immediate display, then starts a background refresh
        // that sorts again once disk changes are merged in.
        isLoadingNewPaintingActivity = false;
        SetCurrentProgressEnv();
        checkGallerySize();
        for(int i = 0; i<ArtRageUtil.entries.size();i++)
        {
        }
        sortBy(ArtRageUtil.preferences.getInt("SORT_GALLERY_BY", 2), true);
        refreshGalleryList(false);

        super.onResume();
    }

    /**
     * Fits as many columns as whole previews fit in the width, then shares the width minus padding
     * among them. For example, a width of 1080, a preview of 300 and padding of 16 give 3 columns
     * and (1080 - 16 * 4) / 3 = 338, then 337 after taking one off. The time taken is logged.
     */
    private void updateGridWidth(int width) {
        long stamp = new Date().getTime();
        if (width > 0) {
            int trueWidth = (int) getResources().getDimension(
                    R.dimen.gallery_preview_size);

            if (findViewById(R.id.gallery_grid) != null) {
                ArtRageUtil.logWarning("grid size: " + (findViewById(R.id.gallery_grid)).getWidth()
                        + "/" + (findViewById(R.id.gallery_grid)).getHeight());
            }

            if (MainActivity.mainView != null && ArtRageUtil.display != null) {
                // at least one column, also when the width is below one preview
                int num = Math.max(1, (width) / trueWidth);
                // Padding is counted num + 1 times: one gap before each column and one after the
                // last.
                int normalWidth = (width - (int) getResources().getDimension(R.dimen.normal_padding)
                        * (num + 1))
                        / num;
                trueWidth = normalWidth - 1;
                if (findViewById(R.id.gallery_grid) != null) {
                    ((GridView) findViewById(R.id.gallery_grid)).setColumnWidth(trueWidth);
                }
            }
        }
        ArtRageUtil.logWarning("update grid width: " + (new Date().getTime() - stamp));
    }

    /**
     * Does anything only if the lookup failed in onCreate. It retries the lookup by name and
     * scrolls to the painting once it is found.
     */
    public void setCurrentPos() {
        if (resetCurrentPaintingId && findViewById(R.id.gallery_grid) != null) {
            GalleryAdapter2.instanceCount = getIndexByName(GalleryAdapter2.placeholderName);
            if (GalleryAdapter2.instanceCount >= 0) {
                ((GridView) findViewById(R.id.gallery_grid)).smoothScrollToPositionFromTop(
                        GalleryAdapter2.instanceCount, 0, 0);
            }
        }
    }

    /**
     * Finds the first entry whose file name equals pName without regard to case, skipping null
     * entries and entries with no file. Returns -1 when there is no match.
     */
    private int getIndexByName(String pName) {
        for (int i = 0; i < ArtRageUtil.entries.size(); i++) {
            if (ArtRageUtil.entries.get(i) != null && ArtRageUtil.entries.get(i).getFile() != null && ArtRageUtil.entries.get(i).getFile().getName().compareToIgnoreCase(pName) == 0)
                return i;

        }
        return -1;
    }

    /**
     * Type 1 sorts by name and type 2 by date. Any other value leaves the order unchanged but is
     * still saved.
     */
    private void sortBy(int type, boolean refresh) {
        ArtRageUtil.logDebug("SORT BY****************");
        switch (type) {
            case 1: {
                try {
                    Collections.sort(ArtRageUtil.entries, new NameComparator());
                }catch(IllegalArgumentException e)
                {
                    // A comparator that breaks the sort contract makes Collections.sort throw
                    // IllegalArgumentException. The error is printed and the list is used as it
                    // stands.
                    e.printStackTrace();
                }
                break;
            }
            case 2: {
                try {
                    Collections.sort(ArtRageUtil.entries, new DateComparator());
                }catch(IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                break;
            }
        }
        // commit writes the preference synchronously, so the value is stored before this method
        // returns.
        SharedPreferences.Editor editor = ArtRageUtil.preferences.edit();
        editor.putInt("SORT_GALLERY_BY", type);
        editor.commit();
        if (galleryAdapter != null) {

            // Sorting moves entries, so the current painting's index must be found again by name.
            // A painting at 0 by name might be at 5 by date.
            GalleryAdapter2.instanceCount = getIndexByName(GalleryAdapter2.placeholderName);
            if (refresh) {
                galleryAdapter.notifyDataSetChanged();
                if (GalleryAdapter2.instanceCount >= 0) {
                    ((GridView) findViewById(R.id.gallery_grid)).smoothScrollToPositionFromTop(
                            GalleryAdapter2.instanceCount, 0, 0);
                }
                ((GridView) findViewById(R.id.gallery_grid)).setSelection(GalleryAdapter2.instanceCount);
            }
        }

    }

    /**
     * Static hook for other classes to redraw the grid. Any exception from the adapter is
     * swallowed.
     */
    public static void invalidate() {
        if (galleryAdapter != null) {
            try {
                galleryAdapter.notifyDataSetChanged();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Opens the full-screen viewer with request code 17. That result is handled in
     * onActivityResult, which checks LOAD_PAINTING_POSITION. The tapped file name becomes the
     * placeholder so the grid marks it as current. This class does not clear the guard flag after
     * a successful launch.
     */
    private void showPainting(int pos) {
        if (!openingPaintingPreview) {
            openingPaintingPreview = true;
            Intent intent = null;
            {
                // instanceCount is set to the tapped position before the bounds check, so it keeps
                // an out-of-range value when the method returns early.
                GalleryAdapter2.instanceCount = pos;
                // The second test alone covers the empty list as well, because any position is at
                // least 0 there.
                if (ArtRageUtil.entries.size() <= 0 || ArtRageUtil.entries.size() <= pos) {
                    openingPaintingPreview = false;
                    return;
                }
                GalleryAdapter2.placeholderName = ArtRageUtil.entries.get(pos).getFile().getName();
                galleryAdapter.notifyDataSetChanged();
                intent = new Intent(this, FullScreenViewActivity.class);
                intent.putExtra("SCREEN_ORIENTATION", getRequestedOrientation());
                intent.putExtra("position", pos);
                startActivityForResult(intent, 17);
            }
        }
    }

    /**
     * Click handler for buttons in the layout, chosen by view id. Paired ids such as new_painting
     * and new_painting1 behave the same.
     */
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.new_painting:
            case R.id.new_painting1: {
                Intent intent = new Intent(this, NewPaintingActivity.class);

                intent.putExtra("SCREEN_ORIENTATION", getRequestedOrientation());
                // Request code 5 is passed back to the caller unchanged in onActivityResult.
                startActivityForResult(intent, 5);
                break;
            }
            case R.id.refresh_list:
            case R.id.refresh_list1: {
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                final List<Integer> selectedItems = new ArrayList<>();

                ad.setTitle(R.string.list_options);// dlg title
                final ListView listView = new ListView(this);
                // The current sort type is the selected item passed to TraceDialogAdapter.
                selectedItems.add(ArtRageUtil.preferences.getInt("SORT_GALLERY_BY", 2));
                listView.setPadding((int) (getResources().getDimension(R.dimen.normal_padding) * 1.5),
                        0,
                        (int) (getResources().getDimension(R.dimen.normal_padding) * 1.5),
                        0);
                listView.setAdapter(new TraceDialogAdapter(this,
                        android.R.layout.simple_list_item_1,
                        getResources().getStringArray(R.array.list_options_array),
                        null,
                        selectedItems,
                        null));
                ad.setView(listView);

                ad.setNegativeButton(R.string.cancel, null);
                final AlertDialog refreshDialog = ad.create();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {

                        refreshDialog.dismiss();
                        // Row 0 refreshes, and every other row number is passed to sortBy as the
                        // sort type. This means list_options_array must list refresh, then name,
                        // then date to match codes 1 and 2.
                        if (pos == 0)//refresh
                        {
                            // The refresh runs in the background, so the lookup and scroll below
                            // use the list as it is before that work finishes.
                            refreshGalleryList(false);
                            GalleryAdapter2.instanceCount = getIndexByName(GalleryAdapter2.placeholderName);
                            galleryAdapter.notifyDataSetChanged();
                            if (GalleryAdapter2.instanceCount >= 0) {
                                ((GridView) findViewById(R.id.gallery_grid)).smoothScrollToPositionFromTop(
                                        GalleryAdapter2.instanceCount, 0, 0);
                            }
                            ((GridView) findViewById(R.id.gallery_grid)).setSelection(GalleryAdapter2.instanceCount);
                        } else {
                            sortBy(pos, true);

                        }
                    }
                });
                refreshDialog.setCanceledOnTouchOutside(true);
                if (!isFinishing()) {
                    refreshDialog.show();
                }
                break;
            }

            case R.id.size_warning_info: {
                AlertDialog.Builder ad = new AlertDialog.Builder(this);
                ad.setTitle(R.string.warning_gallery_size);// dlg title
                // The message is filled with the current painting count.
                ad.setMessage(String.format(getResources().getString(R.string.gallery_large_message), ArtRageUtil.entries.size()));
                ad.setNeutralButton(R.string.ok, null);
                AlertDialog dlg2 = ad.create();

                if (!isFinishing()) {
                    dlg2.show();
                }
                // Setting this after show still takes effect for the open dialog.
                dlg2.setCanceledOnTouchOutside(true);
                break;
            }

            // Falls through to the empty default, so nothing else runs after the import choice.
            case R.id.import_painting:
            case R.id.import_painting1:
                showImportChoice();
            default:
        }
    }


    /**
     * Returns the file name at instanceCount, or an empty string when that index is negative or
     * beyond the list.
     */
    private String getCurrentFileName() {
        if (GalleryAdapter2.instanceCount >= ArtRageUtil.entries.size() || GalleryAdapter2.instanceCount < 0) {
            return "";
        } else {
            return ArtRageUtil.entries.get(GalleryAdapter2.instanceCount).getFile().getName();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        long stamp = new Date().getTime();
        super.onConfigurationChanged(newConfig);

        // Only measures and logs how long the base class takes to handle the configuration change.
        ArtRageUtil.logWarning("Time onConfigurationChanged: " + (new Date().getTime() - stamp));

    }

    /**
     * The warning bar is shown for more than 150 paintings. With 150 it is hidden and with 151 it
     * is shown.
     */
    private void checkGallerySize() {
        final View sizeWarningLayout = findViewById(R.id.gallery_size_warning_layout);
        if (sizeWarningLayout != null) {
            if (ArtRageUtil.entries.size() > 150) {

                sizeWarningLayout.setVisibility(View.VISIBLE);

            } else {
                sizeWarningLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Orders by full file path without regard to case. In removeDuplicates, two entries whose
     * paths differ only in letter case count as one.
     */
    class PathComparator implements Comparator<ImageItem2> {
        @Override
        public int compare(ImageItem2 galleryImage, ImageItem2 t1) {
            return comparePaths(galleryImage, t1);
        }

        public int comparePaths(ImageItem2 a, ImageItem2 a1) {

            return (a.getFile().getPath().compareToIgnoreCase(a1.getFile().getPath()));
        }
    }

    /**
     * Entries that are null or not ImageItem2 are dropped first, because the path comparator calls
     * getFile on each one. The TreeSet keeps the first of each group of equal paths, and refilling
     * the list from it leaves the entries in path order until the next sortBy. All of this runs
     * under the list's lock.
     */
    private void removeDuplicates() {
        TreeSet treeSet = new TreeSet<ImageItem2>(new PathComparator());
        synchronized (ArtRageUtil.entries) {
            for (Iterator it = ArtRageUtil.entries.iterator(); it.hasNext(); ) {
                Object galleryImage = it.next();
                if (galleryImage == null || !(galleryImage instanceof ImageItem2)) {
                    it.remove();
                }
            }
            treeSet.addAll(ArtRageUtil.entries);
            ArtRageUtil.entries.clear();
            ArtRageUtil.entries.addAll(treeSet);
        }
    }

    /**
     * Deletes preview files whose painting no longer exists in ArtRageUtil.saveDir. Paintings are
     * matched by name, so the painting list is not needed.
     */
    private void removeUnusedPreviews() {
        long stamp = new Date().getTime();
        // In this folder each preview name has its last four characters replaced by ".ptg", so
        // "Sky.png" is checked against saveDir + "Sky.ptg". saveDir is joined by plain
        // concatenation, so it must end with a path separator.
        File previewsDir = new File(MainActivity.getPreviewsDir(false));
        if (previewsDir.isDirectory() && previewsDir.exists()) {
            String files[] = previewsDir.list();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String entryName = ArtRageUtil.saveDir + files[i].substring(0, files[i].length() - ".png".length()) + ".ptg";
                    File test = new File(entryName);
                    if (!test.exists()) {
                        test = new File(previewsDir, files[i]);
                        if (test.exists()) {
                            test.delete();
                        }
                    }
                }
            }
        }
        // The second folder's names may end in "_preview.png" or ".png". Both are stripped in
        // turn, so "Sky_preview.png" and "Sky.png" both map to "Sky". A name equal to the suffix
        // alone is left whole because of the length tests.
        previewsDir = new File(MainActivity.getPreviewsDir(true));


        if (previewsDir.isDirectory() && previewsDir.exists()) {
            String files[] = previewsDir.list();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    String filename = files[i];
                    if (filename.length() > "_preview.png".length()
                            && filename.lastIndexOf("_preview.png") == filename.length() - "_preview.png".length()) {
                        filename = filename.substring(0, filename.length() - "_preview.png".length());
                    }
                    if (filename.length() > ".png".length()
                            && filename.lastIndexOf(".png") == filename.length() - ".png".length()) {
                        filename = filename.substring(0, filename.length() - ".png".length());
                    }

                    String entryName = ArtRageUtil.saveDir + filename + ".ptg";

                    File test = new File(entryName);
                    if (!test.exists()) {
                        test = new File(previewsDir, files[i]);
                        if (test.exists()) {
                            test.delete();
                        }
                    }
                }
            }
        }
        // Logs the elapsed time of both folder scans in milliseconds.
        ArtRageUtil.logWarning("removeUnusedPreviews: " + (new Date().getTime() - stamp) + "ms");
    }

    /**
     * Removes entries whose file is missing or zero bytes long. Null entries and entries without a
     * file stay; removeDuplicates drops null entries later.
     */
    private void removeNonExistingPaintings() {
        if (ArtRageUtil.entries != null) {
            for (int i = 0; i < ArtRageUtil.entries.size(); i++) {
                if (ArtRageUtil.entries.get(i) != null) {
                    if (ArtRageUtil.entries.get(i).getFile() != null && (!ArtRageUtil.entries.get(i).getFile().exists() || ArtRageUtil.entries.get(i).getFile().length() == 0)) {
                        synchronized (ArtRageUtil.entries) {
                            // The index steps back after a removal because the next element moves
                            // into slot i. Removing at 3 shifts the old 4 to 3, and that slot must
                            // be checked again.
                            ArtRageUtil.entries.remove(i--);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds every painting file that has no entry yet with the same name (ignoring case) and a
     * non-empty file. Each file is checked by a linear scan of the list, so 200 files and 200
     * entries mean up to 40000 name comparisons.
     */
    private void addNewPaintings() {
        String files[] = ArtRageUtil.listPaintings();
        for (int i = 0; i < files.length; i++) {
            boolean exists = false;
            for (int j = 0; j < ArtRageUtil.entries.size(); j++) {
                if (ArtRageUtil.entries.get(j) != null && ArtRageUtil.entries.get(j).getFile() != null && ArtRageUtil.entries.get(j).getFile().getName() != null) {
                    if (i < files.length && files[i] != null && ArtRageUtil.entries.get(j).getFile().getName().compareToIgnoreCase(files[i]) == 0) {
                        exists = true;
                        break;
                    }
                }
            }
            if (!exists && new File(ArtRageUtil.saveDir + files[i]).length() > 0) {

                ImageItem2 added = loadPaintingPreview(files[i]);
                synchronized (ArtRageUtil.entries) {
                    ArtRageUtil.entries.add(added);
                }
            }
        }
    }

    /**
     * A null list counts as not empty, so the empty-gallery view is hidden in that case.
     */
    private void checkIfGalleryIsEmpty() {
        if (ArtRageUtil.entries != null && ArtRageUtil.entries.size() == 0) {
            findViewById(R.id.gallery_empty).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.gallery_empty).setVisibility(View.GONE);
        }
    }

    private void refreshGalleryList(boolean addDummyTrace) {
        // The flag is carried through to onRefreshFinished, where true makes it look up the
        // current painting's index again.
        new PaintingRefreshTask().execute(addDummyTrace);
    }

    /**
     * Compares base names without regard to case. Entry order for equal names depends on the
     * sort's stability.
     */
    private class NameComparator implements Comparator<ImageItem2> {
        @Override
        public int compare(ImageItem2 first, ImageItem2 second) {
            return compareNames(first, second);
        }

        public int compareNames(ImageItem2 a, ImageItem2 a1) {
            return (a.getBaseName().compareToIgnoreCase(a1.getBaseName()));
        }
    }

    /**
     * Newest first. Entries that are null or have no timestamp (zero or less) compare equal to
     * each other and sort after all dated entries.
     */
    private class DateComparator implements Comparator<ImageItem2> {

        @Override
        public int compare(ImageItem2 first, ImageItem2 second) {
            return compareDates(first, second);
        }

        public int compareDates(ImageItem2 a, ImageItem2 a1) {
            // Example: a dated 1000 and a1 dated 2000 return 1, so a sorts after a1 and newer
            // items come first.
            long t = (a != null && a.getLastModified() > 0) ? a.getLastModified() : 0;
            long t1 = (a1 != null && a1.getLastModified() > 0) ? a1.getLastModified() : 0;
            if (t < t1) {
                return 1;
            }
            if (t > t1) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * doInBackground does the file and list work on a worker thread. onPostExecute then sorts and
     * updates the views on the UI thread, where touching views is allowed.
     */
    private class PaintingRefreshTask extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans) {
            return refreshPaintings(booleans);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onRefreshFinished(result);
        }

        /**
         * Order matters. Stale entries are dropped before new files are added, so additions are
         * not removed again. Duplicate removal runs last so it also covers the new entries. Each
         * change to the list holds its lock, which the grid's getView takes too.
         */
        protected Boolean refreshPaintings(Boolean... booleans) {
            removeNonExistingPaintings();
            removeUnusedPreviews();
            addNewPaintings();
            removeDuplicates();
            // Returns the first argument, which refreshGalleryList always supplies.
            return booleans[0];
        }

        protected void onRefreshFinished(Boolean result) {
            // Sorting comes first, so the emptiness check and the size warning below see the final
            // list. sortBy also redraws and scrolls.
            sortBy(ArtRageUtil.preferences.getInt("SORT_GALLERY_BY", 2), true);
            checkIfGalleryIsEmpty();
            try {
                // Only java.lang.Error is caught here; an Exception from the adapter is not.
                galleryAdapter.notifyDataSetChanged();
            } catch (java.lang.Error e) {
                e.printStackTrace();
            }
            // A true flag looks up the current painting's index again after the sort and redraws.
            if (result) {
                GalleryAdapter2.instanceCount = getIndexByName(GalleryAdapter2.placeholderName);
                galleryAdapter.notifyDataSetChanged();
            }
            checkGallerySize();
        }
    };

    /**
     * The positive button picks an image with ACTION_GET_CONTENT, using request 10. The negative
     * button takes a photo. From Android M on, the camera permission is checked first and
     * requested with code 103, and onRequestPermissionsResult resumes the photo once it is
     * granted. Both permission branches make the same request. Older versions grant permissions at
     * install, so the photo starts directly.
     */
    void showImportChoice() {
        AlertDialog.Builder ad = new AlertDialog.Builder(GalleryActivity.this);
        ad.setTitle(R.string.import_string);
        ad.setPositiveButton(R.string.import_image, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");

                try {
                    startActivityForResult(intent, 10);
                } catch (ActivityNotFoundException n) {
                    Toast.makeText(GalleryActivity.this, R.string.gallery_not_found, Toast.LENGTH_LONG).show();
                } catch (java.lang.Error e) {
                }
            }
        });
        ad.setNegativeButton(R.string.take_photo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                if ((ContextCompat.checkSelfPermission(GalleryActivity.this,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                    // Should we show an explanation?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(GalleryActivity.this,
                            Manifest.permission.CAMERA)) {
                        ArtRageUtil.logWarning("NEED TO SHOW AN EXPLANATION FOR CAMERA");

                        ActivityCompat.requestPermissions(GalleryActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                103);

                    } else {
                        // No explanation needed, we can request the permission.
                        ActivityCompat.requestPermissions(GalleryActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                103);

                    }
                } else {
                    // Permission has already been granted
                    onTakeNewPhoto();
                }
                }
                else
                {
                    onTakeNewPhoto();
                }

            }
        });

        AlertDialog ad2 = ad.create();
        if (!isFinishing()) {
            ad2.show();
        }
        ad2.setCanceledOnTouchOutside(true);
    }

    /**
     * Inserts a MediaStore row titled "temp.jpg" to get a target URI for the camera. The URI is
     * kept in MainActivity.cameraImageUri so onActivityResult can delete an empty file left by a
     * failed or cancelled capture. The capture uses request 11.
     */
    void onTakeNewPhoto() {

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "temp.jpg");
        MainActivity.cameraImageUri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent(
                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, MainActivity.cameraImageUri);

        try {
            startActivityForResult(intent, 11);
        } catch (ActivityNotFoundException n) {
            Toast.makeText(GalleryActivity.this, R.string.camera_not_found, Toast.LENGTH_LONG).show();
        } catch (java.lang.Error e) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only code 103, the camera request, is handled. An empty grant array means the
            // request was cancelled, and a denial does nothing.
            case 103: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onTakeNewPhoto();
                } else {
                    // permission denied
                }
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success, the result is passed up to the caller with REQUEST_CODE added, and the
        // gallery finishes. A missing intent is replaced with a new one so the extra can still be
        // added. The REFRESH positions are only logged.
        if (resultCode == RESULT_OK) {
            if (data == null) {
                data = new Intent(this, MainView.class);
            }
            if (data != null) {
                ArrayList<Integer> refreshpositions = data.getIntegerArrayListExtra("REFRESH");

                ArtRageUtil.logWarning("RefreshPositions:");
                if (refreshpositions != null) {
                    for (Integer i : refreshpositions) {
                        ArtRageUtil.logWarning("pos: " + i);
                    }
                }
                // Codes 10, 11 and 5 are passed up as they are. Code 17 is passed up only when
                // LOAD_PAINTING_POSITION lies between 0 and size - 1. Any other code is ignored
                // and the gallery stays open.
                switch (requestCode) {
                    case 11://take photo
                    case 10: {//import painting
                        break;
                    }
                    case 5://new painting
                    {

                        break;
                    }
                    case 17://open existing painting
                    {

                        int selectedPos = data.getIntExtra("LOAD_PAINTING_POSITION", -1);
                        if (selectedPos >= 0 && selectedPos <= ArtRageUtil.entries.size() - 1) {

                        } else {
                            return;
                        }
                        break;
                    }
                    default:
                        return;
                }
                data.putExtra("REQUEST_CODE", requestCode);
                setResult(RESULT_OK, data);
                finish();
            }
        } else {
            // Any result other than OK, from any request, checks the pending camera URI. Its file
            // path is read from the DATA column, and a zero-byte file there is deleted and the
            // media change reported.
            if (resultCode != RESULT_OK && MainActivity.cameraImageUri != null) {

                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor c = getContentResolver().query(MainActivity.cameraImageUri, projection, null, null, null);
                if (c != null && c.getCount() > 0) {
                    int column_index_data = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if (!c.moveToFirst()) {

                    } else {
                        String selectedImagePath = c.getString(column_index_data);
                        File temp = new File(selectedImagePath);
                        if (temp != null) {
                            if (temp.exists() && temp.length() == 0) {
                                temp.delete();
                                notifyMedia("");
                            }
                        }
                    }
                }
                // The cursor is closed whether or not it had rows.
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * This and the following BaseActivity callbacks have no effect in the gallery: they are empty,
     * or they return false, zero, an empty string or a blank bitmap.
     */
    @Override
    public void changeColourUI(int[] colours, boolean update) {
    }

    @Override
    public void createFile(String path) {
    }

    @Override
    public void createFolder(String path) {
    }

    @Override
    public void doInvalidate() {
    }

    @Override
    public void doInvalidateRect(int left, int top, int right, int bottom) {
    }

    @Override
    public void doReassignBitmap() {
    }

    @Override
    public boolean doesFileExist(String path) {
        return false;
    }

    @Override
    public boolean doesFolderExist(String path) {
        return false;
    }

    @Override
    public Bitmap getBitmapForByteArray(byte[] data, boolean flag) {

        // Returns a new blank 100 by 100 ARGB bitmap whatever the input.
        return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Bitmap getBitmapForSize(long width, long height, long type, boolean clear, boolean temporary) {

        return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    }

    @Override
    public String getComponentsFromPath(String path) {
        return "";
    }

    @Override
    public String getCurrentSaveFile() {

        return "";
    }

    @Override
    public String getDirectoryContents(String path, boolean includeFolders) {
        return "";
    }

    @Override
    public long getFileSize(String path) {
        return 0;
    }

    @Override
    public void hideColourPreview() {
    }

    @Override
    public boolean moveFile(String from, String to) {
        return false;
    }

    @Override
    public void onSamplingToolChanged() {
    }

    @Override
    public void redrawLayers() {
    }

    @Override
    public void setCurrentSaveFile(String path) {
    }

    /**
     * A state of 0 shows the busy icon, and any other value hides it.
     */
    @Override
    public void showBusy(long state) {
        if (findViewById(R.id.busy_icon) != null) {
            (findViewById(R.id.busy_icon)).setVisibility((state == 0) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showColourSampler(long x, long y, long colour, long width, long height) {
    }

    @Override
    public void showGeneralWarning() {
    }

    @Override
    public void showMemoryWarning() {
    }

    @Override
    public void showWarningIcon(long show) {
    }

    @Override
    public void updateLayerOpacity(long layer) {
    }

    @Override
    public void updateLayerPreview(long layer) {
    }

    @Override
    public void updateLayerVisibility(long layer) {
    }

    @Override
    public void updateSelectedLayer(long layer) {
    }

    @Override
    public void showProgress(long percent, long total, String message) {
        // Logs the values, then passes them on to updateProgress in the base class. The log puts
        // the percent sign after total.
        ArtRageUtil.logWarning("showProgress: " + percent + ", " + total + "%, " + message);
        updateProgress(percent, total, message);
    }

}
