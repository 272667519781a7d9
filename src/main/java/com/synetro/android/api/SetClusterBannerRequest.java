/*
 * Supplies the path, JSON body and result type that the ApiRequest base class uses for one call:
 * the cluster id goes into the path and the post id into the body.
 */
package com.synetro.android.api;

import com.synetro.android.responses.ClusterDetailResponse;

import java.util.HashMap;

/**
 * POST clusters/{id}/banner {clusterPhotoId}: makes the post the cluster's banner; answers with the
 * updated cluster.
 */
public class SetClusterBannerRequest extends ApiRequest {

    private final String clusterId;
    private final String clusterPhotoId;

    public SetClusterBannerRequest(String clusterId, String clusterPhotoId) {
        this.clusterId = clusterId;
        this.clusterPhotoId = clusterPhotoId;
    }

    @Override
    protected String getPath() {
        return "clusters/" + encode(clusterId) + "/banner";
    }

    @Override
    protected Object getBody() {
        HashMap<String, Object> json = new HashMap<String, Object>();
        // A null clusterPhotoId is stored as a null map value rather than being left out of the
        // body.
        json.put("clusterPhotoId", clusterPhotoId);
        return json;
    }

    @Override
    protected Class<?> getResultClass() {
        return ClusterDetailResponse.class;
    }
}
