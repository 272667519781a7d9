package com.synetro.android.models;

import java.io.Serializable;

/**
 * The upload details of one local photo. Ordered by photo time, then by path, so it can go into a
 * TreeSet.
 */
public class PhotoInformation implements Serializable, Comparable<PhotoInformation> {

    private static final long serialVersionUID = 1L;

    private String originalAssetUrl;
    private int originalWidth;
    private int originalHeight;
    private String mimeType;
    private long photoTime;
    private String overlayText;
    private double overlayFontSize;
    private boolean cameraPhoto;

    public PhotoInformation() {
    }

    /**
     * @return the local file path of the photo
     */
    public String getOriginalAssetUrl() {
        return originalAssetUrl;
    }

    public void setOriginalAssetUrl(String originalAssetUrl) {
        this.originalAssetUrl = originalAssetUrl;
    }

    public int getOriginalWidth() {
        return originalWidth;
    }

    public void setOriginalWidth(int originalWidth) {
        this.originalWidth = originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * @return the epoch time the photo was taken, in seconds
     */
    public long getPhotoTime() {
        return photoTime;
    }

    public void setPhotoTime(long photoTime) {
        this.photoTime = photoTime;
    }

    public String getOverlayText() {
        return overlayText;
    }

    public void setOverlayText(String overlayText) {
        this.overlayText = overlayText;
    }

    /**
     * @return the overlay text size as a fraction of the photo height
     */
    public double getOverlayFontSize() {
        return overlayFontSize;
    }

    public void setOverlayFontSize(double overlayFontSize) {
        this.overlayFontSize = overlayFontSize;
    }

    public boolean isCameraPhoto() {
        return cameraPhoto;
    }

    public void setCameraPhoto(boolean cameraPhoto) {
        this.cameraPhoto = cameraPhoto;
    }

    /**
     * By photo time (older first), then by path (a null path first).
     */
    @Override
    public int compareTo(PhotoInformation other) {
        if (photoTime != other.photoTime) {
            return photoTime < other.photoTime ? -1 : 1;
        }
        if (originalAssetUrl == null) {
            return other.originalAssetUrl == null ? 0 : -1;
        }
        if (other.originalAssetUrl == null) {
            return 1;
        }
        return originalAssetUrl.compareTo(other.originalAssetUrl);
    }
}
