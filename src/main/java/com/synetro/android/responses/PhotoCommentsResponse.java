package com.synetro.android.responses;

import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.Comment;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * All comments of one post with their authors: {comments:[Comment], users:{id:ClusterUser}}.
 */
public class PhotoCommentsResponse {

    private ArrayList<Comment> comments;
    private LinkedHashMap<String, ClusterUser> users;

    /**
     * @return the comments; never null
     */
    public ArrayList<Comment> getComments() {
        if (comments == null) {
            comments = new ArrayList<Comment>();
        }
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    /**
     * @return the comment authors keyed by user id; never null
     */
    public LinkedHashMap<String, ClusterUser> getUsers() {
        if (users == null) {
            users = new LinkedHashMap<String, ClusterUser>();
        }
        return users;
    }

    public void setUsers(LinkedHashMap<String, ClusterUser> users) {
        this.users = users;
    }
}
