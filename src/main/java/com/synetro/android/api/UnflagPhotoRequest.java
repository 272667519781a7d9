package com.synetro.android.api;

/**
 * POST posts/{id}/unflag: removes the current user's flag. No answer body is mapped.
 */
public class UnflagPhotoRequest extends ApiRequest {

    private final String clusterPhotoId;

    public UnflagPhotoRequest(String clusterPhotoId) {
        this.clusterPhotoId = clusterPhotoId;
    }

    @Override
    protected String getPath() {
        return "posts/" + encode(clusterPhotoId) + "/unflag";
    }
}
