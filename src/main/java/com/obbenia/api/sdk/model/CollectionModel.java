/*
 * Holds one collection's id and name and its two counts, each written through a setter that stores
 * its argument unchanged. Copies come from ApiModel.copy.
 */
package com.obbenia.api.sdk.model;

/**
 * One collection of artworks as the server lists it.
 */
public class CollectionModel extends ApiModel {

    private String collectionId;
    private String collectionName;
    private int artworkCount;
    private int followerCount;

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public void setArtworkCount(int artworkCount) {
        this.artworkCount = artworkCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }
}
