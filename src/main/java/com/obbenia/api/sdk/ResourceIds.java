package com.obbenia.api.sdk;

/**
 * Resources the SDK's dialogs use.
 */
public class ResourceIds {

    public static class StyleIds {
        /** A floating dialog without a title, around the spinner. */
        public static final int ProgressDialog = android.R.style.Theme_DeviceDefault_Dialog_NoActionBar;
    }
}
