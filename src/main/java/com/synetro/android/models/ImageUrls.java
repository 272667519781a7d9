package com.synetro.android.models;

import java.io.Serializable;

/**
 * The image URLs of a post in several sizes (JSON {thumbnail, medium, fullscreen, fullsize}).
 * Only the thumbnail is always present.
 */
public class ImageUrls implements Serializable {

    private static final long serialVersionUID = 1L;

    private String thumbnail;
    private String medium;
    private String fullscreen;
    private String fullsize;

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getMedium() {
        return medium;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public String getFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(String fullscreen) {
        this.fullscreen = fullscreen;
    }

    public String getFullsize() {
        return fullsize;
    }

    public void setFullsize(String fullsize) {
        this.fullsize = fullsize;
    }
}
