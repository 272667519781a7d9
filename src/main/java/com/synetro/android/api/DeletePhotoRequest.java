package com.synetro.android.api;

/**
 * POST posts/{id}/delete: deletes the post. No answer body is mapped.
 */
public class DeletePhotoRequest extends ApiRequest {

    private final String clusterPhotoId;

    public DeletePhotoRequest(String clusterPhotoId) {
        this.clusterPhotoId = clusterPhotoId;
    }

    @Override
    protected String getPath() {
        return "posts/" + encode(clusterPhotoId) + "/delete";
    }
}
