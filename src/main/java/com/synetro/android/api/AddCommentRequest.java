package com.synetro.android.api;

import com.synetro.android.models.Comment;

import java.util.HashMap;

/**
 * POST posts/{id}/comments {body}: adds a comment as the current user; answers with the new
 * Comment.
 */
public class AddCommentRequest extends ApiRequest {

    private final String clusterPhotoId;
    private final String body;

    public AddCommentRequest(String clusterPhotoId, String body) {
        this.clusterPhotoId = clusterPhotoId;
        this.body = body;
    }

    @Override
    protected String getPath() {
        return "posts/" + encode(clusterPhotoId) + "/comments";
    }

    @Override
    protected Object getBody() {
        HashMap<String, Object> json = new HashMap<String, Object>();
        json.put("body", body);
        return json;
    }

    @Override
    protected Class<?> getResultClass() {
        return Comment.class;
    }
}
