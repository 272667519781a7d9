package com.synetro.android.api;

import com.synetro.android.responses.ClusterListReponse;

/**
 * GET clusters: the current user's clusters plus the unverified ones.
 */
public class GetClusterListRequest extends ApiRequest {

    public GetClusterListRequest() {
    }

    @Override
    protected String getPath() {
        return "clusters";
    }

    @Override
    protected Class<?> getResultClass() {
        return ClusterListReponse.class;
    }
}
