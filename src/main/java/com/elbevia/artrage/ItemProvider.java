package com.elbevia.artrage;

/**
 * Supplies items to GalleryAdapter2's background loader. getGalleryItem is called off the UI
 * thread.
 */
public interface ItemProvider {
    public GalleryImage getGalleryItem(int  position);
    public void onThumbnailReady(int position);
}
