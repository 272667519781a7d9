package com.synetro.android.models;

import java.io.Serializable;

/**
 * The avatar image URLs of a member or user (JSON {small, large}). Either may be null.
 */
public class AvatarUrls implements Serializable {

    private static final long serialVersionUID = 1L;

    private String small;
    private String large;

    public String getSmall() {
        return small;
    }

    public void setSmall(String small) {
        this.small = small;
    }

    public String getLarge() {
        return large;
    }

    public void setLarge(String large) {
        this.large = large;
    }
}
