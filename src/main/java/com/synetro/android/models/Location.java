package com.synetro.android.models;

import java.io.Serializable;

/**
 * The place of a location post (JSON {latitude, longitude, accuracy}).
 */
public class Location implements Serializable {

    private static final long serialVersionUID = 1L;

    private double latitude;
    private double longitude;
    private double accuracy;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * @return the accuracy radius in meters
     */
    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }
}
