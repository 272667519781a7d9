package com.synetro.android.events;

/**
 * Asks the open cluster to reload its posts after new ones are up.
 */
public class RefreshClusterPhotosEvent {

    private final int photosSize;

    /**
     * @param photosSize the number of new posts
     */
    public RefreshClusterPhotosEvent(int photosSize) {
        this.photosSize = photosSize;
    }

    public int getPhotosSize() {
        return photosSize;
    }
}
