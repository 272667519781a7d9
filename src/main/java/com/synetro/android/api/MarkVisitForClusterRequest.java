package com.synetro.android.api;

/**
 * POST clusters/{id}/visit: records the current user's visit to the cluster. No answer body is
 * mapped.
 */
public class MarkVisitForClusterRequest extends ApiRequest {

    private final String clusterId;

    public MarkVisitForClusterRequest(String clusterId) {
        this.clusterId = clusterId;
    }

    @Override
    protected String getPath() {
        return "clusters/" + encode(clusterId) + "/visit";
    }
}
