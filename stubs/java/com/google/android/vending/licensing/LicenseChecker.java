/*
 * Stand-in for the app store's licensing library (not served by any registry here). The app only
 * keeps a field of this type (never constructed) and calls onDestroy(). No licence server stands
 * behind it, and it holds no way to pass a check.
 */
package com.google.android.vending.licensing;

public class LicenseChecker {

    public synchronized void onDestroy() {
    }
}
