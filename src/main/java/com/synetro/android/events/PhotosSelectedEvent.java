/*
 * Wraps the chosen photos in a TreeSet, so they arrive sorted by the set's ordering, with no two
 * that compare as equal.
 */
package com.synetro.android.events;

import com.synetro.android.models.PhotoInformation;

import java.util.TreeSet;

/**
 * Asks the activity to upload these local photos.
 */
public class PhotosSelectedEvent {

    private final TreeSet<PhotoInformation> photos;

    public PhotosSelectedEvent(TreeSet<PhotoInformation> photos) {
        this.photos = photos;
    }

    public TreeSet<PhotoInformation> getPhotos() {
        return photos;
    }
}
