/*
 * Holds one listed artwork: its artwork, user, orig user, orig artwork and collection ids, its
 * title, description, favourite count, image ratio and file name, medium and large URLs, and a
 * downloadable flag. Setters store values as given and getters hand them back unchanged;
 * ApiModel.copy clones the whole object.
 */
package com.obbenia.api.sdk.model;

/**
 * One shared artwork as the server lists it.
 */
public class ArtworkModel extends ApiModel {

    private String artworkId;
    private String title;
    /**
     * Starts as an empty string rather than null, so getDescription gives "" for an artwork whose
     * description was never set; setDescription(null) still makes it null.
     */
    private String description = "";
    private String userId;
    private String userName;
    private String origUserId;
    private String origArtworkId;
    private String collectionId;
    private int favoriteCount;
    /**
     * A double, so a ratio such as 1.5 is kept without rounding; it is 0.0 until setImageRatio
     * runs.
     */
    private double imageRatio;
    private String fileName;
    private String mediumUrl;
    private String largeUrl;
    private boolean downloadable;

    public String getArtworkId() {
        return artworkId;
    }

    public void setArtworkId(String artworkId) {
        this.artworkId = artworkId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setOrigUserId(String origUserId) {
        this.origUserId = origUserId;
    }

    public void setOrigArtworkId(String origArtworkId) {
        this.origArtworkId = origArtworkId;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }

    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public void setImageRatio(double imageRatio) {
        this.imageRatio = imageRatio;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMediumUrl() {
        return mediumUrl;
    }

    public void setMediumUrl(String mediumUrl) {
        this.mediumUrl = mediumUrl;
    }

    public void setLargeUrl(String largeUrl) {
        this.largeUrl = largeUrl;
    }

    public boolean isDownloadable() {
        return downloadable;
    }
}
