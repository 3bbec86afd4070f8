/*
 * Callbacks for drag start, progress changes and drag end on a CustomSeekBar.
 */
package com.elbevia.artrage;

public interface SeekBarListener {
	void onStartTrackingTouch(CustomSeekBar seekBar);

	void onProgressChanged(CustomSeekBar seekBar, int progress, boolean fromUser);

	void onStopTrackingTouch(CustomSeekBar seekBar);
}
