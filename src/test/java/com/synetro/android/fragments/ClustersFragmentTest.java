package com.synetro.android.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.synetro.android.AppTestCase;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.models.Cluster;

import org.junit.Test;

public class ClustersFragmentTest extends AppTestCase {

    @Test
    public void startShowsTheSeededClusters() throws Exception {
        ClustersActivity activity = startApp();
        ListView list = (ListView) activity.findViewById(R.id.clusters_list);
        // The header row, the unverified row, then the clusters.
        assertEquals("Family", ((Cluster) list.getAdapter().getItem(2)).getName());
    }

    @Test
    public void tappingAClusterOpensIt() throws Exception {
        ClustersActivity activity = startApp();
        ClusterDetailFragment detail = openCluster(activity, "Family");
        assertEquals("c1", activity.getCurrentCluster().getId());
    }
}
