package com.synetro.android.models;

/**
 * One row of the feed: a post and the height its row is drawn with.
 */
public class PhotoRowFeed {

    private ClusterPost photo;
    private int rowHeight;

    public PhotoRowFeed() {
    }

    public ClusterPost getPhoto() {
        return photo;
    }

    public void setPhoto(ClusterPost photo) {
        this.photo = photo;
    }

    public int getRowHeight() {
        return rowHeight;
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }
}
