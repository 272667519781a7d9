package com.synetro.android.api;

/**
 * POST posts/{id}/favorite: likes the post for the current user. No answer body is mapped.
 */
public class FavoritePhotoRequest extends ApiRequest {

    private final String clusterPhotoId;

    public FavoritePhotoRequest(String clusterPhotoId) {
        this.clusterPhotoId = clusterPhotoId;
    }

    @Override
    protected String getPath() {
        return "posts/" + encode(clusterPhotoId) + "/favorite";
    }
}
