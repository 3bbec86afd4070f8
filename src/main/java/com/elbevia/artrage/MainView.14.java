package com.elbevia.artrage;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("UseSparseArrays")
public class MainView extends RelativeLayout implements OnClickListener, MainViewListener, OnTouchListener {

    /**
     * Counts UndoRedoTasks still in flight across all instances. The busy indicator is hidden only
     * when the last one finishes.
     */
    private static int undoCount = 0;
    protected static boolean galleryLoaded = false;
    public Context mContext;
    protected Bitmap mBitmap;
    /**
     * These buffers are static, so every MainView shares them. StrokeEventTask checks both before
     * it finishes a stroke.
     */
    private static List<float[]> inputBuffer = new ArrayList<>();
    private static List<float[]> tmpInputBuffer = new ArrayList<>();
    protected ImageView canvasImage;
    protected ImageView brushProxyImage;
    ImageView canvasShadow;
    protected RefsCanvasView refsCanvas;
    protected LinearLayout refsCanvasContainer;
    protected LinearLayout canvasImageContainer;
    protected ProgressDialog progressDialog;
    protected ArtEngineBridge mActivityCallback;

    protected boolean saveOnActivityChange = true;
    protected FrameLayout fullLayout;
    public Bitmap tmpLoadingBitmap;
    protected Timer t;

    /**
     * Task in progress: -1 when idle, 1 while SavePaintingTask runs and 2 while LoadPaintingTask
     * runs.
     */
    int currentTask = -1;
    /**
     * 0 means free. ToolPreviewTask sets it to 9 while it works and resets it to 0 when it
     * finishes.
     */
    public int currentAction = 0;
    private boolean testStroke = false;
    private int strokeCount = 0;
    private boolean pauseProcessingTmp = false;
    long lastEventProcessed = (new Date()).getTime();
    private int eventcount = 0;
    float[] lastEvent;

    private Bitmap mytoolPreviewBitmap;
    ToolSettingsPanel settingsManager;

    private class OpenGalleryPaintingTask extends AsyncTask<Integer, Integer, Void> {
        @Override
        protected void onPreExecute() {
            showBusy(0);
            // A fresh RefsCanvasView replaces the old one before loading, so reference images from
            // the previous painting do not carry over.
            MainView.this.refsCanvas = new RefsCanvasView(MainView.this.mContext, MainView.this);
            MainView.this.refsCanvasContainer.removeAllViews();
            MainView.this.refsCanvasContainer.addView(MainView.this.refsCanvas);
            canvasImage.setVisibility(View.GONE);
            canvasShadow.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Integer... positions) {
            // An out-of-range position loads nothing, but onPostExecute still restores the canvas
            // views.
            if (!(positions[0] < 0 || positions[0] >= ArtRageUtil.entries.size())) {
                loadPainting(ArtRageUtil.entries.get(positions[0]).getFile().getName());
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            showCanvas(true);
            canvasImage.setVisibility(View.VISIBLE);
            canvasShadow.setVisibility(View.VISIBLE);
            updateUIElements();
            fullLayout.invalidate();
            showBusy(2);
        }
    }



    private class ToolPreviewTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            // The task only does its work when no other action holds currentAction. Setting it to
            // 9 claims it until onPostExecute runs.
            if (MainView.this.currentAction == 0) {
                MainView.this.currentAction = 9;
                result = mActivityCallback.canRedo();
                if (!result) ArtRageUtil.logWarning("Error UpdateToolPreviewImage");
            }
            return result;
        }

        protected void onPostExecute(Boolean isUndo) {
            // The preview bitmap is applied only when the background call returned true.
            if (isUndo) {
                brushProxyImage.setImageBitmap(mytoolPreviewBitmap);
            }
            MainView.this.currentAction = 0;
        }
    }


        private class GalleryLoadTask extends AsyncTask<Void, Void, Void> {
        long startTime = 0;

        @Override
        protected void onPreExecute() {
            startTime = new Date().getTime();
        }

        @Override
        protected Void doInBackground(Void... params) {
            final String[] files = ArtRageUtil.listPaintings();
            // The list is replaced, not cleared, so readers holding the old list keep a complete
            // snapshot.
            ArtRageUtil.entries = new ArrayList<ImageItem2>();
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null) {
                    File f = new File(ArtRageUtil.saveDir + files[i]);
                    // Zero-length painting files are deleted and left out of the gallery. Null
                    // names are skipped.
                    if (f.length() > 0) {
                        ArtRageUtil.entries.add(new ImageItem2(files[i]));
                    } else {
                        new File(ArtRageUtil.saveDir + files[i]).delete();
                    }
                }
            }
            GalleryActivity.invalidate();
            return null;
        }

        protected void onPostExecute(Void result) {
            // This is set only after the background scan is done, so the gallery can use it as a
            // readiness flag.
            MainView.galleryLoaded = true;
        }
    }



    private class StrokeEventTask extends AsyncTask<Void, Void, Boolean> {
        private final int eventType;
        private final float globalX, globalY, eventData3, eventData4, eventData5, eventData6;

        public StrokeEventTask(float[] event) {
            // The constructor runs on the thread that creates the task. Coordinates are converted
            // to global space here, using the view state at event time rather than at execution
            // time.
            eventType = (int) event[0];
            PointF pt = getGlobalCoords(event[1], event[2], true);
            globalX = pt.x;
            globalY = pt.y;
            eventData3 = event[3];
            eventData4 = event[4];
            eventData5 = event[5];
            eventData6 = event[6];
            lastEvent = event;
            lastEventProcessed = (new Date()).getTime();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Type 0 starts a stroke and resets the count, and type 2 adds one per move. Types 1
            // and 3 log the total.
            if (eventType == 0) eventcount = 1;
            if (eventType == 2) eventcount++;
            if (eventType == 1 || eventType == 3) ArtRageUtil.logWarning("EVENTCOUNT: " + eventcount);

            mActivityCallback.applyBrushStroke(eventType, globalX, globalY, eventData3, eventData4, eventData5, eventData6);
            // Only type 1 counts as a finished stroke for onPostExecute.
            return eventType == 1;
        }

        protected void onPostExecute(Boolean strokeFinished) {
            if (strokeFinished) {
                MainView.this.strokeCount--;
                MainView.this.testStroke = false;
                MainView.this.pauseProcessingTmp = false;
                // If both buffers are empty, the stroke finishes at once.
                if (MainView.inputBuffer.size() == 0 && MainView.tmpInputBuffer.size() == 0) {
                    MainView.this.finishStroke();
                } else if (MainView.inputBuffer.size() == 0 && MainView.tmpInputBuffer.size() != 0) {
                    Timer finishStrokeTimer = new Timer();
                    finishStrokeTimer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   if (MainView.inputBuffer.size() == 0 && MainView.tmpInputBuffer.size() == 0) {
                                       MainView.this.finishStroke();
                                       ArtRageUtil.logWarning("FINISH STROKE ON TIMER!!!!!");
                                   }
                               }
                           },
                            500);
                }
            }
        }


    }

    private class UndoRedoTask extends AsyncTask<Boolean, Void, Boolean> {
        boolean finished = false;
        @Override
        protected void onPreExecute() {
            // The Handler is created in onPreExecute, on the UI thread, so posted runnables run
            // there.
            final Handler handler = new Handler();
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            // The busy indicator appears only if this task is still unfinished 400
                            // ms after it starts and undo work is still pending. Quick undos show
                            // no indicator.
                            if (!(finished || MainView.undoCount <= 0)) {
                                showBusy(0);
                            }
                        }                    });
                }
            };
            // The count rises before the timer is scheduled, so the delayed check sees this task
            // as pending.
            MainView.undoCount++;
            timer.schedule(task, 400);

        }

        @Override
        protected Boolean doInBackground(Boolean... isUndo) {
            return (isUndo[0]?mActivityCallback.applyLayerFilter(3001000088L, 0):mActivityCallback.applyLayerFilter(3001000089L, 0));
        }

        protected void onPostExecute(Boolean result) {
            finished = true;

            if (!result) ArtRageUtil.logWarning("Undo/Redo failed");
            checkUndoRedo();

            MainView.undoCount--;

            // With overlapping undos, only the last one to finish hides the indicator.
            if (MainView.undoCount <= 0) {
                showBusy(2);
            }
        }
    }

    class ActivatePresetTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            showBusy(0);
            // The pop-up closes before the preset switches. The settings panel is refreshed
            // whatever the result.
            closePopUp(false, false);
        }

        @Override
        protected Boolean doInBackground(String... presetNames) {
            return activateThisPreset(presetNames[0]);
        }

        protected void onPostExecute(Boolean result) {
            settingsManager.refresh();
            updateSettingsPopUp();
            showBusy(2);
        }
    }

    private class LoadPaintingTask extends AsyncTask<String, Integer, Boolean> {
        String paintingName = "";
        boolean skipGalleryClose = false;

        @Override
        protected void onPreExecute() {
            MainView.this.currentTask = 2;
            // Any earlier dialog is dismissed first, so only one progress dialog is ever showing.
            if (MainView.this.progressDialog != null) {
                MainView.this.progressDialog.dismiss();
            }
            MainView.this.progressDialog = new ProgressDialog(MainView.this.mContext);
            MainView.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            MainView.this.progressDialog.setTitle(R.string.loading_painting);
            MainView.this.progressDialog.setCancelable(false);
            MainView.this.progressDialog.setIndeterminate(false);
            MainView.this.progressDialog.setMax(100);
            MainView.this.progressDialog.setProgress(0);
            MainView.this.progressDialog.show();
            if (!skipGalleryClose) {
                afterCloseGallery();
            }
        }

        @Override
        protected Boolean doInBackground(String... names) {
            paintingName = names[0];
            return mActivityCallback.executeFileCommand(2L, names[0]);
        }

        @Override
        protected void onProgressUpdate(final Integer... progress) {
            // A negative progress value shows the loading icon instead of moving the bar.
            if (progress[0] >= 0) {
                // The bar only moves forward. Lower or repeated values are ignored.
                if (MainView.this.progressDialog.getProgress() < progress[0]) {
                    MainView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ObjectAnimator animator = ObjectAnimator.ofInt(MainView.this.progressDialog, "progress", progress[0]);
                                animator.setDuration(500);
                                animator.setInterpolator(new LinearInterpolator());
                                animator.start();
                            } catch (Error | AndroidRuntimeException e) {
                                MainView.this.progressDialog.setProgress(progress[0]);
                            }
                        }
                    });
                }
            } else {
                fullLayout.findViewById(R.id.loading_icon).setVisibility(View.VISIBLE);
            }
        }

        protected void onPostExecute(Boolean result) {
            if (!result) {
                Toast.makeText(MainView.this.mContext,
                        "\n     " + (String) MainView.this.mContext.getText(R.string.could_not_load) + "     \n", Toast.LENGTH_SHORT)
                        .show();
            } else {
                setCurrentPaintingName(paintingName);
                resetCanvasSizeAndPos(null);
                updateUIElements();
                loadRefImagesFromProject();
                loadTraceImageFromProject();
            }
            // These steps run on both success and failure, so the view and dialog are always
            // restored and currentTask goes back to idle.
            fadeRefs(false);
            canvasImage.setImageBitmap(mBitmap);
            MainView.this.tmpLoadingBitmap = null;
            MainView.this.progressDialog.dismiss();
            MainView.this.currentTask = -1;
            fullLayout.findViewById(R.id.loading_icon).setVisibility(View.GONE);
        }
    }

    private class NewPaintingTask extends AsyncTask<Bundle, Void, Boolean> {
        Bundle paintingInfo = null;
        String paintingName = "";

        @Override
        protected void onPreExecute() {
            showBusy(0);
            if (mActivityCallback != null) {
                mActivityCallback.setCreatingPainting(true);
            }
            findViewById(R.id.canvasImageContainer).setVisibility(View.GONE);
            findViewById(R.id.canvasShadowContainer).setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(Bundle... bundles) {
            if (bundles.length > 0) {
                paintingInfo = bundles[0];
                if (paintingInfo != null) {
                    paintingName = paintingInfo.getString("name");
                    // recordScript defaults to false when the bundle lacks it. A missing bundle or
                    // a null first bundle returns false.
                    if (createNewPainting(paintingInfo.getString("name"), paintingInfo.getInt("width"), paintingInfo.getInt("height"),
                            paintingInfo.getFloatArray("hsl"), paintingInfo.getInt("grain"), paintingInfo.getInt("presetIndex"),
                            paintingInfo.getFloat("roughness"), paintingInfo.getFloat("metallicity"), paintingInfo.getFloat("scale"),
                            paintingInfo.getFloat("opacity"), paintingInfo.getBoolean("recordScript", false))) {
                        return true;
                    }
                }
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {
            showCanvas(true);
            // Only a successful creation calls afterNewPainting and rebinds the bitmap. The
            // containers and the creating flag are restored either way.
            if (paintingInfo != null && result) {
                afterNewPainting(paintingInfo.getBoolean("recordScript", false), paintingName);
                reassignBitmap();
            }
            findViewById(R.id.canvasImageContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.canvasShadowContainer).setVisibility(View.VISIBLE);
            showBusy(2);
            if (mActivityCallback != null) {
                mActivityCallback.setCreatingPainting(false);
            }
        }
    }

    private class SavePaintingTask extends AsyncTask<AfterSaveAction, Integer, Boolean> {
        String paintingName = "";
        String imagePath = "";
        boolean showProgress = true;
        AfterSaveAction afterSaveAction = AfterSaveAction.NONE;

        @Override
        protected void onPreExecute() {
            String title = ArtRageUtil.currentPaintingName;
            // A non-empty paintingName overrides the current painting's name in the dialog title.
            if (paintingName.compareToIgnoreCase("") != 0) {
                title = paintingName;
            }
            // A trailing ".ptg" is stripped in any letter case, so "Sketch.PTG" becomes "Sketch".
            // The name must be longer than 4 characters, so ".ptg" on its own is left as it is.
            if (title.length() > 4 && title.substring(title.length() - 4, title.length()).compareToIgnoreCase(".ptg") == 0) {
                title = title.substring(0, title.length() - 4);
            }
            MainView.this.currentTask = 1;
            if (MainView.this.progressDialog != null) {
                MainView.this.progressDialog.dismiss();
            }
            MainView.this.progressDialog = new ProgressDialog(MainView.this.mContext);
            MainView.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            MainView.this.progressDialog.setTitle(getResources().getString(R.string.saving_painting) + ": " + title);
            MainView.this.progressDialog.setCancelable(false);
            MainView.this.progressDialog.setIndeterminate(false);
            MainView.this.progressDialog.setMax(100);
            MainView.this.progressDialog.setProgress(0);
            if (showProgress) {
                MainView.this.progressDialog.show();
            }
            // Saves triggered by activity changes are held off until onPostExecute sets this back
            // to true.
            MainView.this.saveOnActivityChange = false;
        }

        @Override
        protected Boolean doInBackground(AfterSaveAction... actions) {
            if (actions.length > 0) {
                afterSaveAction = actions[0];
            }
            // With showProgress false, nothing is saved. It returns true, so the dirty flag is
            // still cleared and the after-save action still runs.
            if (showProgress) {
                // shorten the name until it fits the maximum title length in bytes
                while (paintingName.getBytes().length > getResources().getInteger(R.integer.max_length_title)) {
                    // Two characters are removed on each pass. The limit counts bytes in the
                    // platform encoding, so a multi-byte character counts as more than one.
                    paintingName = paintingName.substring(0, paintingName.length() - 2);
                }
                if (doSavePainting(paintingName)) {
                    MainView.this.progressDialog.setProgress(100);
                    return true;
                }
                return false;
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(final Integer... progress) {
            if (progress[0] >= 0) {
                ArtRageUtil.logWarning("SAVE PAINTING: " + progress[0] + "%");
                if (MainView.this.progressDialog.getProgress() < progress[0]) {
                    MainView.this.post(new Runnable() {
                        @Override
                        public void run() {
                            // Values below 100 are animated over 200 ms. 100 is set directly so
                            // the bar is full at once.
                            if (progress[0] < 100) {
                                try {
                                    ObjectAnimator animator = ObjectAnimator.ofInt(MainView.this.progressDialog, "progress", progress[0]);
                                    animator.setDuration(200);
                                    animator.setInterpolator(new LinearInterpolator());
                                    animator.start();
                                } catch (Error | AndroidRuntimeException e) {
                                    MainView.this.progressDialog.setProgress(progress[0]);
                                }
                            } else {
                                MainView.this.progressDialog.setProgress(progress[0]);
                            }
                        }
                    });
                }
            } else {
                fullLayout.findViewById(R.id.loading_icon).setVisibility(View.VISIBLE);
            }
        }

        protected void onPostExecute(Boolean result) {
            MainView.this.currentTask = -1;
            fullLayout.findViewById(R.id.loading_icon).setVisibility(View.GONE);
            MainView.this.saveOnActivityChange = true;
            SharedPreferences.Editor editor = ArtRageUtil.prefs.edit();
            // The dirty flag is cleared whatever the save result.
            editor.putBoolean("CURRENT_PAINTING_DIRTY", false);
            editor.commit();
            switch (afterSaveAction) {
                case BUYARTRAGE:
                    mActivityCallback.buyArtRage(false);
                    break;
                case NEWPAINTING:
                    newBasicPainting();
                    break;
                case SHARE:
                    sharePainting(0, true);
                    break;
                case IMAGETOPAINTING:
                    mActivityCallback.imageToPainting(imagePath);
                    break;
                case OPENGALLERY:
                    mActivityCallback.openGallery();
                    break;
                default:
                    break;
            }
            // Dismissal is posted, so it runs after progress updates that were queued earlier on
            // the view.
            MainView.this.post(new Runnable() {
                @Override
                public void run() {
                    MainView.this.progressDialog.dismiss();
                }
            });
        }
    }

    enum AfterSaveAction {
        SHARE,
        NEWPAINTING,
        BUYARTRAGE,
        NONE,
        IMAGETOPAINTING,
        OPENGALLERY
    }

    private class SavePaintingAndSharePtgTask extends AsyncTask<Void, Void, Void> {
        File shareFile;
        String shareTarget = "";

        @Override
        protected void onPreExecute() {
            // The save is started here on the UI thread. doInBackground does nothing.
            doSavePaintingTask(AfterSaveAction.NONE, "", "", true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        protected void onPostExecute(Void result) {
            ArtRageUtil.logWarning("-----------SavePaintingAndSharePtgTask onPostExecute: "
                    + (shareFile != null ? shareFile.getAbsolutePath() + "[" + shareFile.exists() + "]" : "null"));
            // Sharing needs a set, existing file and a non-empty target. Otherwise nothing is
            // shared.
            if (shareFile != null && shareFile.exists() && !shareTarget.equalsIgnoreCase("")) {
                ArtRageUtil.logWarning("-----------SavePaintingAndSharePtgTask before sharePaintingFile");
                sharePaintingFile(0, shareFile, shareTarget);
            }
        }
    }

    private class SaveAndBuyTask extends AsyncTask<Boolean, Void, Boolean> {
        ProgressDialog saveDialog;
        String paintingName = "";

        @Override
        protected void onPreExecute() {
            String name = ArtRageUtil.currentPaintingName;
            if (paintingName.compareToIgnoreCase("") != 0) {
                name = paintingName;
            }
            String title = name.length() > 4 && name.substring(name.length() - 4, name.length()).compareToIgnoreCase(".ptg") == 0
                    ? name.substring(0, name.length() - 4) : name;
            saveDialog = new ProgressDialog(MainView.this.mContext);
            saveDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            saveDialog.setTitle(getResources().getString(R.string.saving_painting) + ": " + title);
            saveDialog.setCancelable(false);
            saveDialog.setIndeterminate(false);
            saveDialog.setMax(100);
            saveDialog.setProgress(0);
            // The dialog is shown only when a callback exists and does not ask for progress to be
            // hidden.
            if (mActivityCallback != null && !mActivityCallback.shouldHideProgress()) {
                saveDialog.show();
            }
            // The bar runs from 0 to 100 over 2100 ms, whatever the save actually does.
            ObjectAnimator animator = ObjectAnimator.ofInt(saveDialog, "progress", 100);
            animator.setDuration(2100);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            // This saves through the static MainActivity.mainView, not through this instance.
            return MainActivity.mainView.doSavePainting(paintingName);
        }

        protected void onPostExecute(Boolean result) {
            saveDialog.dismiss();
            SharedPreferences.Editor editor = ArtRageUtil.prefs.edit();
            // The dirty flag is cleared and the purchase starts whatever the save result.
            editor.putBoolean("CURRENT_PAINTING_DIRTY", false);
            editor.commit();
            mActivityCallback.buyArtRage(true);
        }
    }

}
