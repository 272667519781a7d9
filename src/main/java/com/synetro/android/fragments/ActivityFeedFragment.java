package com.synetro.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The activity tab of a cluster. It is outside ApplicationConstants.TabFragmentSet, so only its
 * factory and arguments exist.
 */
public class ActivityFeedFragment extends Fragment {

    private static final String CLUSTER_ID = "cluster_id";
    private static final String CLUSTER_OWNER_ID = "cluster_owner_id";
    private static final String IS_MUTED = "is_muted";

    public static ActivityFeedFragment newInstance(String clusterId, String clusterOwnerId, boolean isMuted) {
        ActivityFeedFragment fragment = new ActivityFeedFragment();
        Bundle args = new Bundle();
        args.putString(CLUSTER_ID, clusterId);
        args.putString(CLUSTER_OWNER_ID, clusterOwnerId);
        args.putBoolean(IS_MUTED, isMuted);
        fragment.setArguments(args);
        return fragment;
    }
}
