/*
 * Callbacks for touch down, move and up, each given the view and its MotionEvent. Only down
 * returns a boolean.
 */
package com.renrolin.listener;

import android.view.MotionEvent;
import android.view.View;

public interface TouchListener {
    boolean onTouchDown(View view, MotionEvent motionEvent);

    void onTouchMove(View view, MotionEvent motionEvent);

    void onTouchUp(View view, MotionEvent motionEvent);
}
