/*
 * Holds app-wide static state and helpers for file naming and copying, painting listing, display
 * size and rotation, locale selection, HSL color conversion and brush names. The path builders
 * strip a ".ptg" extension and pass the name through findAvailableName, which probes the target
 * folder with three-digit suffixes from padNumber until no file with that name exists. The static
 * fields are shared by every caller: setDisplay must run before getDisplaySize or
 * getRotationValue, and setSaveDir before listPaintings or createUntitledName. colorToHsl and
 * hslArrayToColor form a round trip with hue in degrees, while hslToColor takes hue as a 0 to 1
 * fraction.
 */
package com.elbevia.artrage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.elbevia.artrage.oils.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * simple static functions for app misc/util purposes
 */
public class ArtRageUtil {
    /**
     * Default locations; the setters further down replace them at runtime.
     */
    static String paintingsDir = "/data/data/com.elbevia/files/Paintings/";
    /**
     * Empty until setSaveDir runs; createUntitledName appends file names directly to it, so it
     * needs a trailing separator.
     */
    static String saveDir = "";
    static String appDataDir = "/data/data/com.elbevia/files/";
    static String tempDir="";
    /**
     * Set by setDisplay; getDisplaySize returns a 0 by 0 point while it is null, and
     * getRotationValue uses it without a null check.
     */
    static Display display;
    static String currentName = "";
    static float brushScale = 1.0f;
    /**
     * When true, getDisplaySize reports the full real display size on KitKat and later instead of
     * the usable area.
     */
    static boolean useRealSize = false;
    /**
     * Brush type 4900, which getBrushName maps to "Oil Brush".
     */
    static int defaultBrushType = 4900;
    static boolean autoSaveEnabled = true;
    static boolean pendingSave = false;
    static boolean dirty=false;
    protected static int state;
    /**
     * Loaded on first use by applyUserLocale and kept for later calls.
     */
    static SharedPreferences preferences = null;
    static DisplayMetrics displayMetrics = new DisplayMetrics();
    static List<ImageItem2> entries = new ArrayList<>();

    public static void logVerbose(String text) {
    }

    public static void logWarning(String text) {
    }

    public static void logError(String text) {
    }

    public static void logDebug(String text) {
    }

    /**
     * return a path for shared files, like ArtRage/Shared/CanvasName_###.jpg
     *
     * a numbered suffix is added so that no existing file is overwritten
     */
    public static String getSharedFilePath(String dirName, boolean image) {
        // Creates ArtRage/Shared on external storage when it is missing.
        File path=new File(Environment.getExternalStorageDirectory() + "/ArtRage/Shared/");

        if (!path.exists()) {
            path.mkdirs();
        }

        String name = dirName;

        // dirName must have at least four characters, since its last four are compared with ".ptg"
        // ignoring case; "Sketch.PTG" becomes "Sketch".
        if (name.substring(name.length()-4,name.length()).compareToIgnoreCase(".ptg")==0) {
            name = name.substring(0, name.length() - 4);
        }

        // Passing true makes the free-name search probe ArtRage/Shared, the same folder this path
        // points to, with the matching .jpg or .png extension.
        name = findAvailableName(name, image, true);

        return path.getAbsolutePath()+"/"+name+(image?".jpg":".png");
    }

    /**
     * Same steps as getSharedFilePath, but the path and the free-name search both use the public
     * Pictures directory.
     */
    public static String getPicturesFilePath(String dirName, boolean image){
        File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/");


        if (!path.exists()) {
            path.mkdirs();
        }

        String name = dirName;

        if (name.substring(name.length()-4,name.length()).compareToIgnoreCase(".ptg")==0) {
            name = name.substring(0, name.length() - 4);
        }

        name = findAvailableName(name, image, false);

        return path.getAbsolutePath()+"/"+name+(image?".jpg":".png");
    }

    /**
     * Returns a free "Img_###" path in the public Pictures directory, for example Img_001.jpg, or
     * Img_002.jpg if Img_001.jpg exists.
     */
    public static String getDefaultImagePath(boolean image) {
        File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/");

        if (!path.exists()) {
            path.mkdirs();
        }

        String name = "Img";

        // "Img" is shorter than four characters, so the suffix search starts at 1.
        name = findAvailableName(name, image, false);

        return path.getAbsolutePath()+"/"+name+(image?".jpg":".png");
    }

    /**
     * Returns the name plus a three-digit suffix for which no file exists in ArtRage/Shared (file
     * true) or public Pictures (file false), using .jpg when image is true and .png otherwise; the
     * extension is not part of the returned name.
     */
    public static String findAvailableName(String filename, boolean image, boolean file) {
        int start = 1;

        // A name ending in an underscore and three digits, such as "Sketch_041", starts the search
        // at the next number, 42; any other name starts at 1.
        if (filename.length() >= 4) {
            char c0 = filename.charAt(filename.length() - 3);
            char c1 = filename.charAt(filename.length() - 2);
            char c2 = filename.charAt(filename.length() - 1);

            if (filename.charAt(filename.length() - 4) == '_' && (c0 >= '0' && c0 <= '9') && (c1 >= '0' && c1 <= '9') && (c2 >= '0' && c2 <= '9'))
            {
                try {
                    start = Integer.parseInt(filename.substring(filename.length() - 3, filename.length()));
                    start++;
                }
                catch (NumberFormatException e) {
                    start = 1;
                    logWarning("Couldnt convert number here");
                }
            }
        }



        // Each candidate is checked with the same folder and extension the callers use to build
        // the final path, and the counter rises until no such file exists.
        if (file)
            while (new File(Environment.getExternalStorageDirectory()+File.separator+"ArtRage"+File.separator+"Shared"+File.separator+filename+"_"+padNumber(start,3)+(image?".jpg":".png")).exists()) {
                start++;
            }
        else
            while (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + filename + "_" + padNumber(start, 3)+(image?".jpg":".png")).exists()) {
                start++;
            }
        // Example: with Sketch_001.png and Sketch_002.png present, "Sketch" with image false
        // returns "Sketch_003".
        return filename+"_"+padNumber(start,3);
    }

    /**
     * Builds a DecimalFormat pattern of maxLength zeros, so padNumber(7, 3) gives "007"; wider
     * numbers are not cut, so 1234 stays "1234".
     */
    static String padNumber(int number, int maxLength) {
        char[] zeros = new char[maxLength];
        Arrays.fill(zeros, '0');
        DecimalFormat df = new DecimalFormat(String.valueOf(zeros));
        return df.format(number);
    }

    public static String createUntitledName(Context context) {
        //check to make sure the save directory exists
        String fname = saveDir;
        File dir = new File(fname);
        if (!dir.exists()) {
            // mkdir creates only the last path level, so the parent of saveDir must already exist.
            dir.mkdir();
        }

        // Tries the localized untitled text plus ".ptg" first, then appends 1, 2, 3 and so on
        // until no such file exists; only the file name is returned, not the path.
        File f=new File(fname+(String)context.getText(R.string.untitled)+".ptg");

        int add=1;

        while(f.exists()) {
            f=new File(fname+(String)context.getText(R.string.untitled)+add+".ptg");
            add++;
        }

        return f.getName();
    }

    @SuppressLint("NewApi")
    static Point getDisplaySize()
    {
        Point p = new Point();

        if (display != null) {
            display.getSize(p);

            // getRealSize needs KitKat or later, hence the version check and the NewApi
            // suppression; when used it overwrites the size from getSize.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                if (useRealSize)
                    display.getRealSize(p);
            }
        }
        return p;
    }

    public static Bitmap withCheckerBackground(Bitmap b, Context context) {
        // This 10 by 10 fully transparent bitmap is the result for a null source or one narrower
        // or shorter than 2 pixels.
        Bitmap outBitmap = Bitmap.createBitmap(10,10, Bitmap.Config.ARGB_8888);

        outBitmap.eraseColor(0x00000000);

        if (b == null) {
            return outBitmap;
        }

        if (b.getWidth() < 2 || b.getHeight() < 2) {
            return outBitmap;
        }

        // The transparent_bkg resource is tiled in both directions over the source's bounds to
        // form a checkerboard behind it.
        Bitmap bkgBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.transparent_bkg);

        BitmapDrawable btm = new BitmapDrawable(bkgBitmap);

        btm.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

        btm.setBounds(0, 0, b.getWidth(), b.getHeight());

        // The result has the source's size and config; the source is drawn after the pattern so
        // its transparent areas show the checkerboard.
        outBitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());
        Canvas canvas = new Canvas(outBitmap);

        btm.draw(canvas);

        canvas.drawBitmap(b, 0, 0, null);


        return outBitmap;
    }

    public static String[] listPaintings()
    {

        // Returns bare file names, not paths, of .ptg files directly inside saveDir.
        String[] list = {};

        File directory=new File(saveDir);

        //check for external storage
        try
        {
            // mkdirs creates saveDir if needed; a SecurityException is only logged, and listing
            // still runs if the directory exists.
            directory.mkdirs();
        }
        catch (SecurityException e)
        {
            ArtRageUtil.logWarning("unable to write on the sd card "+e.toString());
        }

        if(directory.exists()){
            // Create a FilenameFilter and override its accept-method
            FilenameFilter filefilter=new FilenameFilter(){
                // Override accept()
                @Override
                public boolean accept(File dir, String name) {
                    File f = new File(dir, name);

                    // All eight upper and lower case spellings of ".ptg" are accepted, and
                    // directories with such a name are excluded.
                    return (
                        name.endsWith(".ptg") ||
                            name.endsWith(".Ptg") ||
                            name.endsWith(".pTg") ||
                            name.endsWith(".ptG") ||
                            name.endsWith(".PTg") ||
                            name.endsWith(".pTG") ||
                            name.endsWith(".PtG") ||
                            name.endsWith(".PTG")
                    ) && !f.isDirectory();
                }
            };
            // Get the list of directory contents
            list=directory.list(filefilter);
        }

        // File.list returns null when the directory can't be read, so this keeps the result an
        // array in every case.
        if (list == null) list = new String[0];

        return list;
    }

    static int getRotationValue(Context context) {
        int displayRotation = display.getRotation();
        int retRotation = display.getRotation();

        // In portrait mode the rotation is stepped back one quarter turn, wrapping 0 to 3; for
        // example ROTATION_0 becomes ROTATION_270 and the method returns 1.
        if (getOrientationMode(context)==Configuration.ORIENTATION_PORTRAIT) {
            displayRotation=displayRotation-1<0?3:displayRotation-1;
        }

        // The four Surface rotations map to 0, 9, 8 and 1; the raw rotation stored in retRotation
        // is only an initial value that each case replaces.
        switch (displayRotation) {
            case Surface.ROTATION_0:
                retRotation = 0;
                break;

            case Surface.ROTATION_90:
                retRotation = 9;
                break;

            case Surface.ROTATION_180:
                retRotation = 8;
                break;

            case Surface.ROTATION_270:
                retRotation = 1;
                break;
        }

        return retRotation;
    }

    static int getOrientationMode(Context context)
    {
        // Returns landscape for rotation 0 or 180 with a landscape configuration, or 90 or 270
        // with a portrait one, and portrait otherwise, so the result describes the display's
        // unrotated shape; it queries the WindowManager's display rather than the static display
        // field.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = context.getResources().getConfiguration();

        int rotation = wm.getDefaultDisplay().getRotation();

        if ((rotation==Surface.ROTATION_0 || rotation==Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            return Configuration.ORIENTATION_LANDSCAPE;
        if ((rotation==Surface.ROTATION_90 || rotation==Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)
            return Configuration.ORIENTATION_LANDSCAPE;

        return Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Returns a new array with a's elements followed by b's, so ["a"] and ["b", "c"] give ["a",
     * "b", "c"]; neither argument may be null.
     */
    public static String[] concatArrays(String[] a, String[] b) {
        int aLen = a.length;
        int bLen = b.length;
        String[] c = new String[aLen+bLen];

        for (int i = 0; i < aLen+bLen; i++) {
            if (i < a.length) {
                c[i] = a[i];
            } else {
                c[i] = b[i - a.length];
            }
        }

        return c;
    }

    public static void setDisplay(Display display) {
        ArtRageUtil.display = display;
    }

    public static void scanMediaFile(String path, Context context) {
        // An empty path is skipped; otherwise the system media scanner is asked to index the file,
        // and the completion callback only logs.
        if (path.compareTo("") != 0) {
            try {
                MediaScannerConnection.scanFile(context,
                        new String[]{path}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                ArtRageUtil.logDebug("Finished scanning " + path);

                            }
                        }
                );
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    static void setPaintingsDir(String paintingsDir) {
        ArtRageUtil.paintingsDir = paintingsDir;
    }

    static void setSaveDir(String saveDir) {
        ArtRageUtil.saveDir = saveDir;
    }

    static void setAppDataDir(String appDataDir) {
        ArtRageUtil.appDataDir = appDataDir;
    }

    /**
     * copy the file specified by src to dst,
     * overwriting dst if it already exists
     */
    public static boolean copyFile(File src, File dst) {
        try {
            // Returns false when src is missing or any I/O step throws, and true after a full
            // copy.
            if (!src.exists()) {
                return false;
            }

            // Creates the destination's parent folders so FileOutputStream can create dst.
            if (null != new File(dst.getParent()) && !new File(dst.getParent()).exists()) {
                new File(dst.getParent()).mkdirs();
            }

            // Checked before opening any stream, because opening dst for output truncates it and
            // would empty src before it was read when both are the same file; this case counts as
            // success.
            if (ArtRageUtil.isSameFile(src, dst)) {
                ArtRageUtil.logWarning("COPY FILE - SRC AND DST SHOULD NOT BE THE SAME!!!!!!!");
                return true;
            }

            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read reports end of stream; the finally
                    // blocks close both streams even when a read or write throws.
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            ArtRageUtil.logWarning("Util - copyFile should scan media!!!!");

            ArtRageUtil.logDebug("copyFile successful: "+dst.getName());

            return true;
        }
        catch(FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        catch(IOException e){
            e.printStackTrace();
            return false;
        }
    }

    // applies the locale stored in the preferences, falling back to the system language or english
    public static void applyUserLocale(Context context, String[] supportedLocales) {
        String localeStr;
        Locale langLocale;

        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        if (preferences == null)
            return;

        // An unset preference reads as the empty string, which the branch below treats like "auto"
        // or "0".
        localeStr = preferences.getString("USER_LOCALE", "");

        context.getResources();
        // The device language comes from the system resources, whose configuration is not changed
        // by the updateConfiguration call on this app's resources below.
        Configuration activityConf = Resources.getSystem().getConfiguration();
        Locale systemLangLocale = activityConf.locale;

        langLocale = new Locale(localeStr);

        // "zhs" and "zht" select simplified and traditional Chinese; any other value uses the
        // Locale built from the stored string.
        if (localeStr.compareTo("zhs") == 0)
            langLocale = Locale.SIMPLIFIED_CHINESE;
        else if (localeStr.compareTo("zht") == 0)
            langLocale = Locale.TRADITIONAL_CHINESE;

        // For "auto", "0" or an unset value the system language is used, with "en" as fallback
        // when that language is not supported.
        if (localeStr.compareToIgnoreCase("auto") == 0 || localeStr.compareToIgnoreCase("0") == 0 || localeStr.compareToIgnoreCase("") == 0) {
            localeStr = systemLangLocale.getLanguage();
            langLocale = new Locale(localeStr);

            if (!isLocaleSupported(localeStr, supportedLocales)) {
                localeStr = "en";
                langLocale = new Locale("en");
            }
        }

        // An unsupported stored value returns here and leaves the current locale untouched.
        if (!isLocaleSupported(localeStr, supportedLocales))
            return;

        ArtRageUtil.logDebug("setting language: "+langLocale.getDisplayName());
        // Sets both the JVM default locale and the resources configuration, so later formatting
        // and resource lookups use the chosen language.
        Locale.setDefault(langLocale);
        Configuration config = new Configuration();
        config.locale = langLocale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    private static boolean isLocaleSupported(String langStr, String[] supportedLocales) {
        // A language counts as supported when it equals an entry of supportedLocales, ignoring
        // case.
        for (String s : supportedLocales) {
            if (langStr.equalsIgnoreCase(s))
                return true;
        }

        Locale l = new Locale(langStr);

        if (l == Locale.SIMPLIFIED_CHINESE || l == Locale.TRADITIONAL_CHINESE)
            return true;

        if (l == Locale.GERMAN || l == Locale.ENGLISH)
            return true;

        if (l == Locale.FRENCH || l == Locale.JAPANESE)
            return true;

        if (l == Locale.KOREAN)
            return true;

        return false;
    }

    /**
     * Treats two files as the same when their absolute paths match ignoring case, or when both
     * start with one of the known storage mount prefixes and match once it is removed.
     */
    private static boolean isSameFile(File src, File dst) {
        if (src.getAbsolutePath().compareToIgnoreCase(dst.getAbsolutePath()) == 0)
            return true;

        // compare the paths again with the storage mount prefix removed
        String srcAbsolutePath = src.getAbsolutePath();
        String dstAbsolutePath = dst.getAbsolutePath();
        String srcPath = srcAbsolutePath;
        String dstPath = dstAbsolutePath;

        if (srcPath.startsWith("/sdcard/"))
            srcPath = srcPath.replaceFirst("/sdcard/","");

        if (srcPath.startsWith("/storage/sdcard0/"))
            srcPath = srcPath.replaceFirst("/storage/sdcard0/","");

        if (srcPath.startsWith("/storage/emulated/0/"))
            srcPath = srcPath.replaceFirst("/storage/emulated/0/","");

        if (srcPath.startsWith("/storage/emulated/legacy/"))
            srcPath = srcPath.replaceFirst("/storage/emulated/legacy/","");

        if (dstPath.startsWith("/sdcard/"))
            dstPath = dstPath.replaceFirst("/sdcard/","");

        if (dstPath.startsWith("/storage/sdcard0/"))
            dstPath = dstPath.replaceFirst("/storage/sdcard0/","");

        if (dstPath.startsWith("/storage/emulated/0/"))
            dstPath = dstPath.replaceFirst("/storage/emulated/0/","");

        if (dstPath.startsWith("/storage/emulated/legacy/"))
            dstPath = dstPath.replaceFirst("/storage/emulated/legacy/","");

        // The reference checks work because srcPath and dstPath become new strings only when a
        // prefix was removed; "/sdcard/ArtRage/a.ptg" and "/storage/emulated/0/ArtRage/a.ptg" both
        // reduce to "ArtRage/a.ptg" and match, while a path with no known prefix never matches
        // here.
        if (srcPath != srcAbsolutePath && dstPath != dstAbsolutePath) {
            if (srcPath.compareToIgnoreCase(dstPath) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns {hue in degrees 0 to 360, saturation 0 to 1, lightness 0 to 1}; the alpha channel is
     * ignored.
     */
    static float[] colorToHsl(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return ArtRageUtil.rgbToHsl(r, g, b);
    }

    private static float[] rgbToHsl(float red, float green, float blue) {
        // Normalize red, green, blue values
        red = red / 255;
        green = green / 255;
        blue = blue / 255;

        float max = Math.max(red, Math.max(green, blue));
        float min = Math.min(red, Math.min(green, blue));

        float h, s, l;
        // Lightness is the mean of the largest and smallest channel; h and s hold this value only
        // until they are set below.
        h = s = l = (max + min) / 2;

        if (max == min)
        {
            // Achromatic
            h = s = 0;
        }
        else
        {
            float d = max - min;
            // The channel range is divided by a denominator chosen by whether lightness is above
            // one half, which keeps saturation within 0 to 1.
            s = l > 0.5 ? d / (2 - max - min) : d / (max + min);

            // Hue is the sector of the largest channel (red 0, green 2, blue 4) plus an offset
            // within it; adding 6 keeps red-dominant hues positive, so (255, 0, 128) gives (0 -
            // 0.5) + 6 = 5.5, then 5.5 / 6 * 360 = 330 degrees.
            if (max == red) h = (green - blue) / d + (green < blue ? 6 : 0);
            else if (max == green) h = (blue - red) / d + 2;
            else if (max == blue) h = (red - green) / d + 4;

            h /= 6;
        }

        float[] hsl = new float[] { 0, 1, 0.5f };

        hsl[0] = h * 360;
        hsl[1] = s;
        hsl[2] = l;

        return hsl;
    }

    /**
     * Gives one channel's level for hue position t in turns: t is wrapped once into 0..1, then the
     * level rises from p to q over the first sixth, stays at q until one half, falls back to p by
     * two thirds and stays at p for the rest.
     */
    private static float hueToChannel(float p, float q, float t)
    {
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        if (t < 1/6f) return p + (q - p) * 6 * t;
        if (t < 1/2f) return q;
        if (t < 2/3f) return p + (q - p) * (2/3f - t) * 6;
        return p;
    }


    /**
     * Takes hue as a 0 to 1 fraction rather than degrees, unlike hslArrayToColor, and truncates
     * each channel when scaling to 0..255.
     */
    static int hslToColor(float hue, float sat, float lum) {
        float r, g, b;

        if (sat == 0.0f)
        {
            // Achromatic
            r = g = b = lum;
        }
        else
        {
            float q, p;
            // q and p are the highest and lowest channel levels for this lightness and saturation;
            // red, green and blue read them at hue offsets of plus a third, zero and minus a
            // third.
            q = lum < 0.5f ? lum * (1 + sat) : lum + sat - (lum * sat);
            p = 2 * lum - q;

            r = hueToChannel(p, q, hue + 0.33333333f);
            g = hueToChannel(p, q, hue);
            b = hueToChannel(p, q, hue - 0.33333333f);
        }

        return Color.rgb((int)(r*255), (int)(g*255), (int)(b*255));
    }

    /**
     * Inverse of colorToHsl: hsl[0] is in degrees and is divided by 360, and channels are rounded,
     * not truncated. For {120, 1, 0.5}, h is one third, q is 1 and p is 0, so green gets q and
     * becomes 255 while red and blue come out near 0.
     */
    static int hslArrayToColor(float[] hsl) {
        float h = hsl[0]/360.0f;
        float s = hsl[1];
        float l = hsl[2];

        float r, g, b;

        if (s == 0.0f)
        {
            // Achromatic
            r = g = b = l;
        }
        else
        {
            float q, p;
            q = l < 0.5f ? l * (1 + s) : l + s - (l * s);
            p = 2 * l - q;

            r = hueToChannel(p, q, h + 0.33333333f);
            g = hueToChannel(p, q, h);
            b = hueToChannel(p, q, h - 0.33333333f);
        }

        return Color.rgb(Math.round(r*255), Math.round(g*255), Math.round(b*255));
    }

    /**
     * Brush types not listed fall back to "Oil Brush", the same name as type 4900.
     */
    public static String getBrushName(int brushType) {
        String brushName = "Oil Brush";

        switch (brushType) {
            case 4900:
                brushName = "Oil Brush";
                break;
            case 4905:
                brushName = "Knife";
                break;
            case 4915:
                brushName = "Roller";
                break;
            case 4902:
                brushName = "Crayon";
                break;
            case 4913:
                brushName = "Glitter";
                break;
            case 4916:
                brushName = "Watercolor";
                break;
            case 4909:
                brushName = "Sampler";
                break;
            case 4921:
                brushName = "Fill";
                break;
            case 4901:
                brushName = "Pencil";
                break;
            case 4904:
                brushName = "Pen";
                break;
            case 4908:
                brushName = "Tube";
                break;
            case 4917:
                brushName = "Ink Pen";
                break;
            case 4918:
                brushName = "Gloop Pen";
                break;
            case 4906:
                brushName = "Eraser";
                break;
            case 4914:
                brushName = "Airbrush";
                break;
        }

        return brushName;
    }
}
