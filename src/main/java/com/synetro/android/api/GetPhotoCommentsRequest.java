/*
 * Fetches the comments of one post and maps the answer to PhotoCommentsResponse.
 */
package com.synetro.android.api;

import com.synetro.android.responses.PhotoCommentsResponse;

/**
 * GET posts/{id}/comments: all comments of the post with their authors.
 */
public class GetPhotoCommentsRequest extends ApiRequest {

    private final String clusterPhotoId;

    public GetPhotoCommentsRequest(String clusterPhotoId) {
        this.clusterPhotoId = clusterPhotoId;
    }

    @Override
    protected String getPath() {
        // The same posts/{id} root as the detail request, with comments appended;
        // DeleteCommentRequest extends this path with the comment id.
        return "posts/" + encode(clusterPhotoId) + "/comments";
    }

    @Override
    protected Class<?> getResultClass() {
        return PhotoCommentsResponse.class;
    }
}
