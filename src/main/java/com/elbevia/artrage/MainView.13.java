package com.elbevia.artrage;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, MainViewListener
{
    enum MenuAction
    {
        SHARE,
        NEWPAINTING,
        BUYARTRAGE,
        NONE,
        IMAGETOPAINTING,
        OPENGALLERY
    }

    protected ImageView canvasImage;
    protected LinearLayout refsCanvasContainer;
    protected LinearLayout canvasImageContainer;
    protected FrameLayout fullLayout;

    public Context mContext;

    boolean lockRotation;

    float currentXOffset = 0f, currentYOffset = 0f;
    protected Bitmap mBitmap;
    Bitmap shadowBitmap;
    public int currentPaintingWidth;
    public int currentPaintingHeight;

    long firstDownTime = 0;

    Matrix canvasMatrix = new Matrix();

    ImageView canvasShadow;

    /**
     * A single worker thread, so StrokeEventTasks run one at a time in the order they were
     * submitted. The cast holds because the scheduled executor is a ThreadPoolExecutor.
     */
    private ThreadPoolExecutor mThreadPool = (ThreadPoolExecutor) Executors.newScheduledThreadPool(1);

    /** Provide a reference to the activity that creates this view so we can respond to events **/
    protected ActivityCallback mActivityCallback;

    private long startTime;

    private boolean testStroke = false;

    /**
     * Static, so every MainView instance appends to the same list. The methods here only add to
     * it.
     */
    private static List<float[]> inputBuffer = new ArrayList<float[]>();

    boolean isCurrentlyReassigningBitmap;

    public void startHeartBeat()
    {

    }

    public void showCanvas(final boolean show)
    {
        if (canvasImage != null)
            canvasImage.setVisibility(show ? View.VISIBLE : View.GONE);
        if (canvasShadow != null)
            canvasShadow.setVisibility(show ? View.VISIBLE : View.GONE);
        if (refsCanvasContainer != null)
            refsCanvasContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void toggleUI(final boolean show, final boolean toggleToolbars)
    {

    }

    void createNewPainting(final Bundle params)
    {
        // Orientation is refreshed before the task starts, unless rotation is locked.
        if (!lockRotation)
            updateCurrentOrientation();

        new NewPaintingTask().execute(params);
    }

    private void createPresetsPopUp()
    {

    }

    public void updatePresetsPopUp()
    {

    }

    protected void repositionPopUp()
    {

    }

    public void onRefPhotoLoaded(Bitmap imported)
    {

    }

    private void animateToolSelection(final int prev, final int current)
    {

    }

    private void showEULA()
    {

    }

    private void finishToggleUI()
    {

    }

    /**
     * Returns true only for tool 4921.
     */
    private boolean showBusyForTool(final int newTool)
    {
        if (newTool == 4921)
            return true;
        else
            return false;
    }

    private void unselectAllTools()
    {

    }

    public void finishImportingRefImage(final Bitmap img)
    {
    }

    /**
     * Rebuilds the painting bitmap and the shadow bitmap and installs them in canvasImage. The
     * work is posted to the view's message queue, so it runs later on the UI thread, not inside
     * this call, and isCurrentlyReassigningBitmap is true only while that posted block runs.
     */
    public void reassignBitmap()
    {
        post(new Runnable() {
            @Override
            public void run() {

                isCurrentlyReassigningBitmap = true;

                float layerOrientation = mActivityCallback.getLayerOpacity(7L);

                float res = layerOrientation;
                int width, height;
                Point p = getDisplaySize();
                width = p.x;
                height = p.y;

                int pw, ph;
                // Painting size comes from currentPaintingWidth/Height only when both are
                // positive; otherwise entries 0 and 1 of the callback's array are used. Both
                // fields are reset to -1 after a successful rebuild, so the next rebuild reads the
                // array unless new sizes are set first.
                if (currentPaintingWidth > 0 && currentPaintingHeight > 0)
                {
                    pw = currentPaintingWidth;
                    ph = currentPaintingHeight;
                }
                else
                {
                    long[] pWandH = mActivityCallback.getSelectedLayerIds();
                    pw = (int) pWandH[0];
                    ph = (int) pWandH[1];
                }

                int w, h;
                w = p.x;
                h = p.y;

                // With rotation locked, the stored LOCK_WIDTH/LOCK_HEIGHT replace the display
                // size; a missing key gives -1, which the check below turns back into the display
                // size.
                if (lockRotation)
                {
                    w = ArtRageUtil.preferences.getInt("LOCK_WIDTH", -1);
                    h = ArtRageUtil.preferences.getInt("LOCK_HEIGHT", -1);
                }

                // For a state of plus or minus 90 or 270 the view size is swapped, so a 1080x1920
                // display gives a 1920x1080 view.
                if (ArtRageUtil.state == 90 || ArtRageUtil.state == 270 || ArtRageUtil.state == -90
                        || ArtRageUtil.state == -270)
                {
                    int tmp = w;
                    w = h;
                    h = tmp;
                }

                // For these four values the painting's width and height are swapped, independently
                // of the view swap above.
                if (res == 0.25 || res == 0.75 || res == -0.25 || res == -0.75)
                {
                    int tmp = pw;
                    pw = ph;
                    ph = tmp;
                }

                // This check comes after the swap, so a -1 locked size still falls back here. The
                // fallback is the unswapped display size.
                if (w <= 0 || h <= 0)
                {
                    w = p.x;
                    h = p.y;
                }

                // The old bitmap is recycled before the new one is allocated so both are never
                // held at once. If allocation then fails, mBitmap stays null and the drawable
                // setup below is skipped.
                if (mBitmap != null)
                {
                    mBitmap.recycle();
                    mBitmap = null;
                }

                int usePw = 0;
                int usePh = 0;

                try
                {
                    // This fails when painting width/height is abnormally large, in this case it is best
                    // to try to have the app crash then show a Memory Warning.
                    if (pw <= 0 || ph <= 0)
                    {
                        ArtRageUtil.logWarning("Reassign Bitmap: w or h = 0!!!!!!!");
                        pw = p.x;
                        ph = p.y;
                    }
                    usePw = pw;
                    usePh = ph;

                    mBitmap = Bitmap.createBitmap(usePw, usePh, Bitmap.Config.ARGB_8888);

                    // Fills the new painting with partly transparent white.
                    mBitmap.eraseColor(0x33FFFFFF);
                }
                catch (OutOfMemoryError e)
                {
                    ArtRageUtil.logWarning("OutOfMemoryError - mBitmap");
                    showMemoryWarning();
                }

                // Same order as above: the old shadow is freed first. Its size is the view size w
                // x h, not the painting size.
                if (shadowBitmap != null)
                {
                    shadowBitmap.recycle();
                    shadowBitmap = null;
                }

                try
                {
                    shadowBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                }
                catch (OutOfMemoryError e)
                {
                    ArtRageUtil.logWarning("OutOfMemoryError - shadowBitmap");
                    showMemoryWarning();
                }

                // Both bitmaps must exist and be live. Otherwise the view keeps whatever it showed
                // before, and the painting size fields are not reset.
                if ((mBitmap != null && shadowBitmap != null) && !mBitmap.isRecycled() && !shadowBitmap.isRecycled())

                {
                    LayerDrawable wallpaperPreviewLayerDrawable = (LayerDrawable) getResources().getDrawable(
                            R.drawable.canvas_with_background);
                    // Drawables loaded from one resource share state, so mutate() keeps the layer
                    // swap below from leaking into other users of canvas_with_background.
                    wallpaperPreviewLayerDrawable.mutate();
                    boolean success = false;

                    success = wallpaperPreviewLayerDrawable.setDrawableByLayerId(R.id.canvas_image_layer_id,
                            new BitmapDrawable(mContext.getResources(), mBitmap));
                    // Below Lollipop the background_shadow layer is replaced with the empty
                    // drawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        wallpaperPreviewLayerDrawable.setDrawableByLayerId(R.id.background_shadow,
                                ContextCompat.getDrawable(getContext(), R.drawable.empty));
                    if (!success)
                        ArtRageUtil.logWarning("Could not set LayerDrawable");

                    canvasImage.setImageDrawable(wallpaperPreviewLayerDrawable);
                    ArtRageUtil.logWarning("-----reassignBitmap " + w + "/" + h);
                    canvasImage.setLayoutParams(new LinearLayout.LayoutParams(w, h));
                    canvasShadow.setLayoutParams(new LinearLayout.LayoutParams(w, h));
                    canvasImage.setScaleType(ImageView.ScaleType.MATRIX);
                    // Only reached with a non-null mBitmap, so applyImageMatrixAndShadow does not
                    // post another rebuild from here.
                    applyImageMatrixAndShadow();

                    currentPaintingWidth = -1;
                    currentPaintingHeight = -1;

                    mActivityCallback.setSelectionBitmap(mBitmap);
                }
                isCurrentlyReassigningBitmap = false;
            } // end run

        });

    }

    /**
     * Applies canvasMatrix to the image. A missing bitmap triggers a rebuild, which runs only
     * after the current UI task finishes.
     */
    private void applyImageMatrixAndShadow()
    {
        canvasImage.setImageMatrix(canvasMatrix);

        if (mBitmap == null)
        {
            reassignBitmap();
        }

    }

    /**
     * Load gallery items on a separate thread.
     */
    private class GalleryLoadTask extends AsyncTask<Void, Void, Void>
    {
        long startTime = 0;

        @Override
        protected void onPreExecute()
        {
            startTime = new Date().getTime();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return loadGalleryItems(params);
        }

        @Override
        protected void onPostExecute(Void result)
        {
            onGalleryLoaded(result);
        }

        protected Void loadGalleryItems(Void... params)
        {
            String[] paintings = ArtRageUtil.listPaintings();
            // The gallery list is replaced with a new empty list before the scan fills it. Null
            // names are skipped, and zero-length files are deleted instead of listed.
            ArtRageUtil.entries = new ArrayList<GalleryImage>();

            for (int i = 0; i < paintings.length; i++)
            {
                if (paintings[i] != null)
                {
                    // Discard empty files
                    if (new File(ArtRageUtil.saveDir + paintings[i]).length() > 0)
                    {
                        ArtRageUtil.entries.add(new GalleryImage(paintings[i]));
                    }
                    else
                    {
                        new File(ArtRageUtil.saveDir + paintings[i]).delete();
                    }
                }
            }
            GalleryActivity.invalidate();
            return null;
        }

        protected void onGalleryLoaded(Void result)
        {
            galleryLoaded = true;
        }
    }

    private class ToolPreviewTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            return buildToolPreview(params);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            showToolPreview(result);
        }

        @Override
        protected void onPreExecute()
        {

        }

        protected Boolean buildToolPreview(Void... params)
        {
            boolean success = false;
            // Only update the preview when no other action is running
            if (currentAction == 0)
            {
                currentAction = 9;

                success = mActivityCallback.canRedo();

                if (!success)
                    ArtRageUtil.logWarning("Error UpdateToolPreviewImage");
            }

            return success;
        }

        protected void showToolPreview(Boolean success)
        {
            if (success)
            {
                brushProxyImage.setImageBitmap(mytoolPreviewBitmap);
            }
            currentAction = 0;
        }
    }

    /**
     * Queues a stroke into inputBuffer: an outer rectangle inset 100 px, then an inner path at 300
     * px. Each event array holds the action, then x and y, then fixed values.
     */
    public void drawTestStrokeEventsBuffer()
    {
        // The step is 20 px scaled by displayScale, or a fixed 40 px for brush types 4916 and
        // 4918. For example, displayScale 2 gives 40. The truncated step must be at least 1, or
        // the loops below never end.
        int increment = (int) (ArtRageUtil.defaultBrushType != 4916 && ArtRageUtil.defaultBrushType != 4918
                ? 20f * MainActivity.displayScale : 40f);

        Point p = getDisplaySize();

        int width = p.x;
        int height = p.y;

        firstDownTime = new Date().getTime();
        startTime = new Date().getTime();
        float[] strokeEvent = { MotionEvent.ACTION_DOWN, 100f, 100f, 1f, -1f, -1f, 0f };
        inputBuffer.add(strokeEvent);

        int x;
        // x keeps its exit value, the first step at or past width - 100. With width 1080 and step
        // 40, the right edge lands at x = 980.
        for (x = 100; x < width - 100; x += increment)
        { // width
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) x, 100f, 1f, -1f, -1f, 0f };
            inputBuffer.add(strokeEvent);

        }

        int y;
        for (y = 100; y < height - 100; y += increment)
        { // height
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) x, (float) y, 1f, -1f, -1f, 0f };
            inputBuffer.add(strokeEvent);

        }

        for (; x > 100; x -= increment)
        { // width
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) x, (float) y, 1f, -1f, -1f, 0f };
            inputBuffer.add(strokeEvent);

        }
        // The left edge climbs only to 300, where the inner path starts.
        for (int i = height - 100; i > 300; i -= increment)
        { // height
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, 100f, (float) i, 1f, -1f, -1f, 0f };
            inputBuffer.add(strokeEvent);

        }
        int innerX;
        for (innerX = 100; innerX < width - 300; innerX += increment)
        { // width
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) innerX, 300f, 1f, -1f, -1f, 0f };
            inputBuffer.add(strokeEvent);

        }

        int innerY;
        for (innerY = 300; innerY < height - 300; innerY += increment)
        { // height
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) innerX, (float) innerY, 1f, -1f, -1f, 0f };
            inputBuffer.add(strokeEvent);

        }

        for (; innerX > 300; innerX -= increment)
        { // width
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) innerX, (float) innerY, 1f, -1f, -1f, 0f };
            inputBuffer.add(strokeEvent);

        }

        strokeEvent = new float[] { MotionEvent.ACTION_UP, (float) innerX, (float) innerY, 1f, -1f, -1f, 0f };
        inputBuffer.add(strokeEvent);

    }

    /**
     * Same path as drawTestStrokeEventsBuffer, shifted by the current offsets. Each event is sent
     * as its own task instead of being buffered; the single-thread pool keeps them in path order.
     */
    public void drawTestStrokeEventsWOInput()
    {
        int increment = (int) (ArtRageUtil.defaultBrushType != 4916 && ArtRageUtil.defaultBrushType != 4918
                ? 20f * MainActivity.displayScale : 40f);

        Point p = getDisplaySize();
        firstDownTime = new Date().getTime();
        startTime = new Date().getTime();

        int width = p.x;
        int height = p.y;

        int xOffset = (int) currentXOffset;
        int yOffset = (int) currentYOffset;

        int left = 100 + xOffset;
        int y = 100 + yOffset;
        float startX = left;
        float startY = y;
        float[] strokeEvent = { MotionEvent.ACTION_DOWN, startX, startY, 1f, -1f, -1f, 0f };
        new StrokeEventTask(strokeEvent).executeOnExecutor(mThreadPool);

        int x;
        for (x = left; x < width - 100 - xOffset; x += increment)
        { // width
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) x, startY, 1f, -1f, -1f, 0f };
            new StrokeEventTask(strokeEvent).executeOnExecutor(mThreadPool);
        }

        for (; y < height - 100 - yOffset; y += increment)
        { // height
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) x, (float) y, 1f, -1f, -1f, 0f };
            new StrokeEventTask(strokeEvent).executeOnExecutor(mThreadPool);
        }

        for (; x > left; x -= increment)
        { // width
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) x, (float) y, 1f, -1f, -1f, 0f };
            new StrokeEventTask(strokeEvent).executeOnExecutor(mThreadPool);
        }
        for (int i = height - 100 - yOffset; i > 300 + yOffset; i -= increment)
        { // height
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, startX, (float) i, 1f, -1f, -1f, 0f };
            new StrokeEventTask(strokeEvent).executeOnExecutor(mThreadPool);
        }
        int innerY = 300 + yOffset;
        // left is reused as the inner path's x, so the ACTION_UP is sent at the final inner
        // position.
        for (; left < width - 300 - xOffset; left += increment)
        { // width
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) left, (float) innerY, 1f, -1f, -1f, 0f };
            new StrokeEventTask(strokeEvent).executeOnExecutor(mThreadPool);
        }

        for (; innerY < height - 300 - yOffset; innerY += increment)
        { // height
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) left, (float) innerY, 1f, -1f, -1f, 0f };
            new StrokeEventTask(strokeEvent).executeOnExecutor(mThreadPool);
        }

        for (; left > 300 + xOffset; left -= increment)
        { // width
            strokeEvent = new float[] { MotionEvent.ACTION_MOVE, (float) left, (float) innerY, 1f, -1f, -1f, 0f };
            new StrokeEventTask(strokeEvent).executeOnExecutor(mThreadPool);
        }

        strokeEvent = new float[] { MotionEvent.ACTION_UP, (float) left, (float) innerY, 1f, -1f, -1f, 0f };
        new StrokeEventTask(strokeEvent).executeOnExecutor(mThreadPool);

    }

    /**
     * Dispatches synthetic MotionEvents straight to canvasImageContainer. The path matches the
     * buffered versions, with insets of 33 and 100 scaled by displayScale.
     */
    public void drawTestStrokeEvents()
    {
        firstDownTime = new Date().getTime();

        Point p = getDisplaySize();

        int width = p.x;
        int height = p.y;

        int xOffset = (int) currentXOffset;
        int yOffset = (int) currentYOffset;

        int pos = (int) (33f * MainActivity.displayScale);
        int pos2 = (int) (100f * MainActivity.displayScale);

        // About 50 steps across the offset-reduced width; for example, width 1080 with no offset
        // gives 21 px. A width under 50 px after offsets gives a step of 0, and the loops below
        // never end.
        int increment = (width - xOffset * 2) / 50;

        long downTime = SystemClock.uptimeMillis();
        long timeMultiple = SystemClock.uptimeMillis();
        long timeAddition = 100;

        int x = pos + xOffset;
        int y = pos + yOffset;
        float startX = x;
        float startY = y;

        // Create the event to start the stroke
        MotionEvent downEvent = MotionEvent.obtain(downTime, timeMultiple + timeAddition, MotionEvent.ACTION_DOWN,
                startX, startY, 0);
        canvasImageContainer.dispatchTouchEvent(downEvent);
        // Each event is dispatched synchronously, then recycled back to the pool. It must not be
        // used after recycle().
        downEvent.recycle();

        int i = x;
        int eventCount = 1;
        for (; i < (width - pos) - xOffset; i += increment)
        { // width
            MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + timeAddition,
                    MotionEvent.ACTION_MOVE, i, startY, 0);

            canvasImageContainer.dispatchTouchEvent(me);
            me.recycle();
            eventCount++;
        }

        for (; y < (height - pos) - yOffset; y += increment)
        { // height
            MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + timeAddition,
                    MotionEvent.ACTION_MOVE, i, y, 0);
            canvasImageContainer.dispatchTouchEvent(me);
            me.recycle();
            eventCount++;
        }

        for (; i > x; i -= increment)
        { // width
            MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + timeAddition,
                    MotionEvent.ACTION_MOVE, i, y, 0);
            canvasImageContainer.dispatchTouchEvent(me);
            me.recycle();
            eventCount++;
        }

        for (int j = (height - pos) - yOffset; j > pos2 + yOffset; j -= increment)
        { // height
            MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + timeAddition,
                    MotionEvent.ACTION_MOVE, startX, j, 0);
            canvasImageContainer.dispatchTouchEvent(me);
            me.recycle();
            eventCount++;
        }

        int innerY = pos2 + yOffset;
        for (; x < width - pos2 - xOffset; x += increment)
        { // width
            MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + timeAddition,
                    MotionEvent.ACTION_MOVE, x, innerY, 0);
            canvasImageContainer.dispatchTouchEvent(me);
            me.recycle();
            eventCount++;
        }

        for (; innerY < height - pos2 - yOffset; innerY += increment)
        { // height
            MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + timeAddition,
                    MotionEvent.ACTION_MOVE, x, innerY, 0);
            canvasImageContainer.dispatchTouchEvent(me);
            me.recycle();
            eventCount++;
        }

        for (; x > pos2 + xOffset; x -= increment)
        { // width
            MotionEvent me = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + timeAddition,
                    MotionEvent.ACTION_MOVE, x, innerY, 0);
            canvasImageContainer.dispatchTouchEvent(me);
            me.recycle();
            eventCount++;
        }

        // Set before the ACTION_UP is dispatched, so it is already true while that event is
        // handled.
        testStroke = true;

        // The logged count adds one for the ACTION_UP still to come.
        ArtRageUtil.logWarning("Number event messages: " + (eventCount + 1));

        MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + timeAddition,
                MotionEvent.ACTION_UP, x, innerY, 0);
        canvasImageContainer.dispatchTouchEvent(upEvent);
        upEvent.recycle();
    }

    /**
     * Buffers a single rectangle with a fixed 10 px step. These event arrays have four values, not
     * the seven used by the other test strokes.
     */
    void drawTestStroke()
    {
        Point p = getDisplaySize();

        int width = p.x;
        int height = p.y;

        firstDownTime = new Date().getTime();
        inputBuffer.add(new float[] { MotionEvent.ACTION_DOWN, 100f, 100f, 1f });

        int x;
        for (x = 100; x < width - 100; x += 10)
        { // width
            inputBuffer.add(new float[] { MotionEvent.ACTION_MOVE, (float) x, 100f, 1f });
        }
        int y;
        for (y = 100; y < height - 100; y += 10)
        { // height
            inputBuffer.add(new float[] { MotionEvent.ACTION_MOVE, (float) x, (float) y, 1f });
        }
        for (; x > 100; x -= 10)
        { // width
            inputBuffer.add(new float[] { MotionEvent.ACTION_MOVE, (float) x, (float) y, 1f });
        }
        inputBuffer.add(new float[] { MotionEvent.ACTION_UP, (float) x, (float) y, 1f });
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
    }

    @Override
    public void onStartTrackingTouch(CustomSeekBar seekBar)
    {

    }

    public void saveTracePosAndOffset(float offsetX, float offsetY, float scale)
    {
        // Assumes the trace overlay is the child at index 2 of fullLayout. The same holds for the
        // two cancel methods below.
        fullLayout.removeViewAt(2);

        enableAllUI(true);

        // Offsets are truncated to whole pixels before being passed on.
        mActivityCallback.setZoom(scale, (int) offsetX, (int) offsetY);
        mActivityCallback.applyLayerFilter(3001000168L, 0f);
        // The rotation lock is restored from LOCK_ROTATION, which defaults to unlocked.
        mActivityCallback.setFlags(ArtRageUtil.preferences.getBoolean("LOCK_ROTATION", false), false, true);
    }

    public void cancelManualTrace()
    {
        fullLayout.removeViewAt(2);

        enableAllUI(true);

        mActivityCallback.applyLayerFilter(3001000168L, 0f);
        mActivityCallback.setFlags(ArtRageUtil.preferences.getBoolean("LOCK_ROTATION", false), false, true);
    }

    public void cancelLayerTransform()
    {
        fullLayout.removeViewAt(2);

        ((LinearLayout) fullLayout.findViewById(R.id.top_bar_overlay_placeholder)).removeAllViews();
        ((LinearLayout) fullLayout.findViewById(R.id.top_bar_overlay_placeholder)).setVisibility(View.GONE);

        enableAllUI(true);

        mActivityCallback.setFlags(ArtRageUtil.preferences.getBoolean("LOCK_ROTATION", false), false, true);
    }
}
