package com.synetro.android.models;

import java.io.Serializable;

/**
 * The banner (cover) images of a cluster (JSON {banner}).
 */
public class BannerImages implements Serializable {

    private static final long serialVersionUID = 1L;

    private String banner;

    /**
     * @return the banner image URL
     */
    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }
}
