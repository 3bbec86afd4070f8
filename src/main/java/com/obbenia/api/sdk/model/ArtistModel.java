/*
 * Holds one artist's id, name, description and picture URL as strings, plus six int counters. Each
 * field is written through its own setter, and ApiModel.copy clones the object, so a copy carries
 * the same field values.
 */
package com.obbenia.api.sdk.model;

/**
 * One artist as the server lists them.
 */
public class ArtistModel extends ApiModel {

    /**
     * Strings start null and counters 0 until their setters run. Each setter stores its argument
     * as given, with no check for null or negative numbers.
     */
    private String userId;
    private String userName;
    private String description;
    private String userImageUrl;
    private int postCount;
    private int repostCount;
    private int repostedCount;
    private int favoritedCount;
    private int followerCount;
    private int followingCount;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUserImageUrl(String userImageUrl) {
        this.userImageUrl = userImageUrl;
    }

    public void setPostCount(int postCount) {
        this.postCount = postCount;
    }

    public void setRepostCount(int repostCount) {
        this.repostCount = repostCount;
    }

    public void setRepostedCount(int repostedCount) {
        this.repostedCount = repostedCount;
    }

    public void setFavoritedCount(int favoritedCount) {
        this.favoritedCount = favoritedCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }
}
