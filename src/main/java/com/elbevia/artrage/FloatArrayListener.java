/*
 * Receives a start signal, then separate arrays of x and y values.
 */
package com.elbevia.artrage;

public interface FloatArrayListener {
	void onStart();

	void onXValues(float[] values);

	void onYValues(float[] values);
}
