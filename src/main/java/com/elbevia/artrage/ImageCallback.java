/*
 * Hooks for a paged image viewer: reset, path and page changes, current-page access and full-size
 * image requests.
 */
package com.elbevia.artrage;

public interface ImageCallback {

	public void onReset();
	public void onPathChanged(String path);
	public void onPageSelected(int pageOffset);
	public int getCurrentPage();
	public void setCurrentPage(int val);
	public void requestFullSize(int val);
}
