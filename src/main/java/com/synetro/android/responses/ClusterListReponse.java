package com.synetro.android.responses;

import com.synetro.android.models.Cluster;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * GET clusters: {clusters:[Cluster], unverifiedClusters:{email:[Cluster]}}. The name is spelled so.
 */
public class ClusterListReponse {

    private ArrayList<Cluster> clusters;
    private LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters;

    /**
     * @return the current user's clusters, or null
     */
    public ArrayList<Cluster> getClusters() {
        return clusters;
    }

    public void setClusters(ArrayList<Cluster> clusters) {
        this.clusters = clusters;
    }

    /**
     * @return the clusters waiting for an email to be verified, keyed by email in order, or null
     */
    public LinkedHashMap<String, ArrayList<Cluster>> getUnverifiedClusters() {
        return unverifiedClusters;
    }

    public void setUnverifiedClusters(LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters) {
        this.unverifiedClusters = unverifiedClusters;
    }
}
