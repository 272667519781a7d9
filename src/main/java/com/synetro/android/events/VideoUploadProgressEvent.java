package com.synetro.android.events;

/**
 * Progress of preparing a video upload.
 */
public class VideoUploadProgressEvent {

    private final String clusterId;
    private final double progressPercentage;

    /**
     * @param progressPercentage a fraction from 0 to 1
     */
    public VideoUploadProgressEvent(String clusterId, double progressPercentage) {
        this.clusterId = clusterId;
        this.progressPercentage = progressPercentage;
    }

    public String getClusterId() {
        return clusterId;
    }

    public double getProgressPercentage() {
        return progressPercentage;
    }
}
