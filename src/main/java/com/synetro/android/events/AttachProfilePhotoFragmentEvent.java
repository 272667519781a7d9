package com.synetro.android.events;

import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterUser;

/**
 * Asks the activity to open the profile of a member or of a user; exactly one of them is set.
 */
public class AttachProfilePhotoFragmentEvent {

    private final ClusterMember clusterMember;
    private final ClusterUser clusterUser;
    private final boolean attachedDirectly;

    public AttachProfilePhotoFragmentEvent(ClusterMember clusterMember, boolean attachedDirectly) {
        this.clusterMember = clusterMember;
        this.clusterUser = null;
        this.attachedDirectly = attachedDirectly;
    }

    public AttachProfilePhotoFragmentEvent(ClusterUser clusterUser, boolean attachedDirectly) {
        this.clusterMember = null;
        this.clusterUser = clusterUser;
        this.attachedDirectly = attachedDirectly;
    }

    /**
     * @return the member, or null when a user was given
     */
    public ClusterMember getClusterMember() {
        return clusterMember;
    }

    /**
     * @return the user, or null when a member was given
     */
    public ClusterUser getClusterUser() {
        return clusterUser;
    }

    public boolean isAttachedDirectly() {
        return attachedDirectly;
    }
}
