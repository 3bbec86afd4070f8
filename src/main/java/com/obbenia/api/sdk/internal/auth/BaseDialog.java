/*
 * Base for the sign-in dialogs: it sizes the window to the screen and locks the hosting activity's
 * orientation while the dialog shows. Callers use display(), which runs resize, then
 * lockOrientation, then show. The dismiss listener set in the constructor calls
 * restoreOrientation, so the lock and the restore pair up through savedOrientation.
 */
package com.obbenia.api.sdk.internal.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.obbenia.api.sdk.AuthConfig;
import com.obbenia.api.sdk.internal.ProgressDialogHelper;

class BaseDialog extends Dialog {

    protected Context context;

    protected AuthConfig authConfig;

    protected ProgressDialogHelper progressHelper;

    // Resize members
    private int savedOrientation;

    BaseDialog(AuthConfig authConfig) {
        super(authConfig.getContext());

        this.authConfig = authConfig;
        context = authConfig.getContext();
        progressHelper = new ProgressDialogHelper(context);
        // Fallback value that restoreOrientation applies if lockOrientation never recorded the
        // activity's own setting.
        savedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;

        setCanceledOnTouchOutside(false);
        setCancelable(true);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                restoreOrientation();
            }
        });
    }

    /**
     * Does nothing if the dialog is already showing, so a repeated call neither re-measures nor
     * overwrites the saved orientation with the already locked one.
     */
    void display() {
        if (!isShowing()) {
            resize();
            lockOrientation();
            show();
        }
    }

    /**
     * Caps the window at 640 by 360 dp; below a cap it takes 95% of that screen side. Example at
     * density 2: the caps are 1280 by 720 px, so a 1920-px-high screen gets 1280 and a
     * 1000-px-high one gets 1000 - 50 = 950.
     */
    void resize() {
        // Get screen size.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // Limit maximum web view size.
        int maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 640, context.getResources().getDisplayMetrics());
        int maxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360, context.getResources().getDisplayMetrics());

        // Set layout params proportioned.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        if (height > maxHeight) {
            layoutParams.height = maxHeight;
        } else {
            layoutParams.height = height - (int) (height * 0.05);
        }

        if (width > maxWidth) {
            layoutParams.width = maxWidth;
        } else {
            layoutParams.width = width - (int) (width * 0.05);
        }

        getWindow().setAttributes(layoutParams);
    }

    /**
     * Records the current requested orientation, then pins the sensor to the landscape or portrait
     * mode the activity is in now, so rotation can only flip within that mode. A non-Activity
     * context makes the cast throw, and only a stack trace is printed.
     */
    protected void lockOrientation() {
        try {
            Activity activity = (Activity) context;

            savedOrientation = activity.getRequestedOrientation();

            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void restoreOrientation() {
        try {
            Activity activity = (Activity) context;
            activity.setRequestedOrientation(savedOrientation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
