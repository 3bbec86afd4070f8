/*
 * A single callback that receives a boolean state from its caller.
 */
package com.renrolin.listener;

public interface ToggleListener {
    void onStateChanged(boolean state);
}
