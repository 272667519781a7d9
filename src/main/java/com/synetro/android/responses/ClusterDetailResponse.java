/*
 * Carries one cluster with its members and permission-setting strings as a plain holder filled
 * through setters; each getter returns its field as set, so anything absent from the response
 * stays null, unlike the lazily created lists in ClusterPostsResponse.
 */
package com.synetro.android.responses;

import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;

import java.util.ArrayList;

/**
 * One cluster with its members: {cluster, members:[ClusterMember], permissionSettings:[str]}.
 */
public class ClusterDetailResponse {

    private Cluster cluster;
    private ArrayList<ClusterMember> members;
    private ArrayList<String> permissionSettings;

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public ArrayList<ClusterMember> getMembers() {
        return members;
    }

    public void setMembers(ArrayList<ClusterMember> members) {
        this.members = members;
    }

    /**
     * Returned as stored and not replaced with an empty list, so callers check for null before
     * iterating.
     */
    public ArrayList<String> getPermissionSettings() {
        return permissionSettings;
    }

    public void setPermissionSettings(ArrayList<String> permissionSettings) {
        this.permissionSettings = permissionSettings;
    }
}
