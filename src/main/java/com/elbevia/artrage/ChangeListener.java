/*
 * Single no-argument callback whose onChange an implementer runs when notified of a change.
 */
package com.elbevia.artrage;

public interface ChangeListener {
    public void onChange();
}
