package com.synetro.android.api;

/**
 * POST posts/{id}/view: records that the current user viewed the post. No answer body is mapped.
 */
public class MarkPhotoViewedRequest extends ApiRequest {

    private final String clusterPhotoId;

    public MarkPhotoViewedRequest(String clusterPhotoId) {
        this.clusterPhotoId = clusterPhotoId;
    }

    @Override
    protected String getPath() {
        return "posts/" + encode(clusterPhotoId) + "/view";
    }
}
