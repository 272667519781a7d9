package com.synetro.android.responses;

import com.synetro.android.models.ClusterMember;

import java.util.ArrayList;

/**
 * The current user's contacts on the server: {recentMembers:[ClusterMember], friendMembers:[ClusterMember]}.
 */
public class ContactsResponse {

    private ArrayList<ClusterMember> recentMembers;
    private ArrayList<ClusterMember> friendMembers;

    /**
     * @return the members recently shared with, or null
     */
    public ArrayList<ClusterMember> getRecentMembers() {
        return recentMembers;
    }

    public void setRecentMembers(ArrayList<ClusterMember> recentMembers) {
        this.recentMembers = recentMembers;
    }

    /**
     * @return the members of the user's other clusters, or null
     */
    public ArrayList<ClusterMember> getFriendMembers() {
        return friendMembers;
    }

    public void setFriendMembers(ArrayList<ClusterMember> friendMembers) {
        this.friendMembers = friendMembers;
    }
}
