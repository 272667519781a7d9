package com.synetro.android.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.synetro.android.AppTestCase;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.models.Cluster;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ClustersFragmentTest extends AppTestCase {

    @Test
    public void startShowsTheSeededClusters() throws Exception {
        ClustersActivity activity = Robolectric.buildActivity(ClustersActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.clusters_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 3;
            }
        });
        // The header row, the unverified row, then the clusters.
        assertEquals("Family", ((Cluster) list.getAdapter().getItem(2)).getName());
    }
}
