/*
 * Callbacks for a gesture's start, moves, end, cancel and hover, each given the view and its
 * MotionEvent.
 */
package com.renrolin.listener;

import android.view.MotionEvent;
import android.view.View;

public interface GestureListener {
    boolean onGestureCancel(View view, MotionEvent motionEvent);

    boolean onGestureEnd(View view, MotionEvent motionEvent);

    boolean onGestureHover(View view, MotionEvent motionEvent);

    void onGestureMove(View view, MotionEvent motionEvent);

    void onGestureStart(View view, MotionEvent motionEvent);
}
