package com.elbevia.artrage;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

// Canvas view: handles input events, popups, colour sampling, previews and progress display.
@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements View.OnClickListener,
        View.OnTouchListener, MainViewListener {
    public Context mContext;
    protected boolean initiated;
    protected boolean processing = false;
    private ThreadPoolExecutor mThreadPool = (ThreadPoolExecutor) Executors.newScheduledThreadPool(1);
    protected Handler handler = new Handler();
    protected FrameLayout fullLayout;
    protected ImageView canvasImage;
    protected ColourPod colourPod;
    protected ToolPod toolPod;
    protected ReferenceCanvas refsCanvas;
    LayersManager layersManager;
    protected boolean isUIVisible = true;
    private boolean basicMenuBarHiddenTemporarily = false;
    private ImageView colourSamplePreview;
    private Bitmap samplingAlphaMask;
    private Bitmap samplingBackground;
    float currentScale = 1.0f;
    float currentXOffset = 0.0f;
    float currentYOffset = 0.0f;
    Matrix canvasMatrix = new Matrix();
    private SavePaintingTask savePaintingTask = new SavePaintingTask();
    private LoadPaintingTask closeGalleryTask = new LoadPaintingTask();
    private PaintingLoadTask firstLoadTask = new PaintingLoadTask();
    int currentTask = -1;
    public int currentAction = 0;
    static boolean waitingForGesture;
    protected ActivityCallback mActivityCallback;
    private long startTime = 0;
    private int strokeCount = 0;
    private boolean pauseProcessingTmp = false;
    long lastEventProcessed = new Date().getTime();
    float[] lastEvent;
    /**
     * Static, so the buffer is shared by every MainView instance.
     */
    private static List<float[]> inputBuffer = new ArrayList<float[]>();
    protected ProgressDialog progressDialog;
    int mScreenWidthResize = -1;
    int mScreenHeightResize = -1;
    long savePromptTimeStarted = 0;
    List<Date> reassignmentTries = new ArrayList<Date>();
    private boolean currentlyShowingWarning = false;
    private LinearLayout warnNoPaintHolder;
    Paint xferPaint;
    private Bitmap tmpBitmap;
    int currentlyOpenPopUpId;
    boolean isTmpSampling;
    boolean isTmpErasing;
    boolean dontProcessGestures;
    int topBarHeightPlusPadding;
    boolean topBarTemporarilyHidden;
    boolean popupTemporarilyHidden;

    static protected boolean galleryLoaded = false;
    private class GalleryLoadTask extends AsyncTask<Void, Void, Void> {

        long startTime = 0;

        @Override
        protected Void doInBackground(Void... params) {
            String list[];
            list = AppConfig.listPaintings();
            // AppConfig.entries is replaced by a fresh list before it is filled.
            AppConfig.entries = new ArrayList<GalleryImage>();
            for (int i = 0; i < list.length; i++) {
                if (list[i] != null) {
                    // Zero-length painting files are deleted instead of listed.
                    if (new File(AppConfig.saveDir+list[i]).length() > 0) {
                        AppConfig.entries.add(new GalleryImage(list[i]));
                    } else {
                        new File(AppConfig.saveDir+list[i]).delete();
                    }
                }
            }
            GalleryActivity.invalidate();
            return null;
        }

        @Override
        protected void onPreExecute() {
            startTime = new Date().getTime();
        }

        protected void onPostExecute(Void result) {
            // Set on the UI thread. From then on, stroke events go through the executor.
            galleryLoaded = true;
        }
    }

    public Bitmap getBitmapForByteArray(byte[] data, boolean colourPodReady) {
        // Null data yields a blank 100x100 ARGB bitmap.
        if (data == null) {
            return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        }
        tmpBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (tmpBitmap == null) {
            AppConfig.logWarning("bitmap == null");
        }
        AppConfig.logDebug("config: "+tmpBitmap.getConfig().toString()+", w/h: "+tmpBitmap.getWidth()+"/"+tmpBitmap.getHeight());

        return tmpBitmap;
    }

    class PresetLoadTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // Busy is shown and the popup closed on the UI thread before the preset is applied in
            // the background.
            MainView.this.showBusy(0);
            closePopUp(false, false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return activateThisPreset(params[0]);
        }

        protected void onPostExecute(Boolean result) {
            // Settings are reloaded after the preset so the popup shows the new values.
            settingsManager.reload();
            updateSettingsPopUp();
            MainView.this.showBusy(2);
        }
    }

    public synchronized void onHeartBeat() {
        // The processing flag and synchronized together keep heartbeats from overlapping. While
        // pauseProcessingTmp is set, the buffer is left untouched.
        if (processing || pauseProcessingTmp) return;
        processing = true;

        if (inputBuffer != null) {
            // When the buffer is idle and the last event was a stroke-continue older than 50 ms,
            // it is queued again, so a stroke held still keeps producing samples.
            if (inputBuffer.size() == 0 && lastEvent != null && lastEvent[0] == 2) {
                if ((new Date().getTime() - lastEventProcessed) > 50) {
                    inputBuffer.add(lastEvent);
                }
            }

            if (inputBuffer.size() > 0 && inputBuffer.get(0) != null && !waitingForGesture) {
                // Drains the whole buffer in one heartbeat. The loop checks only the size, so
                // setting pauseProcessingTmp mid-drain does not stop it; it only blocks later
                // heartbeats.
                for (; inputBuffer.size() > 0; processEvent()) {
                }
            }
        }
        processing = false;
    }

    private void processEvent() {
        if (inputBuffer.size() <= 0) {
            return;
        }

        float[] event = inputBuffer.get(0);
        if (event.length < 6) {
            // Events shorter than six floats are padded, with -1 for the missing fifth and sixth
            // values. Index 0 to 3 must always be present.
            event = new float[]{
                    event[0], event[1], event[2], event[3], event.length < 5 ? -1 : event[4], -1};
        }

        // event[0]: 0 = stroke start, 1 = stroke end, 2 = stroke continue
        if (event[0] == 0) {
            // Gestures are ignored from stroke start until finishStroke clears this flag.
            dontProcessGestures = true;
            strokeCount++;
        }

        if (galleryLoaded) {
            if (event[0] == 1) {
                if (showBusyForTool(AppConfig.defaultBrushType)) {
                    showBusy(0);
                }
            }

            if (event[0] == 0) {
                startTime = new Date().getTime();
            }
            // mThreadPool is a scheduled pool with one core thread, so StrokeEventTasks run one at
            // a time in queue order.
            new StrokeEventTask(event).executeOnExecutor(mThreadPool);
            if (event[0] == 1) {
                // After a stroke end is handed to the executor, heartbeats stay paused until the
                // flag is cleared again. Here it is not cleared.
                pauseProcessingTmp = true;
            }
        } else {
            PointF coords = getGlobalCoords(event[1], event[2], true);
            mActivityCallback.applyBrushStroke((int) event[0], coords.x,
                    coords.y, event[3], event[4], event[5], event[6]);
            if (event[0] == 1) {
                finishStroke();
                pauseProcessingTmp = false;
            }
        }

        // The event is removed only after it has been handled, so it remains at the head of the
        // buffer while it is dispatched.
        inputBuffer.remove(0);
    }

    private void finishStroke() {
        checkUndoRedo();
        if (currentlyOpenPopUpId == R.id.ic_layers) {
            layersManager.updateLayerPreview();
        }
        // if we've temporarily been in sampling or eraser, we return to the current
        // paintbrush
        if (isTmpSampling || isTmpErasing) {
            mActivityCallback.setBrushSize(AppConfig.defaultBrushType);
            isTmpSampling = false;
            isTmpErasing = false;
        }
        showBusy(2);
        currentAction = 0;
        bringTemporaryHiddenUIElementsBack();
        hideColourPreview();
        // Cleared last, so gestures resume only after the UI has been restored.
        dontProcessGestures = false;
    }

    public void cancelStroke() {
        waitingForGesture = true;
        // Drops queued events up to, but not including, the next stroke-end event (0 = start, 1 =
        // end, 2 = continue), so the stroke still finishes. With no end event queued, the buffer
        // is emptied. The waitingForGesture flag stops heartbeats from draining the buffer
        // meanwhile.
        while (inputBuffer.size() > 0 && inputBuffer.get(0)[0] != 1) {
            inputBuffer.remove(0);
        }
        waitingForGesture = false;
    }

    @SuppressLint("NewApi")
    Point getDisplaySize() {
        Point point = new Point();
        if (AppConfig.display != null) {
            AppConfig.display.getSize(point);
            // getRealSize includes system decoration and needs API 19, so on older devices the
            // getSize result stands.
            if (Build.VERSION.SDK_INT >= 19 && AppConfig.useRealSize) {
                AppConfig.display.getRealSize(point);
            }
        }
        // A resize override replaces the measured size, scaled by displayScale. For example,
        // 800x600 at scale 1.5 gives 1200x900.
        if (mScreenWidthResize > 0 && mScreenHeightResize > 0) {
            point.x = (int) (mScreenWidthResize * MainActivity.displayScale);
            point.y = (int) (mScreenHeightResize * MainActivity.displayScale);
        }
        return point;
    }

    PointF getGlobalCoords(float x, float y, boolean getLocal) {
        int h1;
        int h2;
        float tmpX;
        Point point = getDisplaySize();
        h1 = point.y;
        h2 = point.x;
        tmpX = x;
        // Maps screen coordinates into the unrotated frame for AppConfig.state. With h1 taken from
        // point.y, offset evaluates to 0. For example, at 180 on a 1080x1920 display, (100,200)
        // becomes (980,1720).
        switch (AppConfig.state) {
            case 90:
            case -270: {
                float offset = (Math.abs(h1 - point.y)) / 2;
                x = y + offset;
                y = (h2 - tmpX) + offset;
                break;
            }
            case 180:
            case -180: {
                x = h2 - x;
                y = h1 - y;
                break;
            }
            case -90:
            case 270: {
                float offset = (Math.abs(h1 - point.y)) / 2;
                x = h1 - y - offset;
                y = tmpX - offset;
                break;
            }
            default: {
            }
        }
        if (!getLocal) {
            return new PointF(x, y);
        } else {
            Matrix globalCoords = new Matrix();
            globalCoords = new Matrix(canvasMatrix);
            // The inverted canvas matrix takes screen space to canvas space. The result is
            // truncated to whole pixels.
            globalCoords.invert(globalCoords);
            float[] fArray1;
            fArray1 = new float[]{x, y};
            globalCoords.mapPoints(fArray1);
            return new PointF((int) fArray1[0], (int) fArray1[1]);
        }
    }

    /**
     * Inverse direction of getGlobalCoords: canvasMatrix is applied first, then the rotation. For
     * example, at 90 with width 1080, (100,200) becomes (880,100).
     */
    private PointF getLocalCoords(float x, float y) {
        int h1;
        int h2;
        float[] f = new float[]{x, y};
        canvasMatrix.mapPoints(f);
        x = f[0];
        y = f[1];
        float tmpX = x;
        float tmpY = y;
        Point point = getDisplaySize();
        h1 = point.y;
        h2 = point.x;
        switch (AppConfig.state) {
            case 90:
                x = h2 - tmpY;
                y = tmpX;
                break;
            case -90:
                x = tmpY;
                y = h1 - tmpX;
                break;
            case 180:
                x = h2 - tmpX;
                y = h1 - tmpY;
                break;
            case -180:
                x = h2 - tmpX;
                y = h1 - tmpY;
                break;
            case 270:
                x = tmpY;
                y = h1 - tmpX;
                break;
            case -270:
                x = h2 - tmpY;
                y = tmpX;
                break;
            default:
                break;
        }

        return new PointF(x, y);
    }

    void showSavePrompt() {
        if (fullLayout.findViewById(R.id.save_prompt_layout) != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    // The start time is taken when the prompt actually becomes visible on the UI
                    // thread.
                    savePromptTimeStarted = new Date().getTime();
                    fullLayout.findViewById(R.id.save_prompt_layout).setVisibility(VISIBLE);
                    AppConfig.logWarning("Show Save Prompt");
                }
            });
        }
    }

    void hideSavePrompt() {
        if (fullLayout.findViewById(R.id.save_prompt_layout) != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    hideSavePromptNow();
                }
            });
        }
    }

    void hideSavePromptNow() {
        if (fullLayout.findViewById(R.id.save_prompt_layout) != null) {
            fullLayout.findViewById(R.id.save_prompt_layout).setVisibility(GONE);
            SharedPreferences.Editor editor = AppConfig.preferences.edit();
            // Stores 600000 under SAVE_PROMPT_TIME. commit writes synchronously on the calling
            // thread.
            editor.putInt("SAVE_PROMPT_TIME", 600000);
            editor.commit();
        }
    }

    private void bringTemporaryHiddenUIElementsBack() {
        post(new Runnable() {
            @Override
            public void run() {
                if (refsCanvas != null) {
                    refsCanvas.clearHighlights();
                }
                if (toolPod != null) {
                    toolPod.fadeOutSelectedTool();
                }
                if (colourPod != null) {
                    colourPod.restoreFromEdge();
                }
                if (topBarTemporarilyHidden) {
                    // The slide starts above or below depending on autoSaveEnabled. Fill-after
                    // keeps the bar at its final position.
                    TranslateAnimation anim = new TranslateAnimation(0, 0,
                            AppConfig.autoSaveEnabled ? -topBarHeightPlusPadding : topBarHeightPlusPadding,0);
                    anim.setDuration(200);
                    anim.setInterpolator(new AccelerateInterpolator(1.0f));
                    anim.setFillAfter(true);
                    fullLayout.findViewById(R.id.top_pods).startAnimation(anim);
                }
                topBarTemporarilyHidden = false;
                if (isUIVisible && popupTemporarilyHidden) {
                    bringBackHiddenPopUp();
                }
                // The menu bar is always made visible. It fades in only if it was hidden
                // temporarily.
                fullLayout.findViewById(R.id.basic_menu_bar).setVisibility(View.VISIBLE);
                if (basicMenuBarHiddenTemporarily) {
                    AlphaAnimation anim = new AlphaAnimation(0, 1);
                    anim.setFillAfter(true);
                    anim.setDuration(300);
                    fullLayout.findViewById(R.id.basic_menu_bar).startAnimation(anim);
                }
                basicMenuBarHiddenTemporarily = false;
            }
        });
    }

    public void showColourSampler(long sampleColourR, long sampleColourG, long sampleColourB, long x, long y) {
        setSamplePreview(Color.rgb((int)sampleColourR, (int)sampleColourG, (int)sampleColourB), (int)x, (int)y, 2, false, false);
    }

    int sampleIconWidth = 0;
    int sampleIconHeight = 0;

    void setSamplePreview(final int c, final int tmpX, final int tmpY, int mode, boolean force, boolean isLocal) {
        // The preview is drawn only when the active layer is full, unless forced.
        if (layersManager.isActiveLayerFull() || force) {
            PointF point;
            if (isLocal) {
                point = new PointF(tmpX, tmpY);
            } else {
                point = getLocalCoords(tmpX, tmpY);
            }
            final int x = (int) point.x;
            final int y = (int) point.y;
            final int finalMode = mode;
            post(new Runnable() {
                     @Override
                     public void run() {

                         // modes 1 and 3 end the sampling and apply the colour
                         if (finalMode != 1 && finalMode != 3) {
                             // The icon size is cached from samplingAlphaMask on first use, so the
                             // mask must already be loaded.
                             if (sampleIconWidth == 0 || sampleIconHeight == 0) {
                                 sampleIconWidth = samplingAlphaMask.getWidth();
                                 sampleIconHeight = samplingAlphaMask.getHeight();
                             }
                             // Centres the icon horizontally over the point and lifts it above by
                             // its height plus 10 scaled pixels.
                             colourSamplePreview.setX(x - sampleIconWidth / 2);
                             colourSamplePreview.setY(y - (sampleIconHeight + 10 * MainActivity.displayScale));

                             Bitmap preview = Bitmap.createBitmap(sampleIconWidth, sampleIconHeight, Bitmap.Config.ARGB_8888);
                             Bitmap tmp = Bitmap.createBitmap(sampleIconWidth, sampleIconHeight, Bitmap.Config.ARGB_8888);
                             // Composite order: a solid colour, then the mask through xferPaint,
                             // then the background frame on top.
                             tmp.eraseColor(c);
                             Canvas canvas = new Canvas(preview);
                             canvas.drawBitmap(tmp, 0, 0, null);
                             canvas.drawBitmap(samplingAlphaMask, 0, 0, xferPaint);
                             canvas.drawBitmap(samplingBackground, 0, 0, null);
                             colourSamplePreview.setImageBitmap(preview);
                         } else {
                             hideColourPreview();
                             changeColour(true, true);
                         }
                     }
                                 }
            );
        }
    }

    protected void setColourPreview(final int x, final int y, final int c, boolean b) {

        if (colourSamplePreview != null && samplingAlphaMask != null && samplingAlphaMask!= null) {
            colourSamplePreview.setX(x - colourSamplePreview.getWidth() / 2);
            colourSamplePreview.setY(y - colourSamplePreview.getHeight() + (10 * MainActivity.displayScale));
            Bitmap bmp = Bitmap.createBitmap(samplingAlphaMask.getWidth(), samplingAlphaMask.getHeight(), Bitmap.Config.ARGB_8888);
            Bitmap tmpBmp = Bitmap.createBitmap(samplingAlphaMask.getWidth(), samplingAlphaMask.getHeight(), Bitmap.Config.ARGB_8888);
            tmpBmp.eraseColor(c);
            Canvas canvas = new Canvas(bmp);

            canvas.drawBitmap(tmpBmp, 0, 0, null);
            canvas.drawBitmap(samplingAlphaMask, 0, 0, xferPaint);

            canvas.drawBitmap(samplingBackground, 0, 0, null);
            colourSamplePreview.setImageBitmap(bmp);
        }
    }

    public void hideColourPreview() {
        post(new Runnable() {
            @Override
            public void run() {
                if (colourSamplePreview != null) {
                    // The preview is moved off screen rather than hidden, so its size and
                    // visibility stay as they are.
                    colourSamplePreview.setX(-1000);
                    colourSamplePreview.setY(-1000);
                }
            }
        }
        );
    }

    void doInvalidate() {
        try {
            // Redraws are skipped while a task is running (currentTask != -1). postInvalidate may
            // be called from any thread.
            if (currentTask == -1) canvasImage.postInvalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void doInvalidateRect(int x1, int y1, int x2, int y2) {
        try {
            // Converts the canvas rectangle to view coordinates. For example, with scale 2 and
            // offset 10, x1 = 5 becomes 20.
            if (currentTask == -1)
                canvasImage.postInvalidate((int) (currentXOffset + (x1) * currentScale), (int) (currentYOffset + (y1) * currentScale), (int) (currentXOffset + (x2) * currentScale), (int) (currentYOffset + (y2) * currentScale));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showProgress(long index, long percent, String message) {
        try {
            // Before initiation, only values 41 to 99 reach the first-load task.
            if (!initiated) {
                if (percent > 40 && percent < 100) {
                    firstLoadTask.updateProgress((int) percent);
                }
            } else {
                // Task codes: 1 save, 2 gallery close, 5 first load. Other codes, including -1,
                // show nothing.
                switch (currentTask)
                {
                    case 1:
                        // Save progress is forwarded only when it exceeds the dialog's current
                        // value, so the bar never moves backward.
                        if (progressDialog.getProgress() < percent) {
                            savePaintingTask.onSaveProgress((int)percent);
                        }
                        break;

                    case 2:
                        closeGalleryTask.onLoadProgress((int)percent);
                        break;

                    case 5:
                        firstLoadTask.updateProgress((int)percent);
                        break;
                }
            }
        } catch (Error e) {
        }
    }

    public void showBusy(final long state) {
        post(new Runnable() {
            @Override
            public void run() {
                // Only 0 (show) and 2 (hide) act. Other values are ignored. The call is posted, so
                // it is callable from any thread.
                if (state == 0) {
                    fullLayout.findViewById(R.id.loading_icon).setVisibility(VISIBLE);
                }
                if (state == 2) {
                    fullLayout.findViewById(R.id.loading_icon).setVisibility(GONE);
                }
            }
        });
    }

    public void showMemoryWarning() {
        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, getResources().getString(R.string.low_memory_message), Toast.LENGTH_LONG).show();
            }
        });
    }

    public void doReassignBitmap() {
        Date date = new Date();

        Iterator<Date> iter = reassignmentTries.iterator();
        while (iter.hasNext()) {
            Date d = iter.next();
            // Sliding five-minute window: attempts older than 300000 ms are forgotten.
            if (date.getTime() - d.getTime() > 5 * 60 * 1000) {
                iter.remove();
            }
        }

        // The size is checked before adding. Up to 16 reassignments within five minutes go
        // through; the 17th shows the warning instead.
        if (reassignmentTries.size() > 15) {
            showGeneralWarning();
        } else {
            reassignBitmap();
            reassignmentTries.add(date);
        }
    }

    public void showGeneralWarning() {
        try {
            // Repeated calls within 5 s are ignored. The Timer thread posts the reset to handler,
            // so the flag is only cleared on the handler's thread.
            if (!currentlyShowingWarning) {
                currentlyShowingWarning = true;
                if (mActivityCallback != null)
                    mActivityCallback.deleteFile("We are sorry about that, the app probably needs a reset. Please save your work and restart.");
                new java.util.Timer().schedule(
                        new java.util.TimerTask() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    public void run() {
                                        currentlyShowingWarning = false;
                                    }
                                });
                            }
                        },
                        5000
                );
            }
        } catch (Error e) {
        }

    }

    Animation.AnimationListener fadeListener;
    public void showWarningIcon(long event) {
        post(new Runnable() {
            @Override
            public void run() {
                // The tag check keeps the warning icon from being added twice.
                if (fullLayout.findViewWithTag("warnNoPaintIcon") == null) {
                    // Inflated against a throwaway FrameLayout with attachToRoot false, so it gets
                    // FrameLayout params without being attached there.
                    warnNoPaintHolder = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.layer_hidden_warning, new FrameLayout(mContext), false);
                    warnNoPaintHolder.setTag("warnNoPaintIcon");
                    AlphaAnimation anim = new AlphaAnimation(1, 0);
                    anim.setInterpolator(new AccelerateInterpolator());
                    // The fade begins after 1 s and lasts 500 ms. Fill-after leaves it
                    // transparent.
                    anim.setStartOffset(1000);
                    anim.setAnimationListener(fadeListener);
                    anim.setDuration(500);
                    anim.setFillAfter(true);
                    warnNoPaintHolder.setAnimation(anim);
                    fullLayout.addView(warnNoPaintHolder);
                }
            }
        });
    }

    enum MenuAction {
        SHARE, NEWPAINTING, BUYARTRAGE, NONE, IMAGETOPAINTING, OPENGALLERY
    }

}
