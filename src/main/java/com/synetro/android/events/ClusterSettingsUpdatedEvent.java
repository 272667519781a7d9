/*
 * Immutable carrier that hands subscribers a cluster, its member list and a list of permission
 * strings in one object. ClusterMembersFragment in this document reads only the cluster and the
 * members, and it replaces its list when the cluster ids match.
 */
package com.synetro.android.events;

import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;

import java.util.ArrayList;

/**
 * Carries fresh cluster data to the settings (members) screen.
 */
public class ClusterSettingsUpdatedEvent {

    private final Cluster cluster;
    private final ArrayList<ClusterMember> members;
    private final ArrayList<String> permissionSettings;

    /**
     * Both lists are stored as given and not copied, so later changes by the poster show through
     * to every subscriber.
     */
    public ClusterSettingsUpdatedEvent(Cluster cluster, ArrayList<ClusterMember> members, ArrayList<String> permissionSettings) {
        this.cluster = cluster;
        this.members = members;
        this.permissionSettings = permissionSettings;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public ArrayList<ClusterMember> getMembers() {
        return members;
    }

    public ArrayList<String> getPermissionSettings() {
        return permissionSettings;
    }
}
