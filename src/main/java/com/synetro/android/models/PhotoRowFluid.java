package com.synetro.android.models;

import java.util.ArrayList;

/**
 * One justified row of the grid: its posts and the height they share.
 */
public class PhotoRowFluid {

    private final ArrayList<ClusterPost> photos;
    private final int rowHeight;

    public PhotoRowFluid(ArrayList<ClusterPost> photos, int rowHeight) {
        this.photos = photos;
        this.rowHeight = rowHeight;
    }

    public ArrayList<ClusterPost> getPhotos() {
        return photos;
    }

    public int getRowHeight() {
        return rowHeight;
    }
}
