/*
 * Delivers an untyped result on success, or a cancel signal instead.
 */
package com.elbevia.artrage;

public interface ValueCallback {
	void onResult(Object result);

	void onCancel();
}
