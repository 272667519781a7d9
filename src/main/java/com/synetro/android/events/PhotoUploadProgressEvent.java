/*
 * Immutable report of where one photo of an upload stands: the cluster, the photo's position among
 * photosCount, the fraction done of its current STEP, and the upload type. For example,
 * photoNumber 2 and photosCount 4 with progress 0.5 in UPLOADING describe the second of four
 * photos, halfway through its upload. Each instance covers a single moment of one photo, so a
 * subscriber sees the sequence of photos and steps only across successive events.
 */
package com.synetro.android.events;

import com.synetro.android.utils.AssetUploadTask;

/**
 * Progress of one photo of an upload.
 */
public class PhotoUploadProgressEvent {

    /**
     * The step the current photo is in.
     */
    public enum STEP {
        PREPARING,
        UPLOADING,
        FINISHED
    }

    private final String clusterId;
    private final int photoNumber;
    private final int photosCount;
    private final double progress;
    private final AssetUploadTask.UPLOAD_TYPE uploadType;
    private final STEP step;

    /**
     * @param photoNumber counts from 1
     * @param progress    0..1 of the current photo's step
     */
    public PhotoUploadProgressEvent(String clusterId, int photoNumber, int photosCount, double progress,
                                    AssetUploadTask.UPLOAD_TYPE uploadType, STEP step) {
        this.clusterId = clusterId;
        this.photoNumber = photoNumber;
        this.photosCount = photosCount;
        this.progress = progress;
        this.uploadType = uploadType;
        this.step = step;
    }

    public String getClusterId() {
        return clusterId;
    }

    public int getPhotoNumber() {
        return photoNumber;
    }

    public int getPhotosCount() {
        return photosCount;
    }

    public double getProgress() {
        return progress;
    }

    /**
     * The getter's name differs from the field's name, so callers must use getUpload_type.
     */
    public AssetUploadTask.UPLOAD_TYPE getUpload_type() {
        return uploadType;
    }

    public STEP getStep() {
        return step;
    }
}
