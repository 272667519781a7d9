/*
 * Fetches one post by id into PhotoDetailResponse, the type that SendNoteRequest and
 * UploadPhotoRequest also return for a new post.
 */
package com.synetro.android.api;

import com.synetro.android.responses.PhotoDetailResponse;

/**
 * GET posts/{id}: one post with its users map.
 */
public class GetPhotoDetailRequest extends ApiRequest {

    private final String clusterPhotoId;

    public GetPhotoDetailRequest(String clusterPhotoId) {
        this.clusterPhotoId = clusterPhotoId;
    }

    @Override
    protected String getPath() {
        // With no trailing segment, this bare path reads the post.
        return "posts/" + encode(clusterPhotoId);
    }

    @Override
    protected Class<?> getResultClass() {
        return PhotoDetailResponse.class;
    }
}
