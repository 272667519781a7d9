package com.synetro.android.models;

import java.io.Serializable;

/**
 * One comment on a post (JSON {id, userId, body}). The id is null for a comment added locally.
 */
public class Comment implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String userId;
    private String body;

    public Comment() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
