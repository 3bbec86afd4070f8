/*
 * Hosts the painting screen: it builds a MainView and installs it as the content view, gives it an
 * ArtEngineBridge whose methods call back into this activity, and passes the engine's UI callbacks
 * on to that view. Startup runs onCreate, then the storage permission requests, then setupLayout,
 * which reads the display size, the intent extras and the stored orientation lock before initView
 * creates the view. Other screens (gallery, crop, help, settings, layer transform, camera, image
 * picker) are started with request codes, and onActivityResult routes each result by that code.
 * Image imports go through handleImportResult and an optional crop screen into ImageIntentTask,
 * which decodes, crops, scales and rotates the image off the UI thread and then finishes the UI
 * work. State is shared through the static mainView, the ArtRageUtil statics and preferences, and
 * mainView.saveOnActivityChange, which decides whether onPause autosaves.
 */
package com.elbevia.artrage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obbenia.api.sdk.ApiError;
import com.obbenia.api.sdk.AuthConfig;
import com.obbenia.api.sdk.SingleCallback;
import com.obbenia.api.sdk.model.ArtworkModel;
import com.elbevia.artrage.oils.R;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements AuthConfig.AuthListener, SingleCallback<ArtworkModel> {
    static String lastSavePath = "";
    public static boolean isLocked;
    /**
     * The single painting view, static so that timer tasks, dialog listeners and the import task
     * can reach it; initView sets it, and the bridge's finishActivity sets it to null before
     * finishing, which is why onKeyUp and onActivityResult test it for null first.
     */
    public static MainView mainView;
    /**
     * Density scale from densityDpi / 160, used to turn pixels into density-independent units: 160
     * dpi gives 1.0, 320 dpi gives 2.0, so a 1600 px wide screen at 320 dpi measures 800.
     */
    public static float displayScale = 1.0f;
    /**
     * True from ImageIntentTask.onPreExecute until its onPostExecute, or until onActivityResult
     * finds that no import was started; while it is true onPause does not autosave, so a
     * half-imported painting is not written out.
     */
    private boolean isImporting = false;
    /**
     * Request code for GalleryActivity; its result carries its own REQUEST_CODE extra, which
     * onActivityResult switches on.
     */
    int galleryRequestCode = 14;
    private Timer idleTimer = new Timer();
    /**
     * Created on demand in initView and onResume; every use checks for null, so analytics events
     * are simply skipped when the instance could not be created.
     */
    private FirebaseAnalytics analytics;
    private LicenseChecker licenseChecker;
    private final String licenseKey = "YOUR_BASE64_LICENSE_KEY";
    // Generate 20 random bytes, and put them here.
    private final byte[] obfuscationSalt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private int flagValue = 0;
    /**
     * Set each time the save prompt is shown; pauseSavePromptTimer measures the time since this
     * moment when it stores SAVE_PROMPT_TIME, and while it is 0 that time is capped at 600000 ms.
     */
    long lastInteraction = 0L;

    static long startTime;
    static long resumeTime;
    /**
     * MediaStore entry created by onTakeNewPhotoActual for the camera to write into;
     * handleImportResult reads the photo's file path from it, and onActivityResult deletes the
     * file if a cancelled capture left it empty. Being static, it outlives a single activity
     * instance within the process.
     */
    static Uri cameraImageUri;
    /**
     * True between onStart and onDestroy.
     */
    static boolean isStarted;
    /**
     * Set by setupLayout when either side of the display is under 752 density-independent units;
     * updateCanvasRotation then also refreshes the tool pod. The shown code never sets it back to
     * false.
     */
    static boolean lowResScreen;
    /**
     * Display rotation seen at the start of onCreate, one of the Surface.ROTATION_* constants.
     */
    static int lastRotation = -1;
    static String versionName = "";
    private static int tickCount;
    private static long lastTick;

    /**
     * The save prompt timer and its task; both are cancelled and replaced on each start, because a
     * cancelled java.util.Timer cannot schedule again.
     */
    Timer savePromptTimer;
    TimerTask savePromptTask;

    /**
     * Input filter for file name fields: if any inserted character is forbidden, the whole
     * insertion is dropped, so pasting "a/b" adds nothing, while returning null keeps the text as
     * typed.
     */
    public static final InputFilter filenameFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // reject characters that are not allowed in file names
            for (int i = start; i < end; i++) {
                // Checks only the inserted range start..end of source; text already in dest is not
                // examined again.
                if (source.charAt(i) == '\\'
                        || source.charAt(i) == '/'
                        || source.charAt(i) == ':'
                        || source.charAt(i) == '*'
                        || source.charAt(i) == '?'
                        || source.charAt(i) == '\"'
                        || source.charAt(i) == '<'
                        || source.charAt(i) == '>'
                        || source.charAt(i) == '|'
                        || source.charAt(i) == '^'
                        || source.charAt(i) == '{'
                        || source.charAt(i) == '}'
                        || source.charAt(i) == ';') {
                    // An empty replacement throws away the whole inserted chunk, not only the
                    // offending character.
                    return "";
                }
            }

            // Null tells the framework to accept the source text unchanged.
            return null;
        }
    };

    /**
     * Registered by setupLayout for the "com.elbevia.Finish_App" action; on receipt the activity
     * finishes and broadcasts "com.elbevia.Start_App" through finishAndRestart.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArtRageUtil.logWarning("MainActivity receiver onReceive finish_app");
            finishAndRestart();
        }
    };

    /**
     * Continues only while isActivityReady returns true, which the shown implementation always
     * does. Directories and the locale are set before the window is configured. On API 23 and
     * above, setupLayout waits until the storage permissions have been granted in
     * onRequestPermissionsResult; older versions run it straight away.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        ArtRageUtil.logWarning("ON CREATE");
        super.onCreate(savedInstanceState);

        // The package name is read twice only to log it; a NameNotFoundException leaves the string
        // as it was and startup goes on.
        String test = "";

        try {
            test = this.getApplicationContext().getPackageName();
            ArtRageUtil.logWarning("First try: " + test);
            test = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).packageName;
            ArtRageUtil.logWarning("Second try: " + test);
        } catch (PackageManager.NameNotFoundException ex) {

        }

        lastRotation = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        if (! isActivityReady()) {
            return;
        }

        // Paintings live in internal storage and exports in the external directory; ArtRageUtil
        // keeps both paths for other classes to use.
        ArtRageUtil.setPaintingsDir(getPaintingsDir());
        ArtRageUtil.setSaveDir(getExportDir());
        ArtRageUtil.setAppDataDir(getFilesDir().getAbsolutePath());

        // set the language first, before anything else gets loaded/created
        String[] langSymbols = this.getResources().getStringArray(
                R.array.language_pos);
        // The locale must be applied before any layout or string resource is loaded, or those
        // would come out in the system language.
        ArtRageUtil.applyUserLocale(this, langSymbols);

        // Asks for a 32-bit RGBA window surface instead of the device default, which may have
        // fewer bits per channel.
        this.getWindow().setFormat(PixelFormat.RGBA_8888);

        // Window features must be requested before any content view is set, and setContentView
        // runs later, in initView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        checkReady();

        // Write access is requested first, with code 100; the read request (101) is chained from
        // onRequestPermissionsResult once write access is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Both branches make the same request; the rationale case only adds a log line.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ArtRageUtil.logWarning("NEED TO SHOW AN EXPLANATION FOR WRITE_EXTERNAL_STORAGE");
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            100);
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            100);
                }
            } else {
                setupLayout();
            }
        } else {
            setupLayout();
        }
    }

    /**
     * Handles the chained storage requests (100 then 101) and the camera requests 103 to 106. A
     * storage denial shows a toast and finishes, because setupLayout cannot run without storage; a
     * camera denial does nothing more.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100: // write external storage
                // An empty grantResults array, as when the request is interrupted, is treated the
                // same as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED) {

                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                ArtRageUtil.logWarning("NEED TO SHOW AN EXPLANATION FOR READ_EXTERNAL_STORAGE");
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        101);
                            } else {
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        101);
                            }
                        } else {
                            setupLayout();
                        }
                    } else {
                        setupLayout();
                    }

                } else {
                    Toast.makeText(this, R.string.permission_write_storage_denied, Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            // Reached only after write access was granted, so a grant here completes the chain and
            // builds the layout.
            case 101: // read external storage
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupLayout();

                } else {
                    Toast.makeText(this, R.string.permission_read_storage_denied, Toast.LENGTH_LONG).show();
                    finish();
                }
                return;

            // camera permission requested for taking a photo in one of the import modes
            case 103:
            case 104:
            case 105:
            case 106:
                // A throwaway view carrying the same id or tag as the button that asked for the
                // camera lets onTakeNewPhotoActual pick the same capture code: 103 maps to 11, 104
                // to 3, 105 to 4 and 106 to 8.
                View tempView = new View(this);
                if (requestCode == 103) {
                    tempView.setId(R.id.import_painting);
                } else if (requestCode == 104) {
                    tempView.setTag("ref");
                } else if (requestCode == 105) {
                    tempView.setTag("trace");
                } else if (requestCode == 106) {
                    tempView.setTag("layer");
                }
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onTakeNewPhotoActual(tempView);
                }
                return;
            default:
                return;
        }
    }

    private boolean checkReady() {
        return true;
    }

    /**
     * Measures the screen, handles the launch intent extras, applies any stored orientation lock,
     * builds the view through initView, rotates the canvas to make up for the lock, and registers
     * the finish receiver. It runs once the storage permissions are available.
     */
    @SuppressLint("NewApi")
    private void setupLayout() {
        getWindowManager().getDefaultDisplay().getMetrics(ArtRageUtil.displayMetrics);

        // Example: 480 dpi gives 3.0, so a 1080 x 1920 px screen measures 360 x 640 and later
        // counts as a low-resolution screen.
        displayScale = ArtRageUtil.displayMetrics.densityDpi / 160.0f;

        float displayWidth = ArtRageUtil.displayMetrics.widthPixels / displayScale;
        float displayHeight = ArtRageUtil.displayMetrics.heightPixels / displayScale;
        final Display currentDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Where the usable height is smaller than the real height, the navigation bar takes up the
        // difference, and the width is reduced by that amount: a real size of 1200 x 1920 with a
        // usable height of 1824 at scale 2 gives (1200 - 96) / 2 = 552.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            Point screenSize = new Point(); // size available to the app (without nav bar)
            Point screenRealSize = new Point(); // size of the entire screen

            currentDisplay.getSize(screenSize);
            currentDisplay.getRealSize(screenRealSize);
            if (screenSize.y != screenRealSize.y){
                int tempHeight = screenRealSize.y - screenSize.y;
                displayWidth = (screenRealSize.x - tempHeight) / displayScale;
            }
        }

        // Either side under 752 density-independent units marks the screen as low resolution for
        // the rest of the process.
        if (displayHeight < 752.0f || displayWidth < 752.0f) {
            lowResScreen = true;
        }

        // Preferences are shared through ArtRageUtil and must exist before initView, initStorage
        // and the save prompt code use them.
        if (ArtRageUtil.preferences == null) {
            ArtRageUtil.preferences = PreferenceManager
                    .getDefaultSharedPreferences(this);
        }

        final Bundle extras = this.getIntent().getExtras();
        boolean strayIntent = false;
        boolean paintingTooLarge = false;
        Uri imageToLoad = null;
        // Only one extra is used, checked in this order: a painting name to open, then an image to
        // turn into a new painting, then an edit path; the last two both reach init1 as a Uri.
        if (extras != null) {
            if (extras.getString("CURRENT_PAINTING_NAME") != null) {
                ArtRageUtil.logWarning("CURRENT_PAINTING_NAME: " + extras.getString("CURRENT_PAINTING_NAME"));
                final String paintingPath = getPaintingsDir() + extras.getString("CURRENT_PAINTING_NAME");
                // The canonical path check rejects names that step out of the paintings directory,
                // such as "../x", before the file is touched.
                if (isInsideDir(getPaintingsDir(), new File(paintingPath)) && new File(paintingPath).exists()) {
                    long[] dimens = GetPaintingDimensions(paintingPath);
                    ArtRageUtil.logWarning("dimens: " + dimens[0] + "/" + dimens[1]);
                    // GetPaintingDimensions returns width then height; a painting is accepted only
                    // when both are between 1 and 1024, so a 2048 x 1024 painting is refused with
                    // the size note added to the toast.
                    if (dimens[0] > 0 && dimens[1] > 0 && (dimens[0] <= 1024 && dimens[1] <= 1024)) {
                        // Accepted names are stored as the current painting name in preferences;
                        // rejected ones leave the stored name as it was.
                        SharedPreferences.Editor edit = ArtRageUtil.preferences.edit();
                        edit.putString("CURRENT_PAINTING_NAME", extras.getString("CURRENT_PAINTING_NAME"));
                        edit.commit();

                    } else {
                        paintingTooLarge = true;
                        strayIntent = true;
                    }
                } else {
                    strayIntent = true;
                }

                if (strayIntent) {
                    showToast(this.getResources().getString(R.string.could_not_load) + (paintingTooLarge ? "\n\nThe canvas exceeds the maximum size of 1024 pixels." : ""));
                }

            } else if (extras.getString("IMAGE_TO_LOAD_AS_PAINTING") != null) {
                imageToLoad = Uri.parse(extras.getString("IMAGE_TO_LOAD_AS_PAINTING"));
            } else if (extras.getString("edit_filepath") != null) {
                imageToLoad = Uri.parse(extras.getString("edit_filepath"));
            }
        }

        // Degrees of the rotation active at launch, counted the opposite way: ROTATION_90 gives
        // 270 and ROTATION_270 gives 90, so that adding it to the display angle cancels out.
        int rotationFromStart = 0;

        // SCREEN_ORIENTATION_SENSOR means no lock; with no preferences available it is used as
        // well.
        int orientation = (ArtRageUtil.preferences != null) ? ArtRageUtil.preferences.getInt("LOCK_ORIENTATION",
                ActivityInfo.SCREEN_ORIENTATION_SENSOR) : ActivityInfo.SCREEN_ORIENTATION_SENSOR;

        if (orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int rotation = display.getRotation();
            switch (rotation) {
                case Surface.ROTATION_90:
                    rotationFromStart = 270;
                    break;
                case Surface.ROTATION_180:
                    rotationFromStart = 180;
                    break;
                case Surface.ROTATION_270:
                    rotationFromStart = 90;
                    break;
                default:
                    break;
            }

            // setRequestedOrientation can throw IllegalStateException on some platform versions;
            // the lock is then skipped and startup goes on.
            try {
                this.setRequestedOrientation(orientation);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        }

        // versionName is kept in a static for other screens; a lookup failure leaves it empty.
        try {
            MainActivity.versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            nameNotFoundException.printStackTrace();
        }

        // Both start and resume times are set to the same moment here; initView sets startTime
        // once more.
        startTime = (new Date()).getTime();
        resumeTime = (new Date()).getTime();

        this.initView(imageToLoad);

        // With a lock in force, the canvas views are turned by the display angle minus the launch
        // angle. Example: launched at ROTATION_90 (rotationFromStart 270) and still at
        // ROTATION_90, state is 270 - 270 = 0, so the canvas is not turned.
        if ((mainView != null) && (orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR)) {
            switch (ArtRageUtil.display.getRotation()) {
                case Surface.ROTATION_90:
                    ArtRageUtil.state = 270 - rotationFromStart;
                    break;
                case Surface.ROTATION_180:
                    ArtRageUtil.state = 180 - rotationFromStart;
                    break;
                case Surface.ROTATION_270:
                    ArtRageUtil.state = 90 - rotationFromStart;
                    break;
                default:
                    ArtRageUtil.state = 0 - rotationFromStart;
                    break;
            }

            // With angles of 0, 90, 180 or 270 on both sides, state stays between -270 and 270, so
            // these wraps do not change it.
            if (ArtRageUtil.state > 360) ArtRageUtil.state -= 360;
            if (ArtRageUtil.state < -360) ArtRageUtil.state += 360;

            mainView.canvasImage.setRotation(ArtRageUtil.state);
            mainView.canvasShadow.setRotation(ArtRageUtil.state);
            // Stored so that updateCanvasRotation can later measure every rotation against the
            // same launch angle.
            mainView.firstStartRotation = rotationFromStart;
        }

        // Unregistering first keeps setupLayout from registering the receiver twice; the
        // IllegalArgumentException thrown when it is not yet registered is expected and ignored.
        try {
            this.unregisterReceiver(finishReceiver);
        } catch (IllegalArgumentException e) {
        }

        final IntentFilter finishFilter = new IntentFilter();
        finishFilter.addAction("com.elbevia.Finish_App");
        this.registerReceiver(finishReceiver, finishFilter);
    }

    /**
     * Creates the view and wires it up in a fixed order: the bridge callbacks before the view is
     * shown and initialised, and storage folders before init1 loads anything. Afterwards, a
     * current painting missing from internal storage but present in the export directory is copied
     * back.
     */
    private void initView(Uri imageToLoad) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        if (analytics == null) {
            ArtRageUtil.logWarning("setting up Firebase did not work.");
        }

        mainView = new MainView(this);

        startTime = (new Date()).getTime();

        // The callback object must be set before init1 runs, since the view reaches this activity
        // only through it.
        this.setupCallbacks();

        this.setContentView(mainView);

        // Empties the external tmp folder and creates the folder tree that init1 and the save code
        // write into.
        this.initStorage();

        mainView.init1(this, imageToLoad);

        // A copy failure only shows a toast; the view stays loaded either way.
        if (! (new File(ArtRageUtil.paintingsDir + ArtRageUtil.currentName)).exists()) {
            if ((new File(ArtRageUtil.saveDir + ArtRageUtil.currentName)).exists()) {
                if (! ArtRageUtil.copyFile(new File(ArtRageUtil.saveDir + ArtRageUtil.currentName),
                        new File(ArtRageUtil.paintingsDir + ArtRageUtil.currentName))) {
                    showToast(R.string.could_not_load);
                }
            }
        }
    }

    /**
     * Builds the ArtEngineBridge the view uses to reach this activity. Most members only pass
     * their arguments on; the ones with their own logic are finishActivity, updateCanvasRotation,
     * startShareIntent, buyArtRage, importImageAsPainting and getStatusBarHeight.
     */
    private void setupCallbacks() {
        mainView.setActivityCallback(new ArtEngineBridge() {
            @Override
            public void pickImageFromGallery() {
                MainActivity.this.pickImageFromGallery();
            }

            @Override
            public void takeNewPhoto(View view) {
                MainActivity.this.onTakeNewPhoto(view);
            }

            @Override
            public void openHelp(boolean showUpgradeInfo) {
                MainActivity.this.openHelp(showUpgradeInfo);
            }

            @Override
            public void applyOrientationLock(boolean lockRotation, boolean useCurrentRotation, boolean skipSaving) {
                MainActivity.this.applyOrientationLock(lockRotation, useCurrentRotation, skipSaving);
            }

            // mainView is cleared before finish so that code checking the static for null treats
            // the screen as gone.
            @Override
            public void finishActivity() {
                MainActivity.mainView = null;
                MainActivity.this.finish();
            }

            @Override
            public void openGallery() {
                MainActivity.this.openGallery();
            }

            @Override
            public int getDeviceDefaultOrientation() {
                return MainActivity.this.getDeviceDefaultOrientation();
            }

            // While rotation is locked, the canvas keeps the angle set when the lock was applied.
            @Override
            public void updateCanvasRotation() {
                if (! MainActivity.mainView.lockRotation) {
                    MainActivity.this.updateCanvasRotation();
                }
            }

            // Autosave on pause is switched off before the chooser opens, since the chooser pauses
            // this activity.
            @Override
            public void startShareIntent(Intent intent, int shareIndex, String externalImagePath) {
                ArtRageUtil.logWarning("startShareIntent");
                MainActivity.mainView.saveOnActivityChange = false;
                MainActivity.this.startActivity(Intent.createChooser(intent,
                        MainActivity.this.getResources().getStringArray(R.array.gallery_export_share)[shareIndex]));
                // The media-mounted broadcast asks for the export folder to be rescanned; where
                // the platform refuses it with a SecurityException, only the single exported file
                // is scanned, and only when a path was given.
                try {
                    MainActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory() + File.separator + "ArtRage")));
                } catch (Error e) {
                    ArtRageUtil.logVerbose("Caught Error on startShareIntent");
                } catch (SecurityException e) {
                    ArtRageUtil.logVerbose("Caught SecurityException on startShareIntent");
                    if (externalImagePath.compareTo("") != 0) {
                        ArtRageUtil.scanMediaFile(externalImagePath, MainActivity.this);
                    }
                } catch (Exception e) {
                    ArtRageUtil.logVerbose("Caught Exception on startShareIntent");
                }
            }

            // Only writes a log line; nothing is posted.
            @Override
            public void postToPenUp() {
                ArtRageUtil.logWarning("postToPENUP 1");
            }

            // Logs the purchase tap, then opens the store at once when there is nothing to save.
            // Backbone flag 5 and the CURRENT_PAINTING_DIRTY preference are both read, and either
            // one being true brings up the save choice instead.
            @Override
            public void buyArtRage() {
                Bundle bg = new Bundle();
                bg.putString(FirebaseAnalytics.Param.ITEM_ID, "Purchase");
                bg.putString(FirebaseAnalytics.Param.ITEM_NAME, "Pressed Purchase ArtRage Button");
                bg.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PURCHASE PRESSED");
                if (MainActivity.this.analytics != null) {
                    MainActivity.this.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bg);
                }

                // offer to save first when there is unsaved work
                if (! MainActivity.this.GetBackboneDataFlag(5L, false)
                        && ! ArtRageUtil.preferences.getBoolean("CURRENT_PAINTING_DIRTY", false)) {
                    MainActivity.this.openStore(false);
                } else {
                    // Item 0 saves first through the view, which then continues to the store; item
                    // 1 opens the store without saving; Cancel closes the dialog and nothing else
                    // happens.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.save_painting_message);
                    builder.setItems(MainActivity.this.getResources().getStringArray(R.array.save_painting_array),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) {
                                        MainActivity.mainView.promptToSaveThenBuyArtRage();
                                    } else if (which == 1) {
                                        MainActivity.this.openStore(false);
                                    }
                                }
                            });
                    builder.setNegativeButton(R.string.cancel, null);
                    AlertDialog dialog = builder.create();
                    // Showing a dialog on a finishing activity would fail, so it is only shown
                    // while the activity is alive; the touch-outside setting still applies to a
                    // dialog created but not shown.
                    if (! MainActivity.this.isFinishing()) {
                        dialog.show();
                    }
                    dialog.setCanceledOnTouchOutside(true);
                }
            }

            // Starts the import task directly, without the picker or crop screen: code 10 with
            // RESULT_OK, and an all-zero crop rectangle, which fails the intersect test in
            // doInBackground and so keeps the whole image.
            @Override
            public void importImageAsPainting(String filePath) {
                ImageIntentTask task = new ImageIntentTask();
                task.requestCode = 10;
                task.resultCode = RESULT_OK;
                task.filePath = filePath;
                task.cropRect = new Rect(0, 0, 0, 0);
                task.execute();
            }

            @Override
            public void openStore(boolean fromHelp) {
                MainActivity.this.openStore(fromHelp);
            }

            @Override
            public void showToast(int resId) {
                MainActivity.this.showToast(resId);
            }

            @Override
            public void showToast(String text) {
                MainActivity.this.showToast(text);
            }

            @Override
            public void setCurrentPaintingName(String name) {
                MainActivity.this.setCurrentPaintingName(name);
            }

            @Override
            public void notifyMedia(String path) {
                MainActivity.this.notifyMedia(path);
            }

            // The Backbone, preset, layer, canvas, tool and input members from here on pass their
            // arguments to the activity method of the same name with a capital first letter, and
            // return its result unchanged.
            @Override
            public void setBackboneData(long prop) {
                MainActivity.this.SetBackboneData(prop);
            }

            @Override
            public boolean setBackboneDataNull(long prop) {
                return MainActivity.this.SetBackboneDataNull(prop);
            }

            @Override
            public boolean setBackboneDataString(long prop, String value) {
                return MainActivity.this.SetBackboneDataString(prop, value);
            }

            @Override
            public void setBackboneDataBool(long prop, boolean value) {
                MainActivity.this.SetBackboneDataBool(prop, value);
            }

            @Override
            public boolean setBackboneDataFloat(long prop, float value) {
                return MainActivity.this.SetBackboneDataFloat(prop, value);
            }

            @Override
            public void setBackboneDataIntValue(long prop, long value) {
                MainActivity.this.SetBackboneDataIntValue(prop, value);
            }

            @Override
            public void setBackboneMessageInt(long message, long value) {
                MainActivity.this.SetBackboneMessageInt(message, value);
            }

            @Override
            public void setBackboneMessageBool(long message, boolean value) {
                MainActivity.this.SetBackboneMessageBool(message, value);
            }

            @Override
            public boolean setBackboneMessageBitmap(long message, Bitmap bitmap) {
                return MainActivity.this.SetBackboneMessageBitmap(message, bitmap);
            }

            @Override
            public long getBackboneDataInt(long prop) {
                return MainActivity.this.GetBackboneDataInt(prop);
            }

            @Override
            public float getBackboneDataFloat(long prop) {
                return MainActivity.this.GetBackboneDataFloat(prop);
            }

            @Override
            public String getBackboneDataString(long prop) {
                return MainActivity.this.GetBackboneDataString(prop);
            }

            @Override
            public boolean getBackboneDataFlag(long prop, boolean defaultValue) {
                return MainActivity.this.GetBackboneDataFlag(prop, defaultValue);
            }

            @Override
            public boolean getBackboneDataBitmap(long prop, Bitmap bitmap, long index) {
                return MainActivity.this.GetBackboneDataBitmap(prop, bitmap, index);
            }

            @Override
            public long[] getBackboneDataColourArray(long prop) {
                return MainActivity.this.GetBackboneDataColourArray(prop);
            }

            @Override
            public long[] getBackboneDataIntArray(long prop, int count) {
                return MainActivity.this.GetBackboneDataIntArray(prop, count);
            }

            @Override
            public long[] getPTGBitmapForBitmap(Bitmap bitmap, String path, long width, long height) {
                return MainActivity.this.GetPTGBitmapForBitmap(bitmap, path, width, height);
            }

            @Override
            public boolean setupEnv(Bitmap bitmap, Bitmap shadowBitmap, long size, String path, AssetManager assetManager,
                    String path1, String path2, String path3, String path4, String path5, long value, float scale,
                    boolean flag, String path6) {
                return MainActivity.this.SetupEnv(bitmap, shadowBitmap, size, path, assetManager, path1, path2, path3,
                        path4, path5, value, scale, flag, path6);
            }

            @Override
            public boolean setupProject() {
                return MainActivity.this.SetupProject();
            }

            @Override
            public void setCurrentOrientation(long orientation) {
                MainActivity.this.SetCurrentOrientation(orientation);
            }

            @Override
            public boolean activatePreset(String presetName) {
                return MainActivity.this.ActivatePreset(presetName);
            }

            @Override
            public boolean createPreset(String presetName, Bitmap icon) {
                return MainActivity.this.CreatePreset(presetName, icon);
            }

            @Override
            public boolean getPresetIcon(int index, Bitmap bitmap) {
                return MainActivity.this.GetPresetIcon(index, bitmap);
            }

            @Override
            public long[] getPresetIconSize(int index) {
                return MainActivity.this.GetPresetIconSize(index);
            }

            @Override
            public float getLayerPropFloat(long prop, long layerIndex) {
                return MainActivity.this.GetLayerPropFloat(prop, layerIndex);
            }

            @Override
            public void setLayerPropFloat(long prop, float value, long layerIndex) {
                MainActivity.this.SetLayerPropFloat(prop, value, layerIndex);
            }

            @Override
            public void setLayerPropLong(long prop, long value, long layerIndex) {
                MainActivity.this.SetLayerPropLong(prop, value, layerIndex);
            }

            @Override
            public boolean getLayerBitmap(Bitmap bitmap, int layerIndex) {
                return MainActivity.this.GetLayerBitmap(bitmap, layerIndex);
            }

            @Override
            public void doTwoLayerOperation(long operation, int firstLayer, int secondLayer) {
                MainActivity.this.DoTwoLayerOperation(operation, firstLayer, secondLayer);
            }

            @Override
            public void setRefImageData(int index, float x, float y, float scale, int width, int height) {
                MainActivity.this.SetRefImageData(index, x, y, scale, width, height);
            }

            // The one member whose target name differs: a reference image bitmap is passed to
            // AddRefImage, which ImageIntentTask calls for request codes 1 and 3.
            @Override
            public boolean importBitmap(Bitmap bitmap) {
                return MainActivity.this.AddRefImage(bitmap);
            }

            @Override
            public boolean deleteRefImage(int index) {
                return MainActivity.this.DeleteRefImage(index);
            }

            @Override
            public boolean importImageToNewPainting(Bitmap bitmap) {
                return MainActivity.this.ImportImageToNewPainting(bitmap);
            }

            @Override
            public void colourChanged(int red, int green, int blue) {
                MainActivity.this.ColourChanged(red, green, blue);
            }

            @Override
            public void manualScaleTraceImage(float scale, int x, int y) {
                MainActivity.this.ManualScaleTraceImage(scale, x, y);
            }

            @Override
            public boolean createNewPainting(int width, int height, int dpi, int grain, int presetIndex, int colour,
                    String name, float hue, float saturation, float lightness, float roughness, boolean flag,
                    String path) {
                return MainActivity.this.CreateNewPainting(width, height, dpi, grain, presetIndex, colour, name, hue,
                        saturation, lightness, roughness, flag, path);
            }

            @Override
            public void setCanvasValues(int grain, int presetIndex, int colour, float hue, float saturation,
                    float lightness, float roughness, int value, String path) {
                MainActivity.this.SetCanvasValues(grain, presetIndex, colour, hue, saturation, lightness, roughness,
                        value, path);
            }

            @Override
            public float getToolProperty(long prop) {
                return MainActivity.this.GetToolProperty(prop);
            }

            @Override
            public long[] getCurrentToolPropertyList() {
                return MainActivity.this.GetCurrentToolPropertyList();
            }

            @Override
            public void setToolProperty(long prop, float value) {
                MainActivity.this.SetToolProperty(prop, value);
            }

            @Override
            public void toolChanged(int tool) {
                MainActivity.this.ToolChanged(tool);
            }

            @Override
            public String[] getToolPresets() {
                return MainActivity.this.GetToolPresets();
            }

            @Override
            public void sampleThisStroke(float x, float y) {
                MainActivity.this.SampleThisStroke(x, y);
            }

            @Override
            public boolean updateToolPreviewImage() {
                return MainActivity.this.UpdateToolPreviewImage();
            }

            @Override
            public long[] getCurrentCanvasSize() {
                return MainActivity.this.GetCurrentCanvasSize();
            }

            @Override
            public void getCompositeBitmap(Bitmap bitmap) {
                MainActivity.this.GetCompositeBitmap(bitmap);
            }

            @Override
            public boolean getSelectedLayerBitmap(Bitmap bitmap, long layerIndex, boolean flag) {
                return MainActivity.this.GetSelectedLayerBitmap(bitmap, layerIndex, flag);
            }

            @Override
            public void onMouseEventDroid(int action, float x, float y, float pressure, float tiltX, float tiltY,
                    float rotation) {
                MainActivity.this.OnMouseEventDroid(action, x, y, pressure, tiltX, tiltY, rotation);
            }

            @Override
            public void reassignBitmap(Bitmap bitmap) {
                MainActivity.this.ReassignBitmap(bitmap);
            }

            @Override
            public void openLayerTransform(boolean allLayers, boolean saveCancelledState, int layerIndex) {
                MainActivity.this.openLayerTransform(allLayers, saveCancelledState, layerIndex);
            }

            @Override
            public boolean isFinishing() {
                return MainActivity.this.isFinishing();
            }

            @Override
            public View getCurrentFocus() {
                return MainActivity.this.getCurrentFocus();
            }

            @Override
            public void lockRotationTmp(boolean lock) {
                MainActivity.this.lockRotationTmp(lock);
            }

            @Override
            public void resetSavePromptTimer() {
                MainActivity.this.resetSavePromptTimer();
            }

            // The top of the visible window frame is the status bar height; when that is 0, the
            // platform's "status_bar_height" dimension is used instead, and an identifier of 0,
            // meaning not found, leaves the result at 0.
            @Override
            public int getStatusBarHeight() {
                Rect rect = new Rect();
                Window window = MainActivity.this.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rect);
                int statusBarHeight = rect.top;
                // contentTop is used only in the log line below.
                int contentTop = window.findViewById(android.R.id.content).getTop();
                ArtRageUtil.logWarning("======================= " + statusBarHeight + " / " + contentTop + " / " + (contentTop - statusBarHeight));
                if (statusBarHeight == 0) {
                    int resourceId = MainActivity.this.getResources()
                            .getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        statusBarHeight = MainActivity.this.getResources().getDimensionPixelSize(resourceId);
                    }
                }
                return statusBarHeight;
            }
        });
    }

    /**
     * Callbacks from the engine to the UI: each one passes its arguments to mainView, so they may
     * only run while the view exists.
     */
    @Override
    public void doReassignBitmap() {
        mainView.doReassignBitmap();
    }

    @Override
    public void showColourSampler(long viewWidth, long viewHeight, long sampleX, long sampleY, long requestedTextureSize) {
        mainView.showColourSampler(viewWidth, viewHeight, sampleX, sampleY, requestedTextureSize);
    }

    @Override
    public void changeColourUI(final int[] hues, boolean alsoChangeRGB) {
        mainView.changeColourUI(hues, alsoChangeRGB);
    }

    @Override
    public void doInvalidate() {
        mainView.doInvalidate();
    }

    @Override
    public void doInvalidateRect(int startX, int startY, int endX, int endY) {
        mainView.doInvalidateRect(startX, startY, endX, endY);
    }

    @Override
    public void showProgress(long progress, long total, String message) {
        mainView.showProgress(progress, total, message);
    }

    @Override
    public void updateLayerPreview(long layerIndex) {
        mainView.updateLayerPreview(layerIndex);
    }

    @Override
    public void updateLayerVisibility(long layerIndex) {
        mainView.updateLayerVisibility(layerIndex);
    }

    @Override
    public void updateLayerOpacity(long layerIndex) {
        mainView.updateLayerOpacity(layerIndex);
    }

    @Override
    public void updateSelectedLayer(long layerIndex) {
        mainView.updateSelectedLayer(layerIndex);
    }

    @Override
    public void redrawLayers() {
        mainView.redrawLayers();
    }

    /**
     * Logs the purchase, with " FROM HELP" added to the content type when called from the help
     * screen, opens the store page through a view intent and then finishes this activity.
     */
    private void openStore(final boolean fromHelp) {

        Bundle bg = new Bundle();
        bg.putString(FirebaseAnalytics.Param.ITEM_ID, "Purchase");
        bg.putString(FirebaseAnalytics.Param.ITEM_NAME, "Taking user to store to buy ArtRage (playstore)");
        bg.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PURCHASE" + (fromHelp ? " FROM HELP" : ""));

        if (analytics != null) {
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bg);
        }

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.elbevia.artrage.playstore")));
        finish();
    }

    /**
     * Posts to the UI thread so that it can be called from engine and background threads.
     */
    @Override
    void showToast(final int strID) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, strID, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The trailing slash lets callers append a file name directly.
     */
    public String getPaintingsDir(){
        return (this.getFilesDir().toString() + "/Paintings/");
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix is compared. The appended
     * separator keeps a sibling such as "/files/Paintings2/x" from matching "/files/Paintings".
     * Any IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * External export folder; ArtRageUtil.saveDir points here and ImageIntentTask checks it for
     * name clashes.
     */
    public String getExportDir(){
        return (Environment.getExternalStorageDirectory() + "/ArtRagePaintings/");
    }

    public static String getScriptsDir() {
        return(Environment.getExternalStorageDirectory() + "/ArtRage/Scripts/");
    }

    /**
     * Creates the folder on first use and places an empty .nomedia file in it, so that media
     * scanners do not list the preview images.
     */
    public static String getCanvasPreviewsDir() {
        String canvasPreviewDir = (Environment.getExternalStorageDirectory() + "/ArtRage/Resources/Canvas Presets/Previews/");
        final File canvasPreviewExists = new File(canvasPreviewDir);
        if (! canvasPreviewExists.exists()) {
            (new File(canvasPreviewDir)).mkdirs();
        }

        File noMediaFile = new File(canvasPreviewDir + ".nomedia");
        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                ArtRageUtil.logWarning("Could not create NOMEDIA file");
            }
        }
        return(canvasPreviewDir);
    }

    /**
     * Works out the device's natural orientation from the current rotation and the current
     * configuration. Example: a phone at ROTATION_90 showing landscape yields
     * ORIENTATION_PORTRAIT; a tablet at ROTATION_0 showing landscape yields ORIENTATION_LANDSCAPE.
     */
    @Override
    public int getDeviceDefaultOrientation() {
        WindowManager  windowManager =  (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        Configuration config = this.getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        return
                ( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                        ||
                        ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)
                ) ?
                        Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT ;
    }

    /**
     * Finishes this activity, broadcasts "com.elbevia.Start_App" for a receiver elsewhere to start
     * the app again, and unregisters the finish receiver; an IllegalArgumentException when it is
     * already unregistered is ignored.
     */
    private void finishAndRestart(){
        this.finish();
        Intent i = new Intent();
        i.setAction("com.elbevia.Start_App");
        this.sendBroadcast(i);
        try {
            this.unregisterReceiver(finishReceiver);
        } catch (IllegalArgumentException e) {
        }
        System.gc();
    }

    /**
     * Chooses the requested orientation, applies it and stores it. With useCurrentRotation false
     * the stored LOCK_ORIENTATION is reused; otherwise a lock takes the current rotation.
     * Unlocking always ends in SCREEN_ORIENTATION_USER. LOCK_WIDTH and LOCK_HEIGHT are stored in
     * every case; the lock flag and orientation are stored only when skipSaving is false.
     */
    private void applyOrientationLock(final boolean lockRotation, final boolean useCurrentRotation, final boolean skipSaving) {
        SharedPreferences.Editor edit = (ArtRageUtil.preferences != null) ? ArtRageUtil.preferences.edit() : null;

        // PORTRAIT is the starting value, and it is only kept when the current-rotation branch
        // meets ROTATION_270.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (! useCurrentRotation) {
            if (ArtRageUtil.preferences != null) {
                orientation = ArtRageUtil.preferences.getInt("LOCK_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
            }
        } else if (lockRotation) {
            // Once the view exists, ArtRageUtil.display gives the rotation; before that, the
            // window manager's default display is asked.
            int rotation = (mainView != null) ? ArtRageUtil.display.getRotation() : ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();

            // on portrait-default devices the rotation is shifted by a quarter turn
            if ((getDeviceDefaultOrientation() == Configuration.ORIENTATION_PORTRAIT) && (--rotation < 0)) rotation = Surface.ROTATION_270;

            // On portrait-default devices the rotation is first stepped back one quarter turn, and
            // the decrement only runs there because of the short-circuit &&: ROTATION_90 becomes
            // ROTATION_0 and gives LANDSCAPE, while ROTATION_0 wraps to ROTATION_270 and keeps
            // PORTRAIT. Landscape-default devices map their rotation directly.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                    break;
            }
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        }

        if (! lockRotation) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        }

        // The view's flag makes updateCanvasRotation, called through the bridge, skip re-rotating
        // the canvas while locked.
        if (mainView != null) {
            mainView.lockRotation = lockRotation;
        }

        try {
            this.setRequestedOrientation(orientation);
        } catch (IllegalStateException ise) {
            ThrowableExtension.printStackTrace(ise);
        }

        if (edit != null) {
            if (! lockRotation) {
                edit.putInt("LOCK_WIDTH", -1);
                edit.putInt("LOCK_HEIGHT", -1);
            } else {
                // When locking with preferences available, mainView must already exist, since its
                // display size is stored as the locked size.
                Point dims = mainView.getDisplaySize();
                edit.putInt("LOCK_WIDTH", dims.x);
                edit.putInt("LOCK_HEIGHT", dims.y);
            }
            edit.commit();
        }

        // A second commit stores the lock itself; skipSaving keeps a temporary lock from replacing
        // the user's stored choice.
        if ((! skipSaving) && (edit != null)) {
            edit.putBoolean("LOCK_ROTATION", lockRotation);
            edit.putInt("LOCK_ORIENTATION", orientation);
            edit.commit();
        }
    }

    /**
     * Requires ArtRageUtil.preferences to be set, as setupLayout does before initView calls this.
     */
    private void initStorage() {
        clearTmpDir();

        SharedPreferences.Editor edit = ArtRageUtil.preferences.edit();
        edit.putBoolean("FIRST_ASSET_COPY_DONE", true);
        edit.commit();

        this.createDirectories();
    }

    /**
     * Creates the internal folders for paintings, tool presets and prefs, and their external
     * copies under the external storage root; getPreviewsDir also creates both preview folders
     * with their .nomedia files. Finally the share folder is emptied, creating it if it is
     * missing.
     */
    private void createDirectories() {
        File dir = new File(getPreviewsDir(false));
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File paint = new File(getInternalDir()
                + "/Paintings/");
        if (!paint.exists()) {
            paint.mkdirs();
        }

        File res = new File(getInternalDir()
                + "/Resources/Tool Presets/");
        if (!res.exists()) {
            res.mkdirs();
        }

        File prefs = new File(getInternalDir()
                + "/Resources/Prefs/Ambient Design/ArtRage 3/");
        if (!prefs.exists()) {
            prefs.mkdirs();
        }

        File root = new File(Environment
                .getExternalStorageDirectory() + "/ArtRage/");
        if (!root.exists()) {
            root.mkdirs();
        }

        File tmpDir = new File(Environment
                .getExternalStorageDirectory()
                + "/ArtRage/tmp/");
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }

        File res2 = new File(Environment
                .getExternalStorageDirectory()
                + "/ArtRage/Resources/Tool Presets/");
        if (!res2.exists()) {
            res2.mkdirs();
        }

        File prefs2 = new File(Environment
                .getExternalStorageDirectory()
                + "/ArtRage/Resources/Prefs/Ambient Design/ArtRage 3/");
        if (!prefs2.exists()) {
            prefs2.mkdirs();
        }

        new File(Environment
                .getExternalStorageDirectory()
                + "/ArtRage/tmp/Share/");

        // Leftover share files from earlier sessions are removed here; clearDirectory also creates
        // the folder when it does not exist.
        clearDirectory(Environment
                .getExternalStorageDirectory()
                + "/ArtRage/tmp/Share/");
    }

    /**
     * Creates the external tool presets folder when it is missing and returns its path with a
     * trailing slash.
     */
    public static String getToolPresetsDir() {
        String tempDir = (Environment.getExternalStorageDirectory() + "/ArtRage/Resources/Tool Presets/");
        final File canvasPreviewExists = new File(tempDir);
        if (! canvasPreviewExists.exists()) {
            (new File(tempDir)).mkdirs();
        }
        return(tempDir);
    }

    /**
     * Creates the external share folder when it is missing; createDirectories empties it at each
     * start.
     */
    public static String getShareDir() {
        String tempDir = (Environment.getExternalStorageDirectory() + "/ArtRage/tmp/Share/");
        final File canvasPreviewExists = new File(tempDir);
        if (! canvasPreviewExists.exists()) {
            (new File(tempDir)).mkdirs();
        }
        return (tempDir);
    }

    /**
     * Every call makes sure both preview folders and both .nomedia files exist, then returns the
     * small or the large folder.
     */
    public static String getPreviewsDir(boolean previewSmall) {
        if (!new File(Environment.getExternalStorageDirectory() + "/ArtRage/Previews/").exists()) {
            (new File(Environment.getExternalStorageDirectory() + "/ArtRage/Previews/")).mkdirs();
        }

        if (!new File(Environment.getExternalStorageDirectory() + "/ArtRage/Previews/small/").exists()) {
            (new File(Environment.getExternalStorageDirectory() + "/ArtRage/Previews/small/")).mkdirs();
        }

        File smallDir = new File(Environment.getExternalStorageDirectory() + "/ArtRage/Previews/small/.nomedia");
        if (!smallDir.exists()) {
            try {
                smallDir.createNewFile();
            } catch (IOException e) {
                ArtRageUtil.logWarning("Could not create NOMEDIA file");
            }
        }

        File largeDir = new File(Environment.getExternalStorageDirectory() + "/ArtRage/Previews/.nomedia");
        if (!largeDir.exists()) {
            try {
                largeDir.createNewFile();
            } catch (IOException e) {
                ArtRageUtil.logWarning("Could not create NOMEDIA file");
            }
        }

        return(Environment.getExternalStorageDirectory() + "/ArtRage/Previews/" + (previewSmall ? "small/" : ""));
    }

    /**
     * Drops the last four characters of the name, meant for a dot and a three-letter extension,
     * and adds "_preview" for small previews: "Cat.ptg" with isSmall gives
     * ".../Previews/small/Cat_preview.png". A name shorter than four characters throws
     * StringIndexOutOfBoundsException.
     */
    protected static String getPreviewFile(File input, boolean isSmall) {
        return (getPreviewsDir(isSmall)
                + input.getName().substring(0, input.getName().length()-4)
                + (isSmall?"_preview":"")
                + ".png");
    }

    private String getInternalDir() {
        return this.getFilesDir().getAbsolutePath();
    }

    /**
     * Keeps the static name and the stored preference in step; commit writes synchronously, so the
     * name is on disk before this returns.
     */
    public void setCurrentPaintingName(final String currentName){
        ArtRageUtil.currentName = currentName;

        SharedPreferences.Editor edit = ArtRageUtil.preferences.edit();
        edit.putString("CURRENT_PAINTING_NAME", currentName);
        edit.commit();
    }

    /**
     * buyArtRage reads this flag to decide whether to offer saving before opening the store.
     */
    public static void setPaintingDirty(Boolean isDirty){
        SharedPreferences.Editor edit = ArtRageUtil.preferences.edit();
        edit.putBoolean("CURRENT_PAINTING_DIRTY", isDirty);
        edit.commit();
    }

    /**
     * Restores the full 600000 ms (ten minute) delay and restarts the timer with it.
     */
    void resetSavePromptTimer() {
        ArtRageUtil.logWarning("resetSavePromptTimerNow");
        SharedPreferences.Editor edit = ArtRageUtil.preferences.edit();
        edit.putInt("SAVE_PROMPT_TIME", 600000);
        edit.commit();
        startSavePromptTimer();
    }

    /**
     * Stores the time since the prompt was last shown, capped at 600000 ms, and cancels the timer;
     * startSavePromptTimer later uses the stored value as its first delay. Example: a prompt shown
     * 4 minutes ago stores 240000.
     */
    void pauseSavePromptTimer() {
        final int timeLeft =  (int) Math.min(new Date().getTime()-lastInteraction, 600000L);
        ArtRageUtil.logWarning("pauseSavePromptTimerNow: "+timeLeft);
        SharedPreferences.Editor edit = ArtRageUtil.preferences.edit();
        edit.putInt("SAVE_PROMPT_TIME", timeLeft);
        edit.commit();

        if (savePromptTimer != null) savePromptTimer.cancel();
        if (savePromptTask != null) savePromptTask.cancel();
    }

    /**
     * Autosaves when the view allows it, with an untitled name created first for a painting that
     * has none; stops the save prompt and heartbeat timers; then hands over to the superclass.
     */
    @Override
    public void onPause() {
        ArtRageUtil.logWarning("ON PAUSE");

        if (mainView != null && mainView.saveOnActivityChange) {
            if (ArtRageUtil.currentName.equalsIgnoreCase("")){
                mainView.setCurrentPaintingName(ArtRageUtil.createUntitledName(this));
            }

            // A save already in progress, or an import that has not finished, is not interrupted
            // by a second save.
            if (mainView.currentTask != MainView.SAVE_TASK && !isImporting) {
                mainView.savePaintingWithoutTask();
            }
        }

        this.pauseSavePromptTimer();

        // The heartbeat timer is cancelled here and a new one is created in onResume.
        if (mainView != null) mainView.heartbeatTimer.cancel();

        isActivityReady();

        super.onPause();
    }

    /**
     * Rebinds the native environment, then, if the view exists, refreshes its size, bitmaps and
     * touch settings, restarts the heartbeat, clears leftover busy states and restarts the save
     * prompt. An edit_filepath extra in the current intent is handed to the view on each resume.
     */
    @Override
    public void onResume() {
        ArtRageUtil.logWarning("ON RESUME");

        // An UnsatisfiedLinkError from the native calls is only logged, and the rest of resume
        // still runs.
        try {
            SetCurrentEnv();
            SetCurrentProgressEnv();
        } catch (UnsatisfiedLinkError e) {

            Log.e("ArtRage", "Could not load [SetCurrentEnv]: " + e);
        }

        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        if (analytics != null) {
            analytics.setCurrentScreen(this, "MainActivity", null);
        }

        boolean ready = checkReady();

        if ((mainView != null) && ready) {
            // Screen size in density-independent units, as reported by the configuration;
            // updateCanvasRotation reads these values.
            mainView.mScreenWidthResize = getResources().getConfiguration().screenWidthDp;
            mainView.mScreenHeightResize = getResources().getConfiguration().screenHeightDp;

            // The view's bitmaps can be null after a pause, and are recreated before anything is
            // drawn.
            if ((mainView.mBitmap == null) || (mainView.shadowBitmap == null)) {
                mainView.reassignBitmap();
            }

            mainView.readTouchPressureCalibration();

            // Autosave on pause is switched back on; screens started from here switch it off again
            // before they launch.
            mainView.saveOnActivityChange = true;

            onFocusRefresh();

            // A cancelled java.util.Timer cannot schedule again, so each resume needs a new Timer
            // and task.
            mainView.heartbeatTimer = new Timer();
            mainView.heartbeatTask = new TimerTask() {
                @Override
                public void run() {
                    // The timer thread only posts; onHeartBeat itself runs on the view handler's
                    // thread, and mainView is checked both when posting and when running, since it
                    // can be cleared in between.
                    if ((mainView != null) && (mainView.handler != null)) mainView.handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (mainView != null) mainView.onHeartBeat();
                        }
                    });
                }
            };

            // Fires at once, then every 10 ms until onPause or the exit dialog cancels it.
            mainView.heartbeatTimer.schedule(mainView.heartbeatTask, 0, 10);

            if (mainView.progressDialog != null) {
                mainView.progressDialog.dismiss();
            }

            // These flags are reset because no task survives a pause.
            mainView.paused = false;
            mainView.processing = false;

            mainView.currentTask = MainView.NO_TASK;

            // The precise colour picker is refreshed with the current display height when it is in
            // the layout.
            if ((mainView.fullLayout.findViewById(R.id.precise_color_picker)) != null) {
                ((PreciseColourPicker)mainView.fullLayout.findViewById(R.id.precise_color_picker)).onHueUpdate(mainView.getDisplaySize().y);
            }

            this.startSavePromptTimer();
        }

        // Because onNewIntent calls setIntent, an edit_filepath sent to a running activity arrives
        // here.
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null){
                Log.e("","got an intent!!!");
                if (extras.getString("edit_filepath") != null && mainView != null){
                    mainView.handleNewIntent(extras.getString("edit_filepath"));
                }else{
                    ArtRageUtil.logWarning("NO EXTRAS");
                }
            }
        }

        super.onResume();
    }

    /**
     * Hides any visible prompt and cancels the old timer, then starts a new one only when the
     * SAVE_PROMPT preference is on. The first delay is the stored SAVE_PROMPT_TIME, capped at
     * 600000 ms, and later prompts repeat every 600000 ms. mainView must be set.
     */
    void startSavePromptTimer() {

        if (ArtRageUtil.preferences != null) {
            mainView.hideSavePromptNow();

            if (savePromptTimer != null) savePromptTimer.cancel();
            if (savePromptTask != null) savePromptTask.cancel();

            if (ArtRageUtil.preferences.getBoolean("SAVE_PROMPT", false)) {
                final int savePromptTime =  Math.min(ArtRageUtil.preferences.getInt("SAVE_PROMPT_TIME", 600000), 600000);

                savePromptTimer = new Timer();
                savePromptTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (mainView != null) {
                            lastInteraction = new Date().getTime();
                            mainView.showSavePrompt();
                        }
                    }
                };
                // The task runs on the timer's own thread; it records lastInteraction and asks the
                // view to show the prompt.
                savePromptTimer.schedule(savePromptTask, savePromptTime, 600000);

                ArtRageUtil.logWarning("startSavePromptTimer: time left: " + savePromptTime);
            }
        }
    }

    /**
     * Unregisters the finish receiver, ignoring the IllegalArgumentException when it is not
     * registered and logging any Error, then clears isStarted and releases the license checker if
     * one was made.
     */
    @Override
    public void onDestroy() {
        ArtRageUtil.logDebug("ON DESTROY");

        try {
            this.unregisterReceiver(finishReceiver);
        }

        catch (Error e) {
            ArtRageUtil.logWarning("native onDestroy call failed: "+e);
        }

        catch (IllegalArgumentException e) {

        }

        System.gc();

        isStarted = false;

        if (licenseChecker != null) {
            licenseChecker.onDestroy();
        }

        ArtRageUtil.logWarning("ON DESTROY");

        super.onDestroy();
    }

    @Override
    public void onStart() {
        ArtRageUtil.logWarning("ON START");
        isStarted = true;

        super.onStart();
    }

    @Override
    public void onStop() {
        ArtRageUtil.logWarning("ON STOP");
        super.onStop();
    }

    /**
     * setIntent makes the new intent the one onResume reads, so its edit_filepath extra is handled
     * on the resume that follows.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        ArtRageUtil.logWarning("onNewIntent");
        super.onNewIntent(intent);
        this.setIntent(intent);
    }

    /**
     * The full screen flags are applied again each time focus changes, since they can be lost
     * while the window is unfocused.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){

        super.onWindowFocusChanged(hasFocus);
        onFocusRefresh();
    }

    /**
     * Only logs the free heap, divided by 1000 and shown as K; nothing is released.
     */
    @Override
    public void onLowMemory() {
        final long freeM = Runtime.getRuntime().freeMemory()/1000;
        ArtRageUtil.logWarning("LOW ON MEMORY!!!! (free memory: "+freeM+"K)");
    }

    /**
     * If the preset icon picker is showing, it is shown again so that it lays out for the new
     * configuration; the canvas is then turned to match the new rotation.
     */
    @SuppressLint("NewApi")
    @Override
    public void onConfigurationChanged(Configuration config) {
        if ((mainView != null) && (mainView.fullLayout != null) && (mainView.fullLayout.findViewById(R.id.newPresetIconLayout) != null)) {
            if (mainView.fullLayout.findViewById(R.id.newPresetIconLayout).getVisibility() == View.VISIBLE) {
                mainView.showPresetIconPicker();
            }
        }

        super.onConfigurationChanged(config);
        updateCanvasRotation();
    }

    /**
     * Re-rotates and re-lays out the canvas after the display turns. Nothing happens until the
     * view is initiated and its canvas, container, display and layout exist.
     */
    public void updateCanvasRotation() {
        if (mainView != null) {
            RefsCanvasView refsCanvas = mainView.refsCanvas;
            if ((mainView.initiated) && (mainView.canvasImage != null) && (mainView.canvasImageContainer != null) && (ArtRageUtil.display != null) &&  (mainView.fullLayout != null)) {
                mainView.getDisplaySize();

                // The canvas and its shadow are detached while the rotation and offsets change and
                // are added back afterwards.
                mainView.canvasImageContainer.removeView(mainView.canvasImage);
                ((LinearLayout) mainView.fullLayout.findViewById(R.id.canvasShadowContainer)).removeAllViews();

                mainView.windowXOffset = 0.0f;
                mainView.windowYOffset = 0.0f;

                // Uses the size in density-independent units stored by onResume, not a fresh
                // measurement.
                Point dims = new Point(mainView.mScreenWidthResize, mainView.mScreenHeightResize);

                final int firstStartRotation = mainView.firstStartRotation;
                int rotation = ArtRageUtil.display.getRotation();
                // The previous angle, kept so the reference images can be turned by the
                // difference. Example: with a launch angle of 0, going from ROTATION_0 (state 0)
                // to ROTATION_90 gives state 270 and a difference of 270 degrees, passed as 3π/2
                // radians.
                int orientation = ArtRageUtil.state;
                switch (rotation) {
                    case Surface.ROTATION_0:
                        ArtRageUtil.state = 0 - mainView.firstStartRotation;
                        break;
                    case Surface.ROTATION_90:
                        ArtRageUtil.state = 270 - mainView.firstStartRotation;
                        break;
                    case Surface.ROTATION_180:
                        ArtRageUtil.state = 180 - mainView.firstStartRotation;
                        break;
                    case Surface.ROTATION_270:
                        ArtRageUtil.state = 90 - mainView.firstStartRotation;
                        break;
                    default:
                        ArtRageUtil.state = 0 - mainView.firstStartRotation;
                        break;
                }

                // The difference is taken before the ±360 wrap, so it can reach ±540 when the
                // launch angle is not 0.
                int rotationDiff = ArtRageUtil.state-orientation;

                if (ArtRageUtil.state > 360) ArtRageUtil.state -= 360;
                if (ArtRageUtil.state < -360) ArtRageUtil.state += 360;

                mainView.canvasImage.setRotation(ArtRageUtil.state);
                mainView.canvasShadow.setRotation(ArtRageUtil.state);

                if (mainView.refsCanvas != null) mainView.refsCanvas.scaleRefs(dims.x, dims.y, (float) (rotationDiff * Math.PI / 180.0));

                mainView.canvasImageContainer.addView(mainView.canvasImage);
                ((LinearLayout) mainView.fullLayout.findViewById(R.id.canvasShadowContainer)).addView(mainView.canvasShadow);
                mainView.canvasImage.setScaleType(ImageView.ScaleType.MATRIX);

                // Open pop-ups are closed because they were placed for the old orientation.
                if (mainView.currentlyOpenPopUpId != 0) {
                    mainView.closePopUp(true, false);
                }

                // With the UI hidden and autosave off, the hidden-toolbar layout is applied again.
                if ((! mainView.isUIVisible) && (! ArtRageUtil.autoSaveEnabled)) {
                    mainView.afterHideToolBar();
                }

                // Text sizes, top bar, canvas size and position, and bitmaps are all recomputed
                // for the new screen shape before the canvas is redrawn.
                mainView.setToolSizeTextSize();
                mainView.setTopBarPosition(false);
                mainView.resetCanvasSizeAndPos(null);
                mainView.reassignBitmap();
                if ((lowResScreen) && (mainView.toolPod != null)) {
                    mainView.toolPod.refresh();
                }

                mainView.canvasImage.invalidate();
            }
        }
    }

    /**
     * With no view the activity just finishes. Back is consumed in every case: it applies the
     * precise colour picker, else closes the open pop-up, else asks whether to exit. Menu opens
     * the system pop-up, and the D-pad opens or closes tab pop-ups; all keys other than Back also
     * reach the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mainView == null) {
            finish();
        } else if (! isFinishing()) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                // The precise picker is checked first, so Back while it is open applies the chosen
                // colour instead of closing anything else.
                if (mainView.fullLayout.findViewById(R.id.precise_colour_picker_layout) != null
                        && mainView.fullLayout.findViewById(R.id.precise_colour_picker_layout).getVisibility() == View.VISIBLE) {
                    mainView.colourPod.applyPrecisePicker();
                } else if (mainView.currentlyOpenPopUpId != 0) {
                    mainView.closePopUp(true, false);
                } else {
                    AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);
                    exitDialog.setTitle(R.string.exit_artrage);
                    exitDialog.setMessage(R.string.exit_message);
                    // Yes saves without a task, stops the heartbeat and finishes; No only restores
                    // the full screen flags the dialog may have cleared.
                    exitDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            MainActivity.mainView.savePaintingWithoutTask();
                            MainActivity.mainView.heartbeatTimer.cancel();
                            MainActivity.this.isActivityReady();
                            MainActivity.this.finish();
                        }
                    });
                    exitDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            MainActivity.this.onFocusRefresh();
                        }
                    });
                    AlertDialog dialog = exitDialog.create();
                    if (! isFinishing()) {
                        dialog.show();
                    }
                    dialog.setCanceledOnTouchOutside(true);
                }
                return true;
            }

            // ic_system is the default tab: if it has focus, Down opens its pop-up; otherwise the
            // focused tab among layers, refs, samples and settings is used, and -1 means no tab
            // has focus, so nothing opens.
            int focusedTabId = R.id.ic_system;
            if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP && mainView.isUIVisible) {
                View systemButton = mainView.fullLayout.findViewById(R.id.ic_system);
                mainView.showPopUp(systemButton);
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_UP && mainView.isUIVisible) {
                // open the pop up of the focused tab button
                if (mainView != null && mainView.fullLayout != null) {
                    if (! mainView.fullLayout.findViewById(R.id.ic_system).hasFocus()) {
                        if (mainView.fullLayout.findViewById(R.id.ic_layers).hasFocus()) {
                            focusedTabId = R.id.ic_layers;
                        } else if (mainView.fullLayout.findViewById(R.id.ic_refs).hasFocus()) {
                            focusedTabId = R.id.ic_refs;
                        } else if (mainView.fullLayout.findViewById(R.id.ic_samples).hasFocus()) {
                            focusedTabId = R.id.ic_samples;
                        } else if (mainView.fullLayout.findViewById(R.id.ic_settings).hasFocus()) {
                            focusedTabId = R.id.ic_settings;
                        } else {
                            focusedTabId = -1;
                        }
                    }
                } else {
                    focusedTabId = -1;
                }
                if (focusedTabId != -1) {
                    mainView.showPopUp(mainView.fullLayout.findViewById(focusedTabId));
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && event.getAction() == KeyEvent.ACTION_UP && mainView.isUIVisible
                    && (mainView != null && mainView.fullLayout != null
                    && (mainView.fullLayout.findViewById(R.id.ic_system).hasFocus()
                    || mainView.fullLayout.findViewById(R.id.ic_layers).hasFocus()
                    || mainView.fullLayout.findViewById(R.id.ic_refs).hasFocus()
                    || mainView.fullLayout.findViewById(R.id.ic_samples).hasFocus()
                    || mainView.fullLayout.findViewById(R.id.ic_settings).hasFocus()))) {
                // Up closes the pop-up only while one of the five tab buttons has focus.
                mainView.closePopUp(true, true);
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Everything directly inside the external tmp folder is deleted at each start.
     */
    private void clearTmpDir() {
        MainActivity.clearDirectory(Environment.getExternalStorageDirectory() + "/ArtRage/tmp/");
    }

    /**
     * A null text is ignored; posting to the UI thread lets the engine call this from other
     * threads.
     */
    @Override
    public void showToast(final String text) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (text != null) {
                    Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG)
                            .show();
                    ArtRageUtil.logDebug("############# TOAST: " + text);
                }
            }
        });
    }

    /**
     * Deletes only the direct children; File.delete fails on a folder that still has content, so
     * such sub-folders stay. When the path is not a folder, mkdirs creates it.
     */
    public static void clearDirectory(String dirPath) {
        File dir = new File(dirPath);
        if (dir.isDirectory() && dir.exists()) {
            String[] filenames = dir.list();
            if (filenames != null) {
                for (int i = 0; i < filenames.length; i++) {
                    new File(dir, filenames[i]).delete();
                }
            }
        } else {
            dir.mkdirs();
        }
    }

    /**
     * Same as clearDirectory, applied to ArtRageUtil.paintingsDir; onActivityResult calls it after
     * an OK gallery result that carries data.
     */
    public static void clearCanvasDirectory() {
        File dir = new File(ArtRageUtil.paintingsDir);
        if (dir.isDirectory() && dir.exists()) {
            String[] filenames = dir.list();
            if (filenames != null) {
                for (int i = 0; i < filenames.length; i++) {
                    new File(dir, filenames[i]).delete();
                }
            }
        } else {
            dir.mkdirs();
        }
    }

    /**
     * Click handlers named in the layouts; each passes the clicked view to mainView or its
     * settings manager.
     */
    public void onLayerClick(View view){
        mainView.selectLayer(view);
    }

    public void onToolSelect(final View view) {
        mainView.onToolSelect(view);
    }

    public void onBoxSettingsChanged(View view){
        mainView.settingsManager.onBoxSettingsChanged(view);
    }

    public void onPodsClick(View view) {
        mainView.onClick(view);
    }

    public void onClick(View view){
        mainView.onClick(view);
    }

    public void onPresetIconClick(View view){
        mainView.onPresetIconClick(view);
    }

    public void showListOfOptions(View view){
        mainView.showListOfOptions(view);
    }

    public void onPopUpSettingsClick(final View view){
        mainView.onPopUpSettingsClick(view);
    }

    /**
     * Help returns with code 13, and onActivityResult then only refreshes undo and redo. The
     * requested orientation is passed on so the help screen can use the same one. A missing
     * activity or an Error is silently ignored.
     */
    public void openHelp(final boolean showUpgradeInfo) {
        mainView.saveOnActivityChange = false;

        try {
            Intent intent = new Intent(this, HelpActivityTabs.class);
            intent.putExtra("SCREEN_ORIENTATION", this.getRequestedOrientation());
            intent.putExtra("SHOW_UPGRADE_INFO", showUpgradeInfo);
            this.startActivityForResult(intent, 13);
        } catch (ActivityNotFoundException e) {
        } catch (Error error) {
        }
    }

    /**
     * The gallery returns with galleryRequestCode; its REQUEST_CODE extra decides whether a
     * painting is created, imported or opened.
     */
    public void openGallery(){
        mainView.saveOnActivityChange = false;

        try {
            mainView.closePopUp(true, false);

            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("SCREEN_ORIENTATION", this.getRequestedOrientation());
            this.startActivityForResult(intent, galleryRequestCode);
        } catch (ActivityNotFoundException e) {
            ArtRageUtil.logWarning("could not open gallery - ActivityNotFoundException");
        } catch (Error e) {
            ArtRageUtil.logWarning("could not open gallery - Error");
        }

    }

    /**
     * Code 2 is the tracing image code, so a picked image becomes a tracing image.
     */
    public void pickImageFromGallery() {

        mainView.saveOnActivityChange = false;

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        try {
            this.startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.gallery_not_found, Toast.LENGTH_LONG)
                    .show();
        } catch (Error e) {
        }
    }

    /**
     * Maps the button to a camera permission code (import_painting 103, tags "ref" 104, "trace"
     * 105, "layer" 106), which onRequestPermissionsResult turns back into a view. The view needs
     * either that id or a non-null tag. shouldShowRequestPermissionRationale is false both before
     * the first request and after a permanent denial, so the firstTimeAskForCamera preference
     * tells the two apart, and a permanent denial offers the app settings page.
     */
    public void onTakeNewPhoto(final View view) {
        // get camera permission
        int requestCode = -1;
        if (view.getId() == R.id.import_painting) {
            requestCode = 103;
        } else if (view.getTag().toString().compareTo("ref") == 0) {
            requestCode = 104;
        } else if (view.getTag().toString().compareTo("trace") == 0) {
            requestCode = 105;
        } else if (view.getTag().toString().compareTo("layer") == 0) {
            requestCode = 106;
        }

        final boolean firstTimeAskingForThis = ArtRageUtil.preferences.getBoolean("firstTimeAskForCamera", true);

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // The permission dialog pauses the activity, and autosave on that pause is not wanted.
            mainView.saveOnActivityChange = false;

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                ArtRageUtil.logWarning("NEED TO SHOW AN EXPLANATION FOR CAMERA");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        requestCode);
            } else if (firstTimeAskingForThis) {
                // The flag is committed before asking, so any later refusal without a rationale
                // leads to the settings dialog.
                SharedPreferences.Editor edit = ArtRageUtil.preferences.edit();
                edit.putBoolean("firstTimeAskForCamera", false);
                edit.commit();

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        requestCode);
            } else {
                // permission was denied permanently, send the user to the app settings
                AlertDialog.Builder cameraRationale = new AlertDialog.Builder(this);

                // Go to settings opens this app's details page, where the camera permission can be
                // granted by hand.
                cameraRationale.setTitle(R.string.camera_access);
                cameraRationale.setMessage(R.string.camera_access_message);

                cameraRationale.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent();
                        intent.setAction(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", MainActivity.this.getPackageName(), null));
                        MainActivity.this.startActivity(intent);
                    }
                });

                cameraRationale.setNegativeButton(R.string.cancel, null);

                AlertDialog dialog = cameraRationale.create();
                if (! isFinishing()) {
                    dialog.show();
                }
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
            }
        } else {
            // With the permission already granted, the photo is taken at once.
            onTakeNewPhotoActual(view);
        }
    }

    /**
     * Creates a MediaStore image entry and hands its Uri to the camera as EXTRA_OUTPUT, so the
     * photo is written there and handleImportResult can later look up its file path through
     * cameraImageUri. The capture codes are 11 for a new painting, 3 for a reference, 4 for
     * tracing and 8 for a layer.
     */
    public void onTakeNewPhotoActual(final View view) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "temp.jpg");
        cameraImageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);

        int requestCode = -1;
        if (view.getId() == R.id.import_painting){
            requestCode = 11;
        } else if (view.getTag().toString().compareTo("ref") == 0) {
            requestCode = 3;
        } else if (view.getTag().toString().compareTo("trace") == 0) {
            requestCode = 4;
        } else if (view.getTag().toString().compareTo("layer") == 0) {
            requestCode = 8;
        }

        // Autosave on pause is switched off while the camera is open, and switched back on if the
        // camera could not be started.
        try {
            mainView.saveOnActivityChange = false;
            this.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.camera_not_found, Toast.LENGTH_LONG)
                    .show();
            mainView.saveOnActivityChange = true;
        } catch (Error e) {
            Toast.makeText(this, R.string.camera_not_found, Toast.LENGTH_LONG)
                    .show();
            mainView.saveOnActivityChange = true;
        }
    }

    public void onImportPhotoToPainting(View view) {
        mainView.showNewRefTraceChoice(view);
    }

    /**
     * Picks an image with code 10 for a new painting, 1 for a reference or 2 for tracing; this
     * handler has no layer code.
     */
    public void onLoadImage(final View view) {
        // don't save the active painting when returning from the image picker
        mainView.saveOnActivityChange = false;

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        int requestCode = -1;
        if (view.getId() == R.id.import_painting) {
            requestCode = 10;
        } else if (view.getTag().toString().compareTo("ref") == 0) {
            requestCode = 1;
        } else if (view.getTag().toString().compareTo("trace") == 0) {
            requestCode = 2;
        }

        try {
            this.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.gallery_not_found, Toast.LENGTH_LONG)
                    .show();
        } catch (Error e) {
        }
    }

    /** The quarter turn ImageIntentTask adds to a camera photo on portrait-default devices. */
    private int cropTurn(int requestCode) {
        return ((requestCode == 11) && (getDeviceDefaultOrientation() == Configuration.ORIENTATION_PORTRAIT)) ? 90 : 0;
    }

    /**
     * Resolves a picked or captured image to a file path or a decoded bitmap, works out the EXIF
     * rotation for camera photos, and then either sends a path for a new painting to the crop
     * screen (code 15) or starts ImageIntentTask. A result other than OK, or nothing found to
     * load, just shows the canvas again.
     */
    private void handleImportResult(final int requestCode, final int resultCode, final Intent data) {

        String[] proj = { MediaStore.Images.Media.DATA };
        String filePath = "";
        Bitmap tempBitmap = null;

        mainView.showBusy(0);

        if (resultCode == RESULT_OK) {

            Cursor cursor = null;

            // Camera codes read the path from the MediaStore entry made before the capture; picker
            // codes read it from the Uri the picker returned.
            if ((requestCode == 3) || (requestCode == 4) || (requestCode == 11) || (requestCode == 8)) {

                cursor = this.getContentResolver().query(cameraImageUri, proj, null, null, null);

            } else if (((requestCode == 1) || (requestCode == 2) || (requestCode == 10) || (requestCode == 9))
                    && (data != null) && (data.getData() != null)) {

                boolean queryFailed = false;
                try {
                    ArtRageUtil.logWarning(data.getData().toString());

                    cursor = this.getContentResolver().query(data.getData(), proj, null, null, null);
                } catch (Exception e) {
                    cursor = null;
                    queryFailed = true;
                }

                // With no cursor, the Uri's own path is used. A thrown query skips that step, and
                // then only the document provider Uri prefix still gives a path.
                if (cursor == null) {
                    boolean pathRead = false;
                    if (! queryFailed) {
                        try {
                            filePath = data.getData().getPath();
                            pathRead = true;
                        } catch (Exception e) {
                        }
                    }

                    // Google Drive documents only expose their path through the Uri
                    if (! pathRead && data.getData().toString().contains("content://com.google.android.apps.docs.storage/document/")) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            filePath = uri.getPath();
                        }
                    }
                }
            }

            if ((cursor != null) || (filePath.compareTo("")!=0) || (filePath.compareTo("")!=0)) {
                // The cursor is only read when no path was found yet, and it is closed whether or
                // not the DATA column exists.
                if (filePath.compareTo("") == 0) {
                    try {
                        final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        if (cursor.moveToFirst()) {
                            filePath = cursor.getString(column_index);
                        }
                    } catch (IllegalArgumentException iae) {
                        ThrowableExtension.printStackTrace(iae);
                    } finally {
                        cursor.close();
                    }
                }

                // A Uri path is the last fallback and may not name a real file; the next check
                // handles that case.
                if (((filePath == null) || (filePath.compareTo("") == 0)) && ((data != null) && (data.getData() != null))) {
                    filePath = data.getData().getPath();
                }

                // When there is no usable file, the image is decoded straight from the content
                // stream, and filePath is cleared so that the task uses the bitmap.
                if (((filePath == null) || (filePath.compareTo("") == 0) || (! new File(filePath).exists())) && ((data != null) && (data.getData() != null))) {

                    Uri selectedImageURI = data.getData();

                    try {
                        final InputStream imageStream = this.getContentResolver().openInputStream(selectedImageURI);
                        try {
                            tempBitmap = BitmapFactory.decodeStream(imageStream);
                        } finally {
                            if (imageStream != null) {
                                try {
                                    imageStream.close();
                                } catch (IOException closeException) {
                                }
                            }
                        }
                        filePath = "";
                    } catch (FileNotFoundException e1) {
                        tempBitmap = null;
                        ThrowableExtension.printStackTrace(e1);

                        // Example: the path "/document/image:1234" gives the id "1234", which is
                        // looked up in the MediaStore images table for the real file path.
                        if ((filePath.compareToIgnoreCase("") != 0) && (filePath.split(":").length > 1)) {
                            // the part after ':' is the media store id of the image
                            final String id = filePath.split(":")[1];
                            final String[] columns = {MediaStore.Images.Media.DATA};
                            final String selection = MediaStore.Images.Media._ID + "=?";
                            final Cursor cursor2 = this.getContentResolver().query(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    columns,
                                    selection,
                                    new String[]{id},
                                    null);

                            final int columnIndex = cursor2.getColumnIndex(columns[0]);

                            if (cursor2.moveToFirst()) {
                                filePath = cursor2.getString(columnIndex);
                            }
                            cursor2.close();
                        }
                    }
                }

                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig  = Bitmap.Config.ARGB_8888;

                // Only camera photos on portrait-default devices are rotated here;
                // landscape-default devices and picked images keep 0.
                int rotationAngle = 0;
                // camera photos carry their rotation in the EXIF data
                if ((requestCode == 3) || (requestCode == 4) || (requestCode == 11) || (requestCode == 8)) {

                    if (getDeviceDefaultOrientation() == Configuration.ORIENTATION_PORTRAIT) {

                        ExifInterface exif;
                        try {
                            exif = new ExifInterface(filePath);
                            int orientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, 1);

                            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                rotationAngle = 180;
                            } else if(orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                rotationAngle = 90;
                            } else if(orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                rotationAngle = 270;
                            }
                        } catch (IOException e) {
                            ThrowableExtension.printStackTrace(e);
                        }

                        // 90 is taken off so that ImageIntentTask, which adds 90 for these
                        // devices, ends at the EXIF angle: ROTATE_90 becomes 0 here and 90 there.
                        rotationAngle -= 90;
                    }
                }

                // An image file taken as a new painting is cropped first; CropActivity returns 15.
                // It shows the image turned as the new painting will be: ImageIntentTask adds the
                // 90 undone above to a camera photo on portrait-default devices.
                if (((requestCode == 10) || (requestCode == 11)) && (filePath.compareTo("") != 0)) {
                    // New-painting imports with a file path go to the crop screen first; cropTurn
                    // adds 90 for a camera photo on a portrait-default device, and
                    // onActivityResult takes it off again when the crop comes back.
                    mainView.showBusy(2);
                    startActivityForResult(new Intent(this, CropActivity.class).putExtra("filePath", filePath)
                            .putExtra("requestCode", requestCode).putExtra("rotation", rotationAngle + cropTurn(requestCode)), 15);
                    return;
                }

                // Reached by references, tracing and layer images, and by new paintings that only
                // have a decoded bitmap; these are not cropped.
                ImageIntentTask task = new ImageIntentTask();
                task.requestCode = requestCode;
                task.resultCode = resultCode;
                task.filePath = filePath;

                if (tempBitmap != null) {
                    task.sourceBitmap = tempBitmap;
                }

                task.rotation = rotationAngle;

                task.execute();
            } else {

                mainView.showCanvas(true);
            }

        } else {
            mainView.showCanvas(true);
        }
    }

    /**
     * Sorts each result by request code. After the early exit, the outcomes are: 13 refreshes undo
     * and redo; gallery, 5, 12, 15, 18 and 16 have their own handling; any other OK result goes to
     * handleImportResult. Then the canvas is shown unless a handler took over, isImporting is
     * cleared when no import started, and an empty camera file is removed.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {

        // A cancelled result returns here, so saveOnActivityChange keeps whatever the launcher set
        // before starting the activity. A cancelled camera capture goes on, so that its empty
        // placeholder file is removed below.
        if ((mainView == null) || ((resultCode == RESULT_CANCELED) && ((cameraImageUri == null)
                || ((requestCode != 3) && (requestCode != 4) && (requestCode != 11) && (requestCode != 8))))) {
            return;
        }

        // Any result that gets past the check above turns autosave on pause back on. The import and layer paths may
        // clear it again.
        mainView.saveOnActivityChange = true;

        // Help can change undo and redo state, so only those buttons are refreshed.
        if (requestCode == 13) {
            mainView.checkUndoRedo();
        } else {

            // resultHandled keeps the canvas from being shown here when a handler shows it later;
            // importStarted leaves isImporting for the import task to clear.
            boolean resultHandled = false;
            boolean importStarted = false;
            if (resultCode == RESULT_OK) {

                ArtRageUtil.logWarning("++++++ onActivityResult ok");

                if ((requestCode == galleryRequestCode) && (data != null)) {
                    Bundle extras = data.getExtras();

                    if (extras != null) {
                        mainView.closePopUp(true, false);
                        // The gallery's own REQUEST_CODE chooses what happens: 5 creates a
                        // painting, 10 or 11 import an image through the same path as the picker,
                        // and 17 opens a painting by list position.
                        switch (extras.getInt("REQUEST_CODE", -1)) {
                            case 5:
                                mainView.createNewPainting(extras);
                                resultHandled = true;
                                break;
                            case 10:
                            case 11:
                                handleImportResult(extras.getInt("REQUEST_CODE", -1), resultCode, data);
                                resultHandled = true;
                                importStarted = true;
                                break;
                            case 17: // open painting
                                // The position must lie inside ArtRageUtil.entries; -1, or a stale
                                // index past its end, opens nothing.
                                int itemPosition = extras.getInt("LOAD_PAINTING_POSITION", -1);
                                if ((itemPosition >= 0)&&(itemPosition<ArtRageUtil.entries.size())) {
                                    mainView.loadPaintingByPosition(extras.getInt("LOAD_PAINTING_POSITION", -1));
                                    resultHandled = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // Runs after any OK gallery result with data, whichever branch ran.
                    clearCanvasDirectory();
                } else if (requestCode == 5) {
                    // Code 5 creates a painting from the returned extras.
                    if (data != null) {
                        mainView.closePopUp(true, false);

                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            mainView.createNewPainting(extras);
                            resultHandled = true;
                        }
                    }
                } else if (requestCode == 12) {
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // Code 12 applies canvas settings from the returned extras: HSL,
                            // grain, preset, roughness, metallicity, scale and opacity.
                            float[] tempHSL = extras.getFloatArray("hsl");
                            mainView.changeCanvasSettings(tempHSL, extras.getInt("grain"), extras.getInt("presetIndex"), extras.getFloat("roughness"), extras.getFloat("metallicity"), extras.getFloat("scale"), extras.getFloat("opacity"));
                        }
                    }
                } else if (requestCode == 15) {
                    if (data != null) {
                        Bundle extras = data.getExtras();

                        // Code 15 is the crop result; it needs both the original request code and
                        // a file path, and otherwise nothing is imported.
                        if ((extras != null) && (extras.getInt("requestCode", -1) != -1) && (extras.getString("filePath", "").compareTo("") != 0)) {
                            MainActivity.ImageIntentTask task = new MainActivity.ImageIntentTask();

                            task.requestCode = extras.getInt("requestCode", -1);
                            task.resultCode = resultCode;
                            task.filePath = extras.getString("filePath", "");
                            // Taking cropTurn off restores the value handleImportResult computed.
                            // Example: a camera photo (code 11) with EXIF ROTATE_90 on a
                            // portrait-default device is 0 there, is sent to crop as 90, comes
                            // back as 90 - 90 = 0, and the task adds 90 to reach 90.
                            task.rotation = extras.getInt("rotation", 0) - cropTurn(task.requestCode);
                            // Missing crop extras give -1 sides, which the task's intersect test
                            // then trims to the image.
                            task.cropRect = new Rect(extras.getInt("cropLeft", -1), extras.getInt("cropTop", -1), extras.getInt("cropRight", -1), extras.getInt("cropBottom", -1));

                            task.execute();
                            importStarted = true;
                        }
                    }
                } else if (requestCode == 18) {
                    if (data != null) {
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // Code 18 returns a set of change flags; each flag reapplies only its
                            // own setting.
                            if (extras.getBoolean("LOCK_ROTATION_CHANGED", false)) {
                                // useCurrentRotation false makes applyOrientationLock reuse the
                                // stored LOCK_ORIENTATION.
                                applyOrientationLock(ArtRageUtil.preferences.getBoolean("LOCK_ROTATION", false), false, false);
                            }
                            if (extras.getBoolean("NAV_BAR_CHANGED", false)) {
                                ignoreRotationChange(ArtRageUtil.useRealSize);
                                mainView.reassignBitmap();
                            }
                            if (extras.getBoolean("TOP_BAR_POS_CHANGED", false)) {
                                mainView.setTopBarPosition(true);
                            }
                            if (extras.getBoolean("TOUCH_SETTINGS_CHANGED", false)) {
                                mainView.readTouchPressureCalibration();
                            }
                        }
                    }
                }else if (requestCode == 16) {
                    // The layer transform can change layers and history, so both are refreshed.
                    mainView.checkUndoRedo();
                    mainView.redrawLayers();
                } else {
                    // Remaining OK results, the picker and camera codes, are resolved to an image
                    // here.
                    handleImportResult(requestCode, resultCode, data);
                    importStarted = true;
                }
            }

            if (! resultHandled) {
                mainView.showCanvas(true);
            }

            // When an import task is running, it clears isImporting itself in onPostExecute.
            if (! importStarted) {
                isImporting = false;
            }

            // remove the empty placeholder file left behind by a cancelled camera capture
            if ((resultCode != RESULT_OK) && (cameraImageUri != null) && ((requestCode == 3) || (requestCode == 4) || (requestCode == 11) || (requestCode == 8) || (requestCode == 15))) {
                String filePath = "";
                final String[] proj = { MediaStore.Images.Media.DATA };
                // The capture left a MediaStore entry behind; its file is deleted only when it is
                // empty, meaning the camera wrote nothing.
                Cursor cursor = this.getContentResolver().query(cameraImageUri, proj, null, null, null);
                if (cursor != null) {
                    try {
                        final int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        if (cursor.moveToFirst()) {
                            filePath = cursor.getString(column_index);
                        }

                        if (filePath != null) {
                            File photoFile = new File(filePath);
                            if ((photoFile != null) && (photoFile.exists()) && (photoFile.length() == 0)) {
                                photoFile.delete();
                                this.notifyMedia("");
                            }
                        }
                    } catch (IllegalArgumentException iae) {
                        ThrowableExtension.printStackTrace(iae);
                    } finally {
                        cursor.close();
                    }
                }
            }

            // An empty hook; the garbage collection requests afterwards ask the runtime to free
            // the large bitmaps released during the result.
            onResultHandled();
            System.gc();
            Runtime.getRuntime().gc();
        }
    }

    // Opens the layer transform screen for the given layer, or for the current layer when negative.
    void openLayerTransform(final boolean allLayers, final boolean saveCancelledState, final int tempLayerIndex)
    {
        try {
            mainView.closePopUp(true, false);

            Intent intent = new Intent(this, LayerTransformActivity.class);

            // Read before launching, because the layer index passed on falls back to it.
            long selectedLayer = GetBackboneDataInt(2L);

            // The conditional mixes int and long, so both branches are widened to long and the
            // "LayerIndex" extra is always stored as a long.
            intent.putExtra("LayerIndex", (tempLayerIndex >= 0) ? tempLayerIndex : selectedLayer);
            intent.putExtra("AllLayers", allLayers);
            intent.putExtra("SaveCancelledState", saveCancelledState);

            mainView.saveOnActivityChange = false;
            // Code 16 brings the result back to the undo, redo and layer refresh in
            // onActivityResult.
            this.startActivityForResult(intent, 16);

        } catch (final ActivityNotFoundException e) {
            ThrowableExtension.printStackTrace(e);
        } catch (final Error e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Appends to a list stored as GLOBAL_SWATCHES_0, GLOBAL_SWATCHES_1 and so on, with the count
     * in GLOBAL_SWATCHES_SIZE: with a size of 3 this writes GLOBAL_SWATCHES_3 and sets the size to
     * 4. Repeated colours are stored again, and nothing is ever removed.
     */
    public void saveGlobalSwatch(final int color){
        SharedPreferences.Editor edit = ArtRageUtil.preferences.edit();

        int numberEntries = ArtRageUtil.preferences.getInt("GLOBAL_SWATCHES_SIZE", 0);

        //add new color
        edit.putInt("GLOBAL_SWATCHES_"+numberEntries, color);

        //adjust size
        edit.putInt("GLOBAL_SWATCHES_SIZE", (numberEntries + 1));

        edit.commit();
    }

    /**
     * Reads entries 0 to size - 1 in the order they were saved; an entry missing from the
     * preferences reads as 0.
     */
    public ArrayList<Integer> loadGlobalSwatches(){
        final int numberEntries = ArtRageUtil.preferences.getInt("GLOBAL_SWATCHES_SIZE", 0);
        ArrayList<Integer> output = new ArrayList<Integer>();
        for (int i = 0; i < numberEntries; i++) {
            output.add(Integer.valueOf(ArtRageUtil.preferences.getInt("GLOBAL_SWATCHES_"+i, 0)));
        }

        return output;
    }

    /**
     * The AuthConfig.AuthListener and SingleCallback results are only logged; nothing else reacts
     * to them.
     */
    @Override
    public void onSuccess() {
        ArtRageUtil.logWarning("PEN.UP Connected!");
    }

    @Override
    public void onError(ApiError error) {
        ArtRageUtil.logWarning("PEN.UP Connection Failed!");
    }

    @Override
    public void onSingleResult(ApiError error, ArtworkModel artwork) {
        ArtRageUtil.logWarning("PEN.UP onCompleted!");
    }

    /**
     * Like the forwarders above, these callbacks pass straight to mainView and need it to be set.
     */
    @Override
    public void showWarningIcon(final long state) {
        mainView.showWarningIcon(state);
    }

    @Override
    public void showBusy(long state) {
        mainView.showBusy(state);
    }

    @Override
    public void showMemoryWarning() {
        mainView.showMemoryWarning();
    }

    @Override
    public void showGeneralWarning() {
        mainView.showGeneralWarning();
    }

    @Override
    public String getCurrentSaveFile() {
        return mainView.getCurrentSaveFile();
    }

    @Override
    public void setCurrentSaveFile(String path) {
        mainView.setCurrentSaveFile(path);
    }

    @Override
    public Bitmap getBitmapForByteArray(byte[] array, boolean mipmap) {
        return mainView.getBitmapForByteArray(array, mipmap);
    }

    @Override
    public Bitmap getBitmapForSize(long reqWidth, long reqHeight, long requestedTextureSize, boolean floatingPoint, boolean mipmap) {
        return mainView.getBitmapForSize(reqWidth, reqHeight, requestedTextureSize, floatingPoint, mipmap);
    }

    @Override
    public void onSamplingToolChanged() {
        mainView.onSamplingToolChanged();
    }

    @Override
    public void hideColourPreview() {
        mainView.hideColourPreview();
    }

    /** The full screen size setting: the window goes full screen with the navigation bar hidden, or back. */
    private void ignoreRotationChange(final boolean useRealSize) {
        // Applies the full screen setting: SYSTEM_UI_FLAG_HIDE_NAVIGATION,
        // SYSTEM_UI_FLAG_FULLSCREEN and SYSTEM_UI_FLAG_IMMERSIVE_STICKY are added to the current
        // flags or taken out of them, leaving every other flag as it was.
        View decorView = getWindow().getDecorView();
        int fullScreen = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(useRealSize ? decorView.getSystemUiVisibility() | fullScreen
                : decorView.getSystemUiVisibility() & ~fullScreen);
    }

    private void onResultHandled() {
    }

    /** The system drops the full screen flags when the window loses focus: they are applied again. */
    private void onFocusRefresh() {
        ignoreRotationChange(ArtRageUtil.useRealSize);
    }

    public boolean isActivityReady() {
        return true;
    }

    @Override
    void afterRenameFile(final int listPosition, final File renamedFile) {
        // nothing
    }

    @Override
    void updateGalleryAdapter(final int selectedListPosition) {
        // nothing
    }

    /**
     * Imports one image: onPreExecute shows the loading icon and sets isImporting; doInBackground
     * decodes, crops, limits the size, rotates and passes the bitmap to the engine for references,
     * layers and new paintings; onPostExecute finishes on the UI thread. The fields must be set
     * before execute, and each instance runs once.
     */
    private class ImageIntentTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * requestCode uses the same values as onActivityResult: 1 or 3 reference, 2 or 4 tracing,
         * 8 or 9 layer, 10 or 11 new painting, the odd camera codes being 3, 4, 8 and 11.
         */
        int requestCode = -1, resultCode = RESULT_CANCELED;
        /**
         * An empty filePath together with a sourceBitmap means the image was decoded from a
         * content stream.
         */
        String filePath = "";
        /**
         * Degrees as computed by handleImportResult or brought back from the crop screen; only
         * camera codes use it.
         */
        int rotation = 0;
        Bitmap sourceBitmap = null;
        /**
         * The crop is in source file pixels; the default empty rectangle fails the intersect test,
         * so nothing is cut.
         */
        Rect cropRect = new Rect();
        Bitmap resultBitmap = null;
        /**
         * Filled in only for new paintings, and set as ArtRageUtil.currentName in onPostExecute.
         */
        String outputName = "";

        @Override
        protected void onPreExecute() {
            MainActivity.mainView.fullLayout.findViewById(R.id.loading_icon).setVisibility(View.VISIBLE);
            mainView.showBusy(0);
            isImporting = true;
        }

        /**
         * Returns true only when the bitmap was accepted for its request code; every failure,
         * including OutOfMemoryError and any other Error or Exception, returns false.
         */
        @SuppressLint("NewApi")
        @Override
        protected Boolean doInBackground(Void... singleVoid) {
            try {
                outputName = "";
                BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
                bmpOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // The stream-decoded bitmap is used only when there is no file path; otherwise the
                // file is decoded as ARGB_8888.
                if ((sourceBitmap != null) && (filePath.compareTo("") == 0)) {
                    resultBitmap = sourceBitmap;
                } else {
                    resultBitmap = BitmapFactory.decodeFile(filePath,
                            bmpOptions);
                }

                // The crop comes in pixels of the whole, unrotated file; an empty rectangle keeps it whole.
                if ((resultBitmap != null) && cropRect.intersect(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight())) {
                    resultBitmap = Bitmap.createBitmap(resultBitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                }

                if (resultBitmap != null) {

                    // A bitmap in another config is redrawn one pixel smaller in each direction;
                    // if the new bitmap is still not ARGB_8888, it is dropped further down and the
                    // task fails.
                    if (resultBitmap.getConfig() != Bitmap.Config.ARGB_8888){
                        ArtRageUtil.logWarning("WRONG BITMAP CONFIG (!ARGB_8888)");
                        resultBitmap = Bitmap.createScaledBitmap(resultBitmap, resultBitmap.getWidth()-1, resultBitmap.getHeight()-1, false);
                    }

                    if (resultBitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                        final Point screenSize = mainView.getDisplaySize();
                        final long[] canvasSize = GetCurrentCanvasSize();

                        double maxSize;

                        // The size limit depends on the target. With a canvas at least 10 px on
                        // both sides, tracing and layer images are limited to the longer canvas
                        // side, new paintings to 1024, and references to a share of the screen;
                        // otherwise the longer screen side is used. Every limit is then capped at
                        // 1024.
                        if ((canvasSize[0] >= 10) && (canvasSize[1] >= 10)) {
                            maxSize = Math.max(
                                    canvasSize[0], canvasSize[1]);

                            if ((requestCode == 4) || (requestCode == 2)) { // tracing image
                                maxSize = Math.max(canvasSize[0],
                                        canvasSize[1]);
                            }
                            if ((requestCode == 8) || (requestCode == 9)) { // layer image
                                maxSize = Math.max(canvasSize[0],
                                        canvasSize[1]);
                            }
                            if ((requestCode == 11) || (requestCode == 10)) { // painting
                                maxSize = 1024;
                            }
                            // References are sized against the screen: under 650 high or 600 wide
                            // (in density-independent units) they get half of the longer screen
                            // side, under 799 a third, otherwise a quarter. Example: a 1280 x 800
                            // screen at scale 1 gets max(1280 / 4, 800 / 4) = 320.
                            if ((requestCode == 3) || (requestCode == 1)) { // ref image, sized relative to the screen
                                float displayWidth = ArtRageUtil.displayMetrics.widthPixels / MainActivity.displayScale;
                                float displayHeight = ArtRageUtil.displayMetrics.heightPixels / MainActivity.displayScale;
                                Display display = ((WindowManager) MainActivity.this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                    Point screenSize2 = new Point(); // size available to the app (without nav bar)
                                    Point screenRealSize = new Point(); // size of the entire screen

                                    display.getSize(screenSize2);
                                    display.getRealSize(screenRealSize);
                                    if (screenSize2.y != screenRealSize.y){
                                        int tempHeight = screenRealSize.y - screenSize2.y;
                                        displayWidth = (screenRealSize.x - tempHeight) / MainActivity.displayScale;
                                    }
                                }

                                if (displayHeight < 650.0f || displayWidth < 600.0f) {
                                    maxSize = Math.max(screenSize.x / 2, screenSize.y / 2);
                                } else if (displayHeight < 799.0f || displayWidth < 799.0f) {
                                    maxSize = Math.max(screenSize.x / 3, screenSize.y / 3);
                                } else {
                                    maxSize = Math.max(screenSize.x / 4, screenSize.y / 4);
                                }
                            }
                        } else {
                            maxSize = Math.max(screenSize.x, screenSize.y);
                        }

                        maxSize = Math.min(maxSize, 1024);

                        // The longer side is set to the limit and the other is scaled with it,
                        // truncating to whole pixels. Example: with a limit of 800, a 1600 x 1200
                        // image becomes 800 x 600.
                        if ((resultBitmap.getWidth() > maxSize)
                                || (resultBitmap.getHeight() > maxSize)) {

                            if (resultBitmap.getWidth() > resultBitmap
                                    .getHeight()) {
                                double ratio = maxSize
                                        / (double) resultBitmap.getWidth();
                                resultBitmap = Bitmap.createScaledBitmap(
                                        resultBitmap, (int) maxSize,
                                        (int) (resultBitmap.getHeight() * ratio),
                                        false);
                            } else {
                                double ratio = maxSize
                                        / (double) resultBitmap.getHeight();
                                resultBitmap = Bitmap.createScaledBitmap(
                                        resultBitmap,
                                        (int) (resultBitmap.getWidth() * ratio),
                                        (int) maxSize, false);
                            }
                        }

                    }

                    if (resultBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                        resultBitmap = null;
                    }

                    if (resultBitmap != null) {

                        // Only camera codes are turned; the earlier comment explains how the angle
                        // is built.
                        int rotationAngle = 0;

                        if ((requestCode == 3) || (requestCode == 4)
                                || (requestCode == 8) || (requestCode == 11)) {

                            // camera images need an extra quarter turn on portrait devices
                            if (MainActivity.this
                                    .getDeviceDefaultOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                                // Portrait-default devices add 90 to the value handleImportResult
                                // passed in, and that value already had 90 subtracted. The net
                                // angle is therefore the EXIF angle. For example, EXIF ROTATE_270
                                // becomes 270 - 90 = 180 there, then 90 + 180 = 270 here; a crop
                                // result comes back in the same form.
                                // Landscape-default devices use rotation as given, and
                                // handleImportResult leaves it at 0 for them.
                                rotationAngle = 90 + rotation;
                            } else {
                                rotationAngle = rotation;
                            }

                            if (rotationAngle != 0) {
                                int w = resultBitmap.getWidth();
                                int h = resultBitmap.getHeight();

                                Matrix mtx = new Matrix();
                                mtx.postRotate(rotationAngle);

                                // The rotation matrix with filtering yields a new bitmap whose
                                // width and height are swapped for 90 and 270 degrees.
                                resultBitmap = Bitmap.createBitmap(
                                        resultBitmap, 0, 0, w, h, mtx, true);
                            }
                        }

                        // References go to AddRefImage through the bridge, and layer images to
                        // ImportImageToNewLayer followed by a layer list rebuild. Tracing images
                        // only return true, because onPostExecute passes them to the tracing
                        // manager. New paintings go to ImportImageToNewPainting and get a file
                        // name.
                        switch (requestCode) {
                            case 1:
                            case 3: // ref image
                                ArtRageUtil.logWarning("returnBitmap: " + resultBitmap.getWidth() + "/" + resultBitmap.getHeight());

                                if (mainView.mActivityCallback.importBitmap(resultBitmap)) {
                                    return true;
                                }
                                break;
                            case 2:
                            case 4: // trace image, imported in onPostExecute
                                return true;
                            case 8:
                            case 9: // layer image
                                ArtRageUtil.logWarning("Imported image size: " + resultBitmap.getWidth() + "/" + resultBitmap.getHeight());
                                if (ImportImageToNewLayer(resultBitmap)) {
                                    mainView.layersManager.rebuildLayers(false);
                                    return true;
                                }
                                break;
                            case 10:
                            case 11: // image as new painting
                                ArtRageUtil.logWarning("returnBitmap: " + resultBitmap.getWidth() + "/" + resultBitmap.getHeight());
                                if (ImportImageToNewPainting(resultBitmap)) {
                                    String imageName = new File(filePath).getName();

                                    // The name is the file name up to its first dot, so
                                    // "holiday.photo.jpg" gives "holiday"; a stream import has no
                                    // file name and gets an untitled name.
                                    if ((imageName.length() > 0)&&(imageName.trim().compareToIgnoreCase("")!=0)){
                                        outputName = (imageName.indexOf('.') >= 0) ? imageName.substring(0, imageName.indexOf('.')) : imageName;
                                    }else{
                                        outputName = ArtRageUtil.createUntitledName(MainActivity.this);
                                    }

                                    // On a clash with an existing .ptg in the export folder,
                                    // "_001" is added and the number counted up until the name is
                                    // free. Example: with Cat.ptg and Cat_001.ptg present, "Cat"
                                    // becomes "Cat_002".
                                    if ((new File(ArtRageUtil.saveDir+outputName+".ptg").exists())) {
                                        outputName += "_001";

                                        // find where the trailing number starts
                                        int prefixIndex;
                                        // Walks back from the end to the last non-digit; after
                                        // "_001" is added that is always the underscore, so the
                                        // prefix keeps the underscore and the number starts at 1.
                                        for (prefixIndex = outputName.length() - 1; prefixIndex >= 0; prefixIndex--) {
                                            char ch = outputName.charAt(prefixIndex);
                                            if ((ch < '0') || (ch > '9')) {
                                                break;
                                            }
                                        }

                                        if (prefixIndex != (outputName.length()-1)) {
                                            String numPrefix = outputName.substring(0, prefixIndex+1);
                                            try {
                                                // Numbers are zero-padded to three digits, so 7
                                                // gives "007" and 42 gives "042", while 100 and
                                                // above are written as is.
                                                int numIndex = Integer.parseInt(outputName.substring(prefixIndex+1, outputName.length()));
                                                String tempNumStr = ""+(numIndex);
                                                if (numIndex < 10){
                                                    tempNumStr = "00"+(numIndex);
                                                }else if (numIndex < 100){
                                                    tempNumStr = "0"+(numIndex);
                                                }

                                                while ((new File(ArtRageUtil.saveDir+numPrefix+tempNumStr+".ptg").exists())) {
                                                    numIndex+=1;

                                                    if (numIndex < 10){
                                                        tempNumStr = "00"+(numIndex);
                                                    }else if (numIndex < 100){
                                                        tempNumStr = "0"+(numIndex);
                                                    }else{
                                                        tempNumStr = ""+(numIndex);
                                                    }
                                                }

                                                outputName = numPrefix+tempNumStr;
                                            }catch(NumberFormatException e){
                                                ArtRageUtil.logWarning("Couldnt convert number here");
                                                outputName += "_001";
                                            }
                                        }
                                    }

                                    // A second check adds a plain serial "_1", "_2" and so on if
                                    // the chosen name is still taken.
                                    if ((new File(ArtRageUtil.saveDir+outputName+".ptg").exists())) {

                                        int serialID = 1;

                                        while ((new File(ArtRageUtil.saveDir+outputName+"_"+serialID+".ptg").exists())) {
                                            serialID++;
                                        }

                                        outputName += "_"+serialID;
                                    }

                                    // The name always ends in ".ptg", which onPostExecute stores
                                    // as the current painting name.
                                    if (!outputName.endsWith(".ptg")) outputName += ".ptg";

                                    mainView.reassignBitmap();

                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

            } catch (OutOfMemoryError e) {
                ArtRageUtil.logWarning("OUT OF MEMORY!!!");
            } catch (Error e) {
                ThrowableExtension.printStackTrace(e);
            } catch (SecurityException e) {
                ThrowableExtension.printStackTrace(e);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            // Reached after any caught failure, or when the target refused the bitmap.
            return false;
        }

        /**
         * Runs on the UI thread: shows the canvas again, finishes the import for its code, asks
         * the media scanner about camera photos, reports failures, then clears the busy state and
         * isImporting.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            ArtRageUtil.logWarning("++++++ ImageIntentTask onPostExecute");

            mainView.showCanvas(true);

            boolean restoreSaveOnActivityChange;
            // importImageAsPainting sets RESULT_OK itself, so its imports reach this branch when
            // they succeed.
            if ((resultCode == RESULT_OK) && success) {

                switch (requestCode) {

                    case 1:
                    case 3:
                        mainView.finishImportingRefImage(resultBitmap);
                        restoreSaveOnActivityChange = true;
                        break;

                    case 2:
                    case 4:
                        final long startT = new Date().getTime();

                        // The time taken by acceptBitmap is only logged; tracing is switched on
                        // even when the bitmap was refused.
                        if (mainView.tracingManager.acceptBitmap(resultBitmap)) {
                            ArtRageUtil.logWarning("SUCCESS=========: " + (new Date().getTime() - startT));
                        } else {
                            ArtRageUtil.logWarning("FAIL===========");
                        }

                        mainView.tracingManager.enableTracing();

                        ArtRageUtil.logWarning("++++++ after finishImportingTraceImage");
                        restoreSaveOnActivityChange = true;
                        break;

                    case 8:
                    case 9:
                        MainActivity.mainView.closePopUp(true, false);
                        MainActivity.mainView.layersManager.applyLayerOption(false, false, -1);
                        // Layer imports leave saveOnActivityChange as it was, instead of switching
                        // it on.
                        restoreSaveOnActivityChange = false;
                        break;

                    case 10:
                    case 11:
                        mainView.finishImportPhotoToPainting();
                        // Only the static is set; unlike setCurrentPaintingName, no preference is
                        // written here.
                        ArtRageUtil.currentName = outputName;
                        outputName = "";
                        restoreSaveOnActivityChange = true;
                        break;

                    default:
                        restoreSaveOnActivityChange = true;
                        break;
                }

                // Camera imports (3, 4 and 11) rescan the DCIM folder, so the new photo shows in
                // other apps.
                if ((requestCode == 3) || (requestCode == 4) || (requestCode == 11)) {
                    final String dcimPath = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM).getAbsolutePath();
                    MainActivity.this.notifyMedia(dcimPath);
                    ArtRageUtil.scanMediaFile(dcimPath, MainActivity.this);
                }
            } else {
                // A failed import shows the format toast unless the result was a cancel.
                if (resultCode != RESULT_CANCELED) {
                    Toast.makeText(
                            MainActivity.this,
                            (String) MainActivity.this
                                    .getText(R.string.could_not_load_file)
                                    + " "
                                    + (String) MainActivity.this
                                    .getText(R.string.maybe_wrong_format),
                            Toast.LENGTH_LONG).show();
                }
                restoreSaveOnActivityChange = true;
            }

            ArtRageUtil.logWarning("++++++ ImageIntentTask onPostExecute 3");

            if (restoreSaveOnActivityChange) {
                mainView.saveOnActivityChange = true;
            }
            // The task drops its reference to the finished bitmap, which the engine or view has
            // already taken over.
            resultBitmap = null;
            System.gc();

            mainView.checkUndoRedo();

            MainActivity.mainView.fullLayout.findViewById(R.id.loading_icon).setVisibility(View.GONE);
            mainView.showBusy(2);

            // Cleared last, so an onPause during the import still skips the autosave until the
            // view is back.
            isImporting = false;

            ArtRageUtil.logWarning("++++++ ImageIntentTask onPostExecute finsih");
        }
    }
}
