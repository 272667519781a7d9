package com.synetro.android.api;

/**
 * POST posts/{id}/flag: flags the post for removal. No answer body is mapped.
 */
public class FlagPhotoRequest extends ApiRequest {

    private final String clusterPhotoId;

    public FlagPhotoRequest(String clusterPhotoId) {
        this.clusterPhotoId = clusterPhotoId;
    }

    @Override
    protected String getPath() {
        return "posts/" + encode(clusterPhotoId) + "/flag";
    }
}
