/*
 * Shows and hides one spinner dialog for a given context. The dialog is created lazily on the
 * first show and reused afterwards. Show and dismiss may be called repeatedly and in any order,
 * since each first checks whether the dialog exists and is showing.
 */
package com.obbenia.api.sdk.internal;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.obbenia.api.sdk.ResourceIds;

public class ProgressDialogHelper {

    private Context context;
    private Dialog dialog;

    public ProgressDialogHelper(Context context) {
        this.context = context;
    }

    /**
     * The cancelable flag only takes effect on the first call, because later calls reuse the
     * dialog built then.
     */
    public void show(boolean cancelable) {
        if (dialog == null) {
            dialog = new Dialog(context, ResourceIds.StyleIds.ProgressDialog);
            dialog.addContentView(new ProgressBar(context), new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(cancelable);
        }

        if (!dialog.isShowing()) {
            try {
                dialog.show();
            } catch (Exception e) {
                // Do nothing.
            }
        }
    }

    public void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    // Do nothing.
                }
            }
        }
    }
}
