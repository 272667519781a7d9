package com.synetro.android.api;

/**
 * POST posts/{id}/unfavorite: removes the current user's like. No answer body is mapped.
 */
public class UnfavoritePhotoRequest extends ApiRequest {

    private final String clusterPhotoId;

    public UnfavoritePhotoRequest(String clusterPhotoId) {
        this.clusterPhotoId = clusterPhotoId;
    }

    @Override
    protected String getPath() {
        return "posts/" + encode(clusterPhotoId) + "/unfavorite";
    }
}
