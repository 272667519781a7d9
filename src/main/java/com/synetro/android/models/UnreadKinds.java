/*
 * Holds a cluster's unread-activity summary as a serializable value set and read through plain
 * accessors; ClusterValidator.hasUnreadUpdates counts a cluster as having unread activity only
 * when this count is above zero.
 */
package com.synetro.android.models;

import java.io.Serializable;

/**
 * What happened in a cluster since the current user's last visit
 * (JSON {totalActivityCount, activityDescription}).
 */
public class UnreadKinds implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An unset int stays 0, so a missing count reads as no unread activity.
     */
    private int totalActivityCount;
    private String activityDescription;

    public int getTotalActivityCount() {
        return totalActivityCount;
    }

    public void setTotalActivityCount(int totalActivityCount) {
        this.totalActivityCount = totalActivityCount;
    }

    public String getActivityDescription() {
        return activityDescription;
    }

    public void setActivityDescription(String activityDescription) {
        this.activityDescription = activityDescription;
    }
}
