package com.synetro.android.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A cluster (a shared space) as the server lists it. It is cached with Java serialization, so every
 * field type is Serializable.
 */
public class Cluster implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The current user's permissions in a cluster; {@link #getValue()} is the server's string.
     */
    public enum ClusterPermissions {
        POST("post");

        private final String value;

        ClusterPermissions(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private String id;
    private String ownerId;
    private String name;
    private int membersCount;
    private int photosCount;
    private String bannerPhotoId;
    private BannerImages bannerImages;
    private String bannerPhotoOriginalAssetUrl;
    private UnreadKinds unreadKinds;
    private ArrayList<String> permissions;
    private boolean member;
    private boolean hasRequestedToJoin;
    private boolean muted;
    // True when the server does not say otherwise, so a missing key never shows the "invited" badge.
    private boolean visited = true;
    // Local only (not in JSON). Initialized here, not transient, so it stays true after the cache is
    // read back with Java deserialization.
    private boolean visible = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMembersCount() {
        return membersCount;
    }

    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }

    public int getPhotosCount() {
        return photosCount;
    }

    public void setPhotosCount(int photosCount) {
        this.photosCount = photosCount;
    }

    /**
     * @return the id of the banner post, or null when the cluster has no banner
     */
    public String getBannerPhotoId() {
        return bannerPhotoId;
    }

    public void setBannerPhotoId(String bannerPhotoId) {
        this.bannerPhotoId = bannerPhotoId;
    }

    public BannerImages getBannerImages() {
        return bannerImages;
    }

    public void setBannerImages(BannerImages bannerImages) {
        this.bannerImages = bannerImages;
    }

    /**
     * @return a local file path of the banner's original, or null
     */
    public String getBannerPhotoOriginalAssetUrl() {
        return bannerPhotoOriginalAssetUrl;
    }

    public void setBannerPhotoOriginalAssetUrl(String bannerPhotoOriginalAssetUrl) {
        this.bannerPhotoOriginalAssetUrl = bannerPhotoOriginalAssetUrl;
    }

    public UnreadKinds getUnreadKinds() {
        return unreadKinds;
    }

    public void setUnreadKinds(UnreadKinds unreadKinds) {
        this.unreadKinds = unreadKinds;
    }

    /**
     * @return the current user's permission strings in this cluster (see {@link ClusterPermissions})
     */
    public ArrayList<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(ArrayList<String> permissions) {
        this.permissions = permissions;
    }

    /**
     * @return true when the current user is a member (JSON "member")
     */
    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }

    public boolean isHasRequestedToJoin() {
        return hasRequestedToJoin;
    }

    public void setHasRequestedToJoin(boolean hasRequestedToJoin) {
        this.hasRequestedToJoin = hasRequestedToJoin;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * @return false while the current user has never opened the cluster (JSON "visited")
     */
    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    /**
     * @return false when the list row of this cluster is drawn invisible; not part of the JSON
     */
    @JsonIgnore
    public boolean isVisible() {
        return visible;
    }

    @JsonIgnore
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
