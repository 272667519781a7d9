package com.synetro.android.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The comments shown on a feed card (JSON {recentComments, firstComment}): the first comment of the
 * post, if it is not among the recent ones, and the latest comments.
 */
public class Comments implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<Comment> recentComments;
    private Comment firstComment;

    public Comments() {
    }

    /**
     * @return the recent comments; never null (an empty list is created and kept when absent)
     */
    public ArrayList<Comment> getRecentComments() {
        if (recentComments == null) {
            recentComments = new ArrayList<Comment>();
        }
        return recentComments;
    }

    public void setRecentComments(ArrayList<Comment> recentComments) {
        this.recentComments = recentComments;
    }

    public Comment getFirstComment() {
        return firstComment;
    }

    public void setFirstComment(Comment firstComment) {
        this.firstComment = firstComment;
    }
}
