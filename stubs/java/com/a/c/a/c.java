/*
 * Stand-in for the stylus (S Pen) device SDK's touch listener (a device SDK, not served by any
 * registry): pen, finger and button callbacks. No pen exists on this host, so nothing calls it.
 */
package com.a.c.a;

import android.view.MotionEvent;
import android.view.View;

public interface c {
    boolean a(View v, MotionEvent event);

    boolean b(View v, MotionEvent event);

    boolean c(View v, MotionEvent event);

    void d(View v, MotionEvent event);

    void e(View v, MotionEvent event);
}
