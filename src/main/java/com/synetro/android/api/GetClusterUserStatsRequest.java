/*
 * Fetches one member's stats within a cluster and maps the answer to ClusterUserStatsResponse; the
 * path nests the member's id under the cluster id.
 */
package com.synetro.android.api;

import com.synetro.android.responses.ClusterUserStatsResponse;

/**
 * GET clusters/{id}/users/{userId}/stats: one member's stats in the cluster.
 */
public class GetClusterUserStatsRequest extends ApiRequest {

    private final String clusterId;
    private final String clusterUserId;

    public GetClusterUserStatsRequest(String clusterId, String clusterUserId) {
        this.clusterId = clusterId;
        this.clusterUserId = clusterUserId;
    }

    @Override
    protected String getPath() {
        // The order is fixed: the cluster id goes first, and the member id follows the users
        // segment.
        return "clusters/" + encode(clusterId) + "/users/" + encode(clusterUserId) + "/stats";
    }

    @Override
    protected Class<?> getResultClass() {
        return ClusterUserStatsResponse.class;
    }
}
