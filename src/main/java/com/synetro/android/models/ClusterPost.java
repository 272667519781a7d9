package com.synetro.android.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One post of a cluster: a photo ("p"), video ("v"), location ("l") or text note ("t"). It is cached,
 * bundled and passed in Intents with Java serialization, so every field type is Serializable.
 * The natural order is newest first, by upload time.
 */
public class ClusterPost implements Serializable, Comparable<ClusterPost> {

    private static final long serialVersionUID = 1L;

    /**
     * Tags a post may carry; {@link #getValue()} is the server's string.
     */
    public enum ClusterPostTags {
        MILESTONE("milestone");

        private final String value;

        ClusterPostTags(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * What the current user may do with a post; {@link #getValue()} is the server's string.
     */
    public enum ClusterPhotoPermissions {
        FAVORITE("favorite"),
        COMMENT("comment"),
        DELETE("delete"),
        FLAG("flag"),
        SET_BANNER("set_banner");

        private final String value;

        ClusterPhotoPermissions(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private String id;
    private String userId;
    private String kind;
    private ImageUrls imageUrls;
    private VideoUrls videoUrls;
    private double aspectRatio;
    private boolean animated;
    private Overlay overlay;
    private Location location;
    private int commentsCount;
    private int favoritesCount;
    private ArrayList<String> favoritedBy;
    private ArrayList<String> viewedBy;
    private ArrayList<String> notViewedBy;
    private ArrayList<String> flaggedUsers;
    private Comments comments;
    private ArrayList<String> tags;
    private ArrayList<String> permissions;
    private long uploadTime;
    // Local only: never read from or written to JSON.
    private String originalAssetUrl;
    private ClusterUser clusterUser;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the uploader's user id
     */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * @return "p" photo, "v" video, "l" location or "t" text note
     */
    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public ImageUrls getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(ImageUrls imageUrls) {
        this.imageUrls = imageUrls;
    }

    public VideoUrls getVideoUrls() {
        return videoUrls;
    }

    public void setVideoUrls(VideoUrls videoUrls) {
        this.videoUrls = videoUrls;
    }

    /**
     * @return width / height of the media
     */
    public double getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * @return true for a GIF
     */
    public boolean isAnimated() {
        return animated;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    public void setFavoritesCount(int favoritesCount) {
        this.favoritesCount = favoritesCount;
    }

    /**
     * @return the ids of the users who liked the post; never null, changes are kept
     */
    public ArrayList<String> getFavoritedBy() {
        if (favoritedBy == null) {
            favoritedBy = new ArrayList<String>();
        }
        return favoritedBy;
    }

    public void setFavoritedBy(ArrayList<String> favoritedBy) {
        this.favoritedBy = favoritedBy;
    }

    /**
     * @return the ids of the users who viewed the post; never null
     */
    public ArrayList<String> getViewedBy() {
        if (viewedBy == null) {
            viewedBy = new ArrayList<String>();
        }
        return viewedBy;
    }

    public void setViewedBy(ArrayList<String> viewedBy) {
        this.viewedBy = viewedBy;
    }

    /**
     * @return the ids of the members who have not viewed the post; never null
     */
    public ArrayList<String> getNotViewedBy() {
        if (notViewedBy == null) {
            notViewedBy = new ArrayList<String>();
        }
        return notViewedBy;
    }

    public void setNotViewedBy(ArrayList<String> notViewedBy) {
        this.notViewedBy = notViewedBy;
    }

    /**
     * @return the ids of the users who flagged the post; never null
     */
    public ArrayList<String> getFlaggedUsers() {
        if (flaggedUsers == null) {
            flaggedUsers = new ArrayList<String>();
        }
        return flaggedUsers;
    }

    public void setFlaggedUsers(ArrayList<String> flaggedUsers) {
        this.flaggedUsers = flaggedUsers;
    }

    public Comments getComments() {
        return comments;
    }

    public void setComments(Comments comments) {
        this.comments = comments;
    }

    /**
     * @return the tag strings (see {@link ClusterPostTags}), or null
     */
    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    /**
     * @return the current user's permission strings for this post (see
     *         {@link ClusterPhotoPermissions}); never null
     */
    public ArrayList<String> getPermissions() {
        if (permissions == null) {
            permissions = new ArrayList<String>();
        }
        return permissions;
    }

    public void setPermissions(ArrayList<String> permissions) {
        this.permissions = permissions;
    }

    /**
     * @return the epoch upload time, in seconds
     */
    public long getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    /**
     * @return a local file path of the uploader's original, or null; local only
     */
    @JsonIgnore
    public String getOriginalAssetUrl() {
        return originalAssetUrl;
    }

    @JsonIgnore
    public void setOriginalAssetUrl(String originalAssetUrl) {
        this.originalAssetUrl = originalAssetUrl;
    }

    /**
     * @return the uploader, as set locally from the response's users map
     */
    @JsonIgnore
    public ClusterUser getClusterUser() {
        return clusterUser;
    }

    @JsonIgnore
    public void setClusterUser(ClusterUser clusterUser) {
        this.clusterUser = clusterUser;
    }

    /**
     * Newest first: a later upload time sorts before an earlier one.
     */
    @Override
    public int compareTo(ClusterPost other) {
        long otherTime = other.getUploadTime();
        if (uploadTime == otherTime) {
            return 0;
        }
        return uploadTime > otherTime ? -1 : 1;
    }
}
