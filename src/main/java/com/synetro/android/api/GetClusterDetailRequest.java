/*
 * Fetches one cluster by id and maps the answer to ClusterDetailResponse, the same type that the
 * create and invite requests return.
 */
package com.synetro.android.api;

import com.synetro.android.responses.ClusterDetailResponse;

/**
 * GET clusters/{id}: one cluster with its members and permission settings.
 */
public class GetClusterDetailRequest extends ApiRequest {

    private final String clusterId;

    public GetClusterDetailRequest(String clusterId) {
        this.clusterId = clusterId;
    }

    @Override
    protected String getPath() {
        return "clusters/" + encode(clusterId);
    }

    @Override
    protected Class<?> getResultClass() {
        return ClusterDetailResponse.class;
    }
}
