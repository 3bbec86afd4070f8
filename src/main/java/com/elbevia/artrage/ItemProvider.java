/*
 * Hands out gallery items by position and is told when a position's thumbnail is ready.
 */
package com.elbevia.artrage;

public interface ItemProvider {
    public ImageItem2 getGalleryItem(int  position);
    public void onThumbnailReady(int position);
}
