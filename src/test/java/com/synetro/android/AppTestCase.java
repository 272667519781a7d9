package com.synetro.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.adapters.ClusterAdapter;
import com.synetro.android.fragments.ClusterDetailFragment;
import com.synetro.android.models.Cluster;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that run the app against the API server stand-in (started by .ci/run, or by
 * hand with `node stubs/server/server.js`). Each test starts from the seed data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void resetServer() throws Exception {
        String server = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "reset").openConnection();
        connection.setRequestMethod("POST");
        if (connection.getResponseCode() != 200) {
            fail("the server stand-in did not reset");
        }
        connection.disconnect();
    }

    /**
     * Starts the app as Android does and waits until the clusters list has loaded.
     */
    protected static ClustersActivity startApp() throws Exception {
        ClustersActivity activity = Robolectric.buildActivity(ClustersActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.clusters_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 3;
            }
        });
        return activity;
    }

    /**
     * Taps the row of the named cluster in the list and waits until the cluster has loaded.
     */
    protected static ClusterDetailFragment openCluster(final ClustersActivity activity, String name) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.clusters_list);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (list.getAdapter().getItemViewType(position) == ClusterAdapter.CLUSTER_CELL
                    && name.equals(((Cluster) list.getAdapter().getItem(position)).getName())) {
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
                break;
            }
        }
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(activity, ClusterDetailFragment.class) != null
                        && activity.getCurrentCluster().getMembersCount() > 0;
            }
        });
        return find(activity, ClusterDetailFragment.class);
    }

    /**
     * @return the added fragment of this class in the activity's stack, or null
     */
    protected static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds: requests answer on background threads and
     * post their callbacks to it. Each round moves the clock on by 20 ms, so delayed work and
     * animations run too.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }
}
