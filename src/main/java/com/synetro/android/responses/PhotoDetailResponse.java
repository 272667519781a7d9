package com.synetro.android.responses;

import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;

import java.util.LinkedHashMap;

/**
 * One post with the users it names: {photo: ClusterPost, users:{id:ClusterUser}}.
 */
public class PhotoDetailResponse {

    private ClusterPost photo;
    private LinkedHashMap<String, ClusterUser> users;

    public ClusterPost getPhoto() {
        return photo;
    }

    public void setPhoto(ClusterPost photo) {
        this.photo = photo;
    }

    /**
     * @return the users, keyed by user id
     */
    public LinkedHashMap<String, ClusterUser> getUsers() {
        return users;
    }

    public void setUsers(LinkedHashMap<String, ClusterUser> users) {
        this.users = users;
    }
}
