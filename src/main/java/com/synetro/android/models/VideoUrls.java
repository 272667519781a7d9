package com.synetro.android.models;

import java.io.Serializable;

/**
 * The video URLs of a video post (JSON {fullsize}).
 */
public class VideoUrls implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fullsize;

    /**
     * @return the playable video URL
     */
    public String getFullsize() {
        return fullsize;
    }

    public void setFullsize(String fullsize) {
        this.fullsize = fullsize;
    }
}
