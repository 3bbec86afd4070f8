package com.elbevia.artrage;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

@SuppressLint({"UseSparseArrays"})
public class MainView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener, MainViewListener {
    // Shows the busy state and closes any pop-up on the UI thread before the preset is activated
    // off it. Once it finishes, the settings are reloaded and the busy state cleared.
    class PresetLoadTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String params[]) {
            return activatePreset(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onPresetActivated(result);
        }

        @Override
        protected void onPreExecute() {
            // This must happen in onPreExecute so the pop-up is gone before the background work
            // starts changing settings.
            showBusy(0);
            closePopUp(false, false);
        }

        protected void onPresetActivated(Boolean result) {
            // Settings are reloaded before the pop-up is refreshed so that it shows the values of
            // the newly activated preset.
            settingsManager.reload();
            updateSettingsPopUp();
            showBusy(2);
        }

        protected Boolean activatePreset(String params[]) {
            return Boolean.valueOf(activateThisPreset(params[0]));
        }
    }

    private class GalleryLoadTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            return loadGalleryItems(args);
        }

        @Override
        protected void onPostExecute(Void result) {
            onGalleryLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            startTime = (new Date()).getTime();
        }

        /**
         * Rebuilds ArtRageUtil.entries from scratch on the background thread. Each painting with a
         * non-empty file becomes an entry.
         */
        protected Void loadGalleryItems(Void... args) {
            String fileNames[] = ArtRageUtil.listPaintings();
            // The previous list is replaced rather than cleared, so a reader holding the old list
            // keeps a stable copy.
            ArtRageUtil.entries = new ArrayList();
            for (int i = 0; i < fileNames.length; i++)
                if (fileNames[i] != null)
                    if ((new File((new StringBuilder(String.valueOf(ArtRageUtil.saveDir))).append(fileNames[i]).toString())).length() > 0L) {
                        GalleryImage entry = new GalleryImage(fileNames[i]);
                        ArtRageUtil.entries.add(entry);
                    }
                    else {
                        // empty painting files are removed
                        File file = new File((new StringBuilder(String.valueOf(ArtRageUtil.saveDir))).append(fileNames[i]).toString());
                        file.delete();
                    }
            GalleryActivity.invalidate();
            return null;
        }

        protected void onGalleryLoaded(Void result) {
            // Set on the UI thread in onPostExecute, after the entries list is complete.
            galleryLoaded = true;
        }

        long startTime = 0L;

    }

    static enum MenuAction {

        SHARE, NEWPAINTING, BUYARTRAGE, NONE, IMAGETOPAINTING, OPENGALLERY;


    }

    // Clears the working copies kept in the internal paintings directory and in the private tmp
    // directory. A missing directory makes list() return null and is skipped. File.delete only
    // removes subdirectories that are empty.
    public void deleteInternalPaintingFiles() {
        String list[] = (new File(ArtRageUtil.paintingsDir)).list();
        if (list != null) {
            for (int i = 0; i < list.length; i++)
                if (list[i] != null) {
                    File file = new File(new File(ArtRageUtil.paintingsDir), list[i]);
                    file.delete();
                }

        }
        String list2[] = (new File((new StringBuilder(String.valueOf(mContext.getFilesDir()))).append("/tmp/").toString())).list();
        if (list2 != null) {
            for (int i = 0; i < list2.length; i++)
                if (list2[i] != null) {
                    File file = new File((new StringBuilder(String.valueOf(mContext.getFilesDir()))).append("/tmp/").toString(), list2[i]);
                    file.delete();
                }

        }
        System.gc();
    }

    void goToMarketToBuyArtRage() {
        mActivityCallback.openStore(true);
    }

    void doSavePaintingFromHelpThenBuy() {
        (new SaveWithProgressTask()).execute(new Boolean[0]);
    }

    // Saves under fileName, or under the current name when fileName is empty, then copies the
    // internal file to saveDir. Returns true only if that copy succeeds. Errors thrown during the
    // save are caught and give false.
    boolean doSavePainting(String fileName) {
        boolean saveComplete = false;
        if (fileName.compareTo("") == 0)
            fileName = ArtRageUtil.currentName;
        // Appends the extension unless the name already ends in it, ignoring case. For example
        // "Sky" becomes "Sky.ptg" and "Sky.PTG" is kept; "abcd" (under 5 characters) becomes
        // "abcd.ptg".
        if (fileName.length() < 5 || fileName.substring(fileName.length() - 4, fileName.length()).compareToIgnoreCase(".ptg") != 0)
            fileName = (new StringBuilder(String.valueOf(fileName))).append(".ptg").toString();
        // Captured before the rename below, so the old internal copy can be deleted afterwards.
        String oldFileName = ArtRageUtil.currentName;
        ensurePaintingHasName();
        try {
            if (mActivityCallback.requestSave(1L, fileName)) {
                setCurrentPaintingName(fileName);
                File internalFileName = new File((new StringBuilder(String.valueOf(ArtRageUtil.paintingsDir))).append(fileName).toString());
                File externalFileName = new File((new StringBuilder(String.valueOf(ArtRageUtil.saveDir))).append(fileName).toString());
                if (ArtRageUtil.copyFile(internalFileName, externalFileName)) {
                    saveComplete = true;
                    ArtRageUtil.logVerbose((new StringBuilder("int: ")).append((new File((new StringBuilder(String.valueOf(ArtRageUtil.paintingsDir))).append(fileName).toString())).lastModified()).append("ext: ").append((new File((new StringBuilder(String.valueOf(ArtRageUtil.saveDir))).append(fileName).toString())).lastModified()).toString());
                    SharedPreferences.Editor edit = ArtRageUtil.preferences.edit();
                    edit.putBoolean("FIRST_TIME_SAVE_DONE", true);
                    edit.commit();
                    saveLargePreview();
                    mActivityCallback.notifyStage(3L);
                    saveComplete = true;
                } else if (mActivityCallback != null)
                    mActivityCallback.showError(R.string.could_not_save);
                // Runs whenever requestSave succeeded, whether or not the copy did.
                if (fileName.compareTo("") != 0 && oldFileName.compareTo("") != 0) {
                    File file = new File((new StringBuilder(String.valueOf(ArtRageUtil.paintingsDir))).append(oldFileName).toString());
                    file.delete();
                }
            }
        } catch (Error err) {
            err.printStackTrace();
        }
        return saveComplete;
    }

    // Renders the canvas at full size and writes it as a PNG in the previews directory. A
    // non-positive canvas dimension means nothing is written. An export result of -1 in either
    // slot counts as failure.
    private void saveLargePreview() {
        try {
            long result[] = {
                    -1L, -1L
            };
            long dimensions[] = mActivityCallback.getCanvasSize();
            if (dimensions[0] <= 0L || dimensions[1] <= 0L)
                return;
            Bitmap previewBitmap = Bitmap.createBitmap((int) dimensions[0], (int) dimensions[1], android.graphics.Bitmap.Config.ARGB_8888);
            result = mActivityCallback.exportPreview(previewBitmap, (new StringBuilder(String.valueOf(ArtRageUtil.saveDir))).append(ArtRageUtil.currentName).toString(), -1L, -1L);
            if (result[0] != -1L && result[1] != -1L) {
                // Drops the last four characters, assuming currentName ends in ".ptg" as
                // setCurrentPaintingName enforces. For example "Sky.ptg" gives "Sky.png".
                String previewFilename = (new StringBuilder(String.valueOf(MainActivity.getPreviewsDir(false)))).append(ArtRageUtil.currentName.substring(0, ArtRageUtil.currentName.length() - 4)).append(".png").toString();
                FileOutputStream fos = new FileOutputStream(previewFilename);
                // PNG is lossless, so the quality value 90 has no effect on the output.
                previewBitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 90, fos);
                mActivityCallback.registerLargePreview(previewFilename);
                fos.close();
            } else {
                ArtRageUtil.logWarning("Could not save Large Preview");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // When updateSavePainting is true, saves under the current name and clears the internal copies
    // only after the external copy succeeds.
    private void savePainting(boolean updateSavePainting) {
        if (updateSavePainting) {
            ensurePaintingHasName();
            if (mActivityCallback.requestSave(1L, ArtRageUtil.currentName)) {
                setCurrentPaintingName(ArtRageUtil.currentName);
                File internalFileName = new File((new StringBuilder(String.valueOf(ArtRageUtil.paintingsDir))).append(ArtRageUtil.currentName).toString());
                File externalFileName = new File((new StringBuilder(String.valueOf(ArtRageUtil.saveDir))).append(ArtRageUtil.currentName).toString());
                if (ArtRageUtil.copyFile(internalFileName, externalFileName)) {
                    deleteInternalPaintingFiles();
                    mActivityCallback.notifyStage(3L);
                } else if (mActivityCallback != null) {
                    mActivityCallback.showError(R.string.could_not_save);
                }
            } else {
                Toast.makeText(mContext, (new StringBuilder(String.valueOf((String) mContext.getText(R.string.could_not_save)))).append(" ").append(ArtRageUtil.currentName).toString(), 1).show();
            }
        }
        // Runs whether or not a save was attempted or succeeded. The stored name is kept and the
        // painting is marked clean either way.
        SharedPreferences.Editor edit = ArtRageUtil.preferences.edit();
        edit.putString("CURRENT_PAINTING_NAME", ArtRageUtil.currentName);
        edit.putBoolean("CURRENT_PAINTING_DIRTY", false);
        edit.commit();
    }

    // A null fileName does nothing. An empty one means the current painting name. The first time a
    // save would hit an existing file, and showDialog is set, the user chooses between replacing
    // it and saving under a new name. Otherwise the save task starts at once.
    void doSavePaintingTask(MenuAction action, final String fileName, final String imageFilePath, final boolean showDialog) {
    	
    	if(fileName == null) {
    		return;
    	}
        final boolean firstTimeSaveDone = ArtRageUtil.preferences.getBoolean("FIRST_TIME_SAVE_DONE", false);
        String tempFileName = fileName;
        if (tempFileName.compareToIgnoreCase("") == 0) {
            ensurePaintingHasName();
            tempFileName = ArtRageUtil.currentName;
        }
        // Strips every trailing ".ptg", in any case. For example "a.ptg.PTG" becomes "a", and
        // ".ptg" itself is kept because its length is not over 4.
        for (; tempFileName.length() > 4 && tempFileName.substring(tempFileName.length() - 4, tempFileName.length()).compareToIgnoreCase(".ptg") == 0; tempFileName = tempFileName.substring(0, tempFileName.length() - 4))
            ;
        boolean fileExists = (new File((new StringBuilder(String.valueOf(ArtRageUtil.saveDir))).append(tempFileName).append(".ptg").toString())).exists();
        if (!firstTimeSaveDone && fileExists && showDialog) {
            boolean tooLong = false;
            // The limit is checked in bytes of the default charset, so multi-byte characters count
            // more than once. The name is cut two characters at a time until it fits.
            if (tempFileName.getBytes().length > getResources().getInteger(R.integer.max_length_title))
                tooLong = true;
            for (; tooLong; tooLong = tempFileName.getBytes().length > getResources().getInteger(R.integer.max_length_title))
                tempFileName = tempFileName.substring(0, tempFileName.length() - 2);

            android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(mContext);
            alert.setTitle(R.string.save_painting_as);
            LayoutInflater li = LayoutInflater.from(mContext);
            final LinearLayout layout = (LinearLayout) li.inflate(R.layout.overwrite_message, fullLayout, false);
            if (layout == null)
                return;
            alert.setView(layout);
            final EditText nameEdit = (EditText) layout.findViewById(R.id.create_new_edit_text);
            String newTitle = ArtRageUtil.createUntitledName(mContext);
            for (; newTitle.length() > 4 && newTitle.substring(newTitle.length() - 4, newTitle.length()).compareToIgnoreCase(".ptg") == 0; newTitle = newTitle.substring(0, newTitle.length() - 4))
                ;
            nameEdit.setText(newTitle);
            TextView existingFilename = (TextView) layout.findViewById(R.id.replace_file_name);
            existingFilename.setText(tempFileName);
            final String defaultName = tempFileName;
            // The OK button reads replaceFile when pressed, so the task gets whichever option was
            // last chosen.
            alert.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    savePaintingTask = new SavePaintingTask();
                    savePaintingTask.savePath = replaceFile ? defaultName : nameEdit.getText().toString();
                    savePaintingTask.imageFilePath = imageFilePath;
                    savePaintingTask.showDialog = showDialog;
                    savePaintingTask.execute(new MenuAction[]{action});
                }


            });
            alert.setNegativeButton(R.string.cancel, null);
            final AlertDialog dialog = alert.create();
            // The dialog is still built and wired when showing is blocked; it is just never
            // displayed.
            if (mActivityCallback != null && !mActivityCallback.isDialogBlocked()) {
                dialog.show();
            }
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // getButton(-1) is the positive button, which only exists after show(). OK stays
            // disabled until an option is picked.
            if (dialog.getButton(-1) != null)
                dialog.getButton(-1).setEnabled(false);
            final View createNewLayout = layout.findViewById(R.id.create_new_popup_layout);
            final View replaceLayout = layout.findViewById(R.id.replace_existing_file_layout);
            createNewLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    createNewLayout.setBackgroundColor(getResources().getColor(R.color.lime_green));
                    replaceLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    replaceFile = false;
                    // Saving as new is allowed only for a non-blank name that does not already
                    // exist in saveDir.
                    boolean disable = new File(new StringBuilder(String.valueOf(ArtRageUtil.saveDir)).append(nameEdit.getText().toString()).append(".ptg").toString()).exists() || nameEdit.getText().toString().trim().compareTo("") == 0;
                    if (dialog.getButton(-1) != null)
                        dialog.getButton(-1).setEnabled(!disable);
                }


            });
            replaceLayout.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    replaceLayout.setBackgroundColor(getResources().getColor(R.color.lime_green));
                    createNewLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    replaceFile = true;
                    // Replacing needs no name check, since the target is the existing file.
                    dialog.getButton(-1).setEnabled(true);
                }


            });
            nameEdit.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    createNewLayout.setBackgroundColor(getResources().getColor(R.color.lime_green));
                    replaceLayout.setBackgroundColor(getResources().getColor(R.color.white));
                    replaceFile = false;
                    boolean disable = new File(new StringBuilder(String.valueOf(ArtRageUtil.saveDir)).append(nameEdit.getText().toString()).append(".ptg").toString()).exists() || nameEdit.getText().toString().trim().compareTo("") == 0;
                    if (dialog.getButton(-1) != null)
                        dialog.getButton(-1).setEnabled(!disable);
                }
            });
            // Re-checks the name on every edit, so typing an existing or blank name disables OK
            // again.
            nameEdit.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable editable) {
                    boolean disable = new File((new StringBuilder(String.valueOf(ArtRageUtil.saveDir))).append(nameEdit.getText().toString()).append(".ptg").toString()).exists() || nameEdit.getText().toString().trim().compareTo("") == 0;
                    if (dialog.getButton(-1) != null)
                        dialog.getButton(-1).setEnabled(!disable);
                }

                public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
                }

                public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
                }
            });
            nameEdit.setOnKeyListener(new android.view.View.OnKeyListener() {

                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter key confirms the dialog
                    if (event.getAction() == 0 && keyCode == 66) {
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService("input_method");
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        dialog.getButton(-1).performClick();
                        return true;
                    } else {
                        return false;
                    }
                }
            });

        } else {
            savePaintingTask = new SavePaintingTask();
            savePaintingTask.savePath = tempFileName;
            savePaintingTask.imageFilePath = imageFilePath;
            savePaintingTask.showDialog = showDialog;
            savePaintingTask.execute(new MenuAction[]{action});
        }
    }

    public void setActivityCallback(ActivityCallback callback) {
        mActivityCallback = callback;
    }

    // Checks, in order, the advertised system feature, then a model-name prefix, then the listed
    // models, then two model substrings. The last two checks only apply when the manufacturer
    // string matches.
    public boolean isSPenSupported() {
        FeatureInfo features[] = mContext.getPackageManager().getSystemAvailableFeatures();
        for (FeatureInfo feature : features) {
            if ("com.sec.feature.spen_usp".equalsIgnoreCase(feature.name))
                return true;
        }

        if (android.os.Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("GT-N")) {
            return true;
        }
        if ("SAMSUNG".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
            for (String s : mSPenDevices) {
                if (s.equalsIgnoreCase(android.os.Build.MODEL)) {
                    return true;
                }
            }

            if (android.os.Build.MODEL.contains("SM-N910") || android.os.Build.MODEL.contains("SM-N915")) {
                return true;
            }
        }
        return false;
    }

    private void registerSPen1() {
        if (canvasImageContainer == null)
            return;
        com.a.b.a.a.b spenHelper = new com.a.b.a.a.b();
        // Pen and finger events go to onTouch and are consumed. The first callback returns false,
        // so its event is also passed on.
        spenHelper.a(canvasImageContainer, new com.a.c.a.c() {

            public boolean a(View v, MotionEvent event) {
                onTouch(v, event);
                return false;
            }

            public boolean b(View v, MotionEvent event) {
                ArtRageUtil.logWarning("onTouchPen");
                onTouch(v, event);
                return true;
            }

            public boolean c(View v, MotionEvent event) {
                ArtRageUtil.logWarning("onTouchFinger");
                onTouch(v, event);
                return true;
            }

            public void d(View v, MotionEvent event) {
                ArtRageUtil.logWarning("onTouchButtonUp");
            }

            public void e(View v, MotionEvent event) {
                ArtRageUtil.logWarning("onTouchButtonDown");
            }

        });
        spenHelper.a(mContext, canvasImageContainer, new com.a.c.a.b() {

            public boolean a(View v, MotionEvent event) {
                ArtRageUtil.logVerbose((new StringBuilder("on Hover: ")).append(event.getAction()).toString());
                return true;
            }

            public void b(View v, MotionEvent event) {
                ArtRageUtil.logDebug("S Pen Button Down on Hover");
            }

            public void c(View v, MotionEvent event) {
                ArtRageUtil.logDebug("S Pen Button Up on Hover");
            }

        }
                , null);
    }

    private void registerSPen() {
        // Turns a hover with a stylus button held (button states 32 or 2) into a touch stroke.
        // Holding for longer than holdDelayMs starts the stroke with an ACTION_DOWN, and later
        // hover events continue it as ACTION_MOVE. Releasing the button, or hover exit, sends
        // ACTION_UP.
        canvasImageContainer.setOnHoverListener(new android.view.View.OnHoverListener() {
            TimerTask sampleTask;
            boolean buttonDown;
            boolean hovering;
            long pressStart;
            int holdDelayMs;
            long lastHoverTime;
            Timer hoverTimer;

            public boolean onHover(final View v, final MotionEvent event) {
                // Holding the pen button while hovering is turned into a touch stroke
                if (event.getButtonState() == 32 || event.getButtonState() == 2) {
                    if (!buttonDown) {
                        pressStart = (new Date()).getTime();
                        ArtRageUtil.logVerbose("S Pen Button Down on Hover");
                    }
                    buttonDown = true;
                    if ((new Date()).getTime() - (long) holdDelayMs > pressStart) {
                        if (!hovering) {
                            mActivityCallback.sendAction(4909);
                            event.setAction(0);
                            onTouch(canvasImageContainer, event);
                            // While a stroke lasts, this timer runs every 500 ms. It ends the
                            // stroke if no hover event has arrived for over 800 ms, so a pen
                            // lifted out of range still gets an ACTION_UP.
                            hoverTimer = new Timer();
                            sampleTask = new TimerTask() {

                                public void run() {
                                    if ((new Date()).getTime() - lastHoverTime > 800L) {
                                        ArtRageUtil.logWarning("on Hover sampling UP ");
                                        endHover(event);
                                        cancel();
                                        if (hoverTimer != null)
                                            hoverTimer.cancel();
                                        if (sampleTask != null)
                                            sampleTask.cancel();
                                    }
                                }

                            }
                            ;
                            hoverTimer.schedule(sampleTask, 0L, 500L);
                        }
                        hovering = true;
                        lastHoverTime = (new Date()).getTime();
                        event.setAction(2);
                        onTouch(canvasImageContainer, event);
                    }
                    if (event.getAction() == 10)
                        endHover(event);
                } else {
                    endHover(event);
                }
                // Hover enter (9) and exit (10) reset the state, so each new hover needs a fresh
                // button press.
                if (event.getAction() == 10 || event.getAction() == 9) {
                    buttonDown = false;
                    hovering = false;
                }
                return true;
            }

            // Sends ACTION_UP only if a stroke is in progress. The default brush is restored only
            // once dontProcessGestures is false: first checked after 20 ms, then every 50 ms until
            // it succeeds.
            private void endHover(final MotionEvent event) {
                if (buttonDown && hovering) {
                    event.setAction(1);
                    onTouch(canvasImageContainer, event);
                    final Timer endTimer = new Timer();
                    endTimer.schedule(new TimerTask() {

                        public void run() {
                            ArtRageUtil.logDebug("TimerTask run");
                            if (!dontProcessGestures) {
                                ArtRageUtil.logWarning("TimerTask waitingForGesture == false");
                                mActivityCallback.sendAction(ArtRageUtil.defaultBrushType);
                                if (endTimer != null) {
                                    endTimer.cancel();
                                    endTimer.purge();
                                }
                            }
                        }

                    }
                            , 20L, 50L);
                }
                hovering = false;
                buttonDown = false;
                if (hoverTimer != null) {
                    hoverTimer.cancel();
                    hoverTimer.purge();
                    hoverTimer = null;
                }
                if (sampleTask != null)
                    sampleTask.cancel();
            }

            {
                buttonDown = false;
                hovering = false;
                pressStart = 0L;
                holdDelayMs = 400;
                lastHoverTime = -1L;
                hoverTimer = new Timer();
            }
        });
    }

    private void registerSPen2() {
        if (canvasImageContainer == null)
            return;
        try {
            canvasImageContainer.setOnHoverListener(new android.view.View.OnHoverListener() {

                public boolean onHover(View v, MotionEvent event) {
                    ArtRageUtil.logWarning("on Hover VIEW");
                    return false;
                }

            });
            com.a.b.a.a.b spenHelper = new com.a.b.a.a.b();
            // isLocked follows pen support here and is cleared if registering the hover callbacks
            // throws.
            MainActivity.isLocked = isSPenSupported();
            spenHelper.a(mContext, canvasImageContainer, new com.a.c.a.b() {

                public boolean a(View v, MotionEvent event) {
                    if (buttonDown && (new Date()).getTime() - (long) holdDelayMs > pressStart) {
                        ArtRageUtil.logWarning("on Hover with button down");
                        if (!hovering) {
                            mActivityCallback.sendAction(4909);
                            event.setAction(0);
                            onTouch(canvasImageContainer, event);
                        }
                        hovering = true;
                        event.setAction(2);
                        onTouch(canvasImageContainer, event);
                    }
                    return false;
                }

                public void b(View v, MotionEvent event) {
                    pressStart = (new Date()).getTime();
                    buttonDown = true;
                    ArtRageUtil.logVerbose("S Pen Button Down on Hover");
                }

                // A release during a stroke ends it and restores the default brush. A press
                // released within holdDelayMs (200 ms) without a stroke toggles the precise picker
                // instead.
                public void c(View v, MotionEvent event) {
                    if (hovering) {
                        event.setAction(1);
                        onTouch(canvasImageContainer, event);
                        mActivityCallback.sendAction(ArtRageUtil.defaultBrushType);
                    } else if (buttonDown && (new Date()).getTime() - (long) holdDelayMs <= pressStart) {
                        colourPod.togglePrecisePicker();
                    }
                    hovering = false;
                    buttonDown = false;
                    ArtRageUtil.logDebug("S Pen Button Up on Hover");
                }

                boolean buttonDown;
                boolean hovering;
                long pressStart;
                int holdDelayMs;

                {
                    buttonDown = false;
                    hovering = false;
                    pressStart = 0L;
                    holdDelayMs = 200;
                }
            }
                    , null);
        } catch (Exception e) {
            ArtRageUtil.logWarning("SPen Hover not supported");
            MainActivity.isLocked = false;
        } catch (Error err) {
            ArtRageUtil.logWarning("SPen Hover not supported");
            MainActivity.isLocked = false;
        }
    }

    // Counts cpu0 to cpu9 entries under the system CPU directory; the pattern takes one digit
    // only. It falls back to availableProcessors when fewer than two match or when anything
    // throws.
    private long getNumCores() {
        class CpuDirectoryFilter implements FileFilter {

            @Override
            public boolean accept(File pathname) {
                if (Pattern.matches("cpu[0-9]", pathname.getName()))
                    return true;
                else
                    return false;
            }

        }
        int numCores = Runtime.getRuntime().availableProcessors();
        try {
            File dir = new File("/sys/devices/system/cpu/");
            if (dir.exists()) {
                File files[] = dir.listFiles(new CpuDirectoryFilter());
                if (files.length > 1) {
                    numCores = files.length;
                    return numCores;
                }
            }
        } catch (Exception exc) {
            ArtRageUtil.logWarning("CPU Count: Failed.");
            exc.printStackTrace();
            numCores = Runtime.getRuntime().availableProcessors();
        }
        return numCores;
    }

    // Appends ".ptg" unless the name is empty or already ends in it, ignoring case. For example
    // "Sky" becomes "Sky.ptg", "" stays "", and ".ptg" (length 4) becomes ".ptg.ptg".
    public void setCurrentPaintingName(String name) {
        if (name.compareTo("") != 0 && name.length() <= 4 || name.length() > 4 && name.substring(name.length() - 4, name.length()).compareToIgnoreCase(".ptg") != 0)
            name = (new StringBuilder(String.valueOf(name))).append(".ptg").toString();
        ArtRageUtil.currentName = name;
        if (mActivityCallback != null)
            mActivityCallback.onPaintingNameChanged(name);
    }

    private void setTouch() {
        View container = fullLayout.findViewById(R.id.canvasImageContainer);
        container.setOnTouchListener(this);
    }

    // Only one bitmap is kept. Each call recycles the one returned before, so callers must not
    // keep using an earlier result. Sizes are clamped to at least 1, so 0 by 300 gives 1 by 300.
    // Returns null when memory runs out.
    public Bitmap getBitmapForSize(long width, long height, long aAlpha, boolean aSemitransparent, boolean aBacking) {
        try {
            if (tmpBitmap != null) {
                tmpBitmap.recycle();
                tmpBitmap = null;
            }
            tmpBitmap = Bitmap.createBitmap((int) Math.max(1L, width), (int) Math.max(1L, height), android.graphics.Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            ArtRageUtil.logWarning("OutOfMemoryError - tmpBitmap");
            if (tmpBitmap != null) {
                tmpBitmap.recycle();
                tmpBitmap = null;
            }
        }
        return tmpBitmap;
    }

    protected ActivityCallback mActivityCallback;
    public Context mContext;
    protected FrameLayout fullLayout;
    private Bitmap tmpBitmap;
    protected LinearLayout canvasImageContainer;
    protected ColourPod colourPod;
    // Written by the options in the save dialog and read when OK is pressed.
    boolean replaceFile = false;
    private SavePaintingTask savePaintingTask = new SavePaintingTask();
    // While true, the pen hover code keeps waiting before restoring the default brush.
    boolean dontProcessGestures;


}
