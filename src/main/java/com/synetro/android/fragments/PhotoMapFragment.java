package com.synetro.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The map tab of a cluster. It is outside ApplicationConstants.TabFragmentSet, so only its factory
 * and arguments exist.
 */
public class PhotoMapFragment extends Fragment {

    private static final String CLUSTER_ID = "cluster_id";
    private static final String PHOTOS_COUNT = "photos_count";
    private static final String CLUSTER_OWNER_ID = "cluster_owner_id";

    public static PhotoMapFragment newInstance(String clusterId, int photosCount, String clusterOwnerId) {
        PhotoMapFragment fragment = new PhotoMapFragment();
        Bundle args = new Bundle();
        args.putString(CLUSTER_ID, clusterId);
        args.putInt(PHOTOS_COUNT, photosCount);
        args.putString(CLUSTER_OWNER_ID, clusterOwnerId);
        fragment.setArguments(args);
        return fragment;
    }
}
