/*
 * Builds the delete path for one comment of a post; only getPath is overridden, so body and result
 * type fall back to ApiRequest's defaults.
 */
package com.synetro.android.api;

/**
 * POST posts/{id}/comments/{commentId}/delete: deletes the comment. No answer body is mapped.
 */
public class DeleteCommentRequest extends ApiRequest {

    private final String clusterPhotoId;
    private final String commentId;

    public DeleteCommentRequest(String clusterPhotoId, String commentId) {
        this.clusterPhotoId = clusterPhotoId;
        this.commentId = commentId;
    }

    @Override
    protected String getPath() {
        // The post id comes first, then the comment id; swapping the constructor arguments builds
        // a different path.
        return "posts/" + encode(clusterPhotoId) + "/comments/" + encode(commentId) + "/delete";
    }
}
