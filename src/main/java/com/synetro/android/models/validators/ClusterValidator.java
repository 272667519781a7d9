package com.synetro.android.models.validators;

import com.synetro.android.models.Cluster;

/**
 * Checks on a {@link Cluster} for the clusters list.
 */
public class ClusterValidator {

    private ClusterValidator() {
    }

    /**
     * Whether the current user has opened the cluster at least once. The server answers this in
     * the cluster's "visited" flag: it is false for a cluster the user was added to and has not
     * opened yet (the row then shows the "invited" badge) and turns true once the app reports a
     * visit (MarkVisitForClusterRequest). A cluster without the flag counts as visited.
     * The spelling is the callers'.
     */
    public static boolean hasBeenVisitied(Cluster cluster) {
        return cluster == null || cluster.isVisited();
    }

    /**
     * Whether there is unread activity to show; true implies a non-null {@code getUnreadKinds()}.
     */
    public static boolean hasUnreadUpdates(Cluster cluster) {
        return cluster != null
                && cluster.getUnreadKinds() != null
                && cluster.getUnreadKinds().getTotalActivityCount() > 0;
    }
}
