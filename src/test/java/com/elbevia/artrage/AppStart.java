package com.elbevia.artrage;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;

import com.elbevia.artrage.oils.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the program as a user does: the launcher with the storage permissions granted. */
final class AppStart {

    /** A tablet held in landscape. */
    static final String SCREEN = "w1280dp-h800dp-land-mdpi";

    private static ActivityController<MainActivity> lastStarted;

    private AppStart() {
    }

    static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        // A device lists its features; the host lists none until told.
        FeatureInfo touchscreen = new FeatureInfo();
        touchscreen.name = PackageManager.FEATURE_TOUCHSCREEN;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(touchscreen);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Starts MainActivity with the given intent (null: as the launcher does) and waits for the painting screen. */
    static MainActivity paintingScreen(Intent intent) {
        // An earlier test's painting screen in this JVM is left as a user leaves it (its heartbeat
        // and timers stop), and what its screens left running ends first, as before a new process.
        if (lastStarted != null && !lastStarted.get().isDestroyed()) {
            lastStarted.pause().stop();
        }
        backgroundDone();
        // Each test has a new Application; a new process would not hold the last one's settings.
        ArtRageUtil.preferences = null;
        ArtRageUtil.currentName = "";
        // Each test has its own external storage; the file provider keeps the roots it found first.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        RuntimeEnvironment.setQualifiers(SCREEN);
        grantStorage();
        ActivityController<MainActivity> controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        MainActivity activity = controller.setup().get();
        lastStarted = controller;
        idleUntil(() -> activity.mainView != null && activity.mainView.initiated
                && activity.mainView.findViewById(R.id.splash_screen) == null, 30000);
        return activity;
    }

    /** Lets the background tasks started so far (AsyncTask runs them one after another) finish. */
    static void backgroundDone() {
        // a click posted to the main looper may still have a task to start
        shadowOf(Looper.getMainLooper()).idle();
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        idleUntil(done::get, 20000);
    }

    /** Runs the main looper, and lets background tasks run, until the condition holds. */
    static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            main.idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        main.idle();
    }

    private static void finishFadeOuts(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            group.clearDisappearingChildren();
            for (int i = 0; i < group.getChildCount(); i++) {
                finishFadeOuts(group.getChildAt(i));
            }
        }
    }

    /** Draws the view's window into a PNG under target/ and returns the file. */
    static File screenshot(View root, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        // A removed view that was fading out (the splash) stays drawn until a device's next frames
        // finish its animation; this host draws no frames, so it is let go here.
        finishFadeOuts(root);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("user.dir"), "target/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
