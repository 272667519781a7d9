package com.synetro.android.responses;

import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One page of posts: {users:{id:ClusterUser}, posts:[ClusterPost], invitedMembers:[ClusterMember]}.
 */
public class ClusterPostsResponse {

    private LinkedHashMap<String, ClusterUser> users;
    private ArrayList<ClusterPost> posts;
    private ArrayList<ClusterMember> invitedMembers;

    /**
     * @return the users named by the posts, keyed by user id; never null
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

    /**
     * @return the posts of the page; never null
     */
    public ArrayList<ClusterPost> getPosts() {
        if (posts == null) {
            posts = new ArrayList<ClusterPost>();
        }
        return posts;
    }

    public void setPosts(ArrayList<ClusterPost> posts) {
        this.posts = posts;
    }

    /**
     * @return the invited (pending) members, or null
     */
    public ArrayList<ClusterMember> getInvitedMembers() {
        return invitedMembers;
    }

    public void setInvitedMembers(ArrayList<ClusterMember> invitedMembers) {
        this.invitedMembers = invitedMembers;
    }
}
