package com.synetro.android.api;

/**
 * POST clusters/{id}/access_requests: asks to join the cluster. No answer body is mapped.
 */
public class RequestClusterAccessRequest extends ApiRequest {

    private final String clusterId;

    public RequestClusterAccessRequest(String clusterId) {
        this.clusterId = clusterId;
    }

    @Override
    protected String getPath() {
        return "clusters/" + encode(clusterId) + "/access_requests";
    }
}
