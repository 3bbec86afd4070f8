/*
 * Stand-in for the stylus (S Pen) device SDK's helper that registers pen listeners on a view (a
 * device SDK, not served by any registry). This host reports no pen: the listeners are accepted
 * and never called, so the pen branch stays off.
 */
package com.a.b.a.a;

import android.content.Context;
import android.view.View;

public class b {

    /** Registers pen and finger touch callbacks; with no pen there is nothing to register. */
    public void a(View view, com.a.c.a.c listener) {
    }

    /** Registers hover callbacks; with no pen there is nothing to register. */
    public void a(Context context, View view, com.a.c.a.b listener, Object extra) {
    }
}
