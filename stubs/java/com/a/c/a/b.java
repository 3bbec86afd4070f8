/*
 * Stand-in for the stylus (S Pen) device SDK's hover listener (a device SDK, not served by any
 * registry): hover and side-button callbacks. No pen exists on this host, so nothing calls it.
 */
package com.a.c.a;

import android.view.MotionEvent;
import android.view.View;

public interface b {
    boolean a(View v, MotionEvent event);

    void b(View v, MotionEvent event);

    void c(View v, MotionEvent event);
}
