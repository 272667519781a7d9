package com.synetro.android.models;

import java.io.Serializable;

/**
 * One member's activity in a cluster
 * (JSON {lastVisitTime, favoritesCount, commentsCount, viewedPhotosCount}).
 */
public class UserStats implements Serializable {

    private static final long serialVersionUID = 1L;

    private long lastVisitTime;
    private int favoritesCount;
    private int commentsCount;
    private int viewedPhotosCount;

    /**
     * @return the epoch time of the last visit, in seconds
     */
    public long getLastVisitTime() {
        return lastVisitTime;
    }

    public void setLastVisitTime(long lastVisitTime) {
        this.lastVisitTime = lastVisitTime;
    }

    /**
     * @return the number of posts the member liked
     */
    public int getFavoritesCount() {
        return favoritesCount;
    }

    public void setFavoritesCount(int favoritesCount) {
        this.favoritesCount = favoritesCount;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public int getViewedPhotosCount() {
        return viewedPhotosCount;
    }

    public void setViewedPhotosCount(int viewedPhotosCount) {
        this.viewedPhotosCount = viewedPhotosCount;
    }
}
