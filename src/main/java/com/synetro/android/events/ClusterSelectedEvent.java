package com.synetro.android.events;

import com.synetro.android.models.Cluster;

/**
 * Posted when a cluster of the list is chosen.
 */
public class ClusterSelectedEvent {

    private final Cluster cluster;
    private final boolean isFirst;

    /**
     * @param isFirst true for the automatic first selection on big tablets, false for a user tap
     */
    public ClusterSelectedEvent(Cluster cluster, boolean isFirst) {
        this.cluster = cluster;
        this.isFirst = isFirst;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public boolean isFirst() {
        return isFirst;
    }
}
