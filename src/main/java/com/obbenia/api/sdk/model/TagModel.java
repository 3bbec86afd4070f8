/*
 * Holds one tag's id, name and artwork count, each set unchanged through its setter; both strings
 * start null and the count 0.
 */
package com.obbenia.api.sdk.model;

/**
 * One tag as the server lists it.
 */
public class TagModel extends ApiModel {

    private String tagId;
    private String tagName;
    private int artworkCount;

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setArtworkCount(int artworkCount) {
        this.artworkCount = artworkCount;
    }
}
