package com.synetro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.adapters.ClusterAdapter;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.fragments.ClusterDetailFragment;
import com.synetro.android.fragments.PhotoFeedLayoutFragment;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.PhotoRowFeed;
import com.synetro.android.responses.ClusterDetailResponse;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the tests that run the app against the API server stand-in (started by .ci/run, or by
 * hand with `node stubs/server/server.js`). Each test starts from the seed data and a fresh event
 * bus. Here are the helpers that more than one test class uses.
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
     * Each test gets its own bus: the activities of earlier tests are never destroyed and would
     * still answer the events.
     */
    @Before
    public void useAFreshEventBus() throws Exception {
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    // ---- the app and its screens ----

    /**
     * Starts the app as Android does and waits until the clusters list has loaded; the controller
     * recreates or stops the activity.
     */
    protected static ActivityController<ClustersActivity> startApp() throws Exception {
        ActivityController<ClustersActivity> controller = Robolectric.buildActivity(ClustersActivity.class).setup();
        final ListView list = (ListView) controller.get().findViewById(R.id.clusters_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() > 3;
            }
        });
        return controller;
    }

    /**
     * Scrolls the list to the named cluster's row, taps it and waits until the cluster has loaded.
     */
    protected static ClusterDetailFragment openCluster(final ClustersActivity activity, String name) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.clusters_list);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (list.getAdapter().getItemViewType(position) == ClusterAdapter.CLUSTER_CELL
                    && name.equals(((Cluster) list.getAdapter().getItem(position)).getName())) {
                list.setSelection(position);
                shadowOf(Looper.getMainLooper()).idle();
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
        final ClusterDetailFragment detail = find(activity, ClusterDetailFragment.class);
        // Loaded: the feed has its posts, or the access screen or the first-post prompt shows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return loaded(child(detail, "PhotoFeedLayoutFragment")) || child(detail, "ClusterAccessFragment") != null
                        || detail.getView().findViewById(R.id.empty_cluster_detail_container).getVisibility() == View.VISIBLE;
            }
        });
        return detail;
    }

    /**
     * A tab has shown its content (no spinner left) and has no request or grouping left running. A
     * feed hides its spinner before its posts arrive, so the tests wait for this.
     */
    protected static boolean loaded(Fragment tab) {
        View spinner = tab == null || tab.getView() == null ? null : tab.getView().findViewById(R.id.loading_spinner);
        return tab != null && tab.getView() != null && (spinner == null || spinner.getVisibility() != View.VISIBLE)
                && requestsDone();
    }

    /**
     * Opens the space's members screen (menu "Settings") and taps the named member.
     */
    protected static ClustersActivity openMember(String cluster, final String name) throws Exception {
        final ClustersActivity activity = startApp().get();
        openCluster(activity, cluster);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(R.id.members_list);
                return list != null && positionOfMember(list, name) >= 0;
            }
        });
        tapMember((ListView) activity.findViewById(R.id.members_list), name);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * @return the position of the member's row in a members list, or -1
     */
    protected static int positionOfMember(ListView list, String name) {
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            Object item = list.getAdapter().getItem(position);
            if (item instanceof ClusterMember && name.equals(((ClusterMember) item).getNames().getFullName())) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Taps the member's row in a members list.
     */
    protected static void tapMember(ListView list, String name) {
        int position = positionOfMember(list, name);
        assertTrue("no row for " + name, position >= 0);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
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
     * @return the added child fragment under this tag, or null
     */
    protected static Fragment child(Fragment parent, String tag) {
        Fragment fragment = parent.getChildFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    /**
     * The text of the TextView under the view (public: plain Robolectric tests use it too).
     */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    // ---- the feed and its dialogs ----

    /**
     * Opens the cluster from the list and waits until its feed tab shows posts.
     */
    protected static PhotoFeedLayoutFragment openFeed(ClustersActivity activity, String name) throws Exception {
        final ClusterDetailFragment detail = openCluster(activity, name);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return tab(detail) instanceof PhotoFeedLayoutFragment && list(tab(detail)).getAdapter().getCount() > 1
                        && loaded(tab(detail));
            }
        });
        return (PhotoFeedLayoutFragment) tab(detail);
    }

    /**
     * The open tab of the cluster.
     */
    protected static Fragment tab(ClusterDetailFragment detail) {
        return detail.getChildFragmentManager().findFragmentById(R.id.photo_layout_container);
    }

    /**
     * The list of posts of a feed or grid tab, or null before its view.
     */
    protected static ListView list(Fragment fragment) {
        return fragment.getView() == null ? null : (ListView) fragment.getView().findViewById(R.id.photos_grid);
    }

    /**
     * Scrolls the feed to the post's card and returns that row on screen.
     */
    protected static View card(PhotoFeedLayoutFragment feed, String postId) throws Exception {
        final ListView list = list(feed);
        final int position = positionOf(feed, postId);
        list.setSelection(position - 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition();
            }
        });
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * @return the position of the post's card in the feed, or -1
     */
    protected static int positionOf(PhotoFeedLayoutFragment feed, String postId) {
        PhotoFeedLayoutFragment.PhotosAdapter adapter = (PhotoFeedLayoutFragment.PhotosAdapter) list(feed).getAdapter();
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            PhotoRowFeed row = adapter.getItem(i);
            if (row != null && row.getPhoto().getId().equals(postId)) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * A finger taps the middle of the view at this time.
     */
    protected static void tap(View view, long at) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Picks the row with this label in the list dialog shown under the tag.
     */
    protected static void choose(FragmentManager manager, String tag, String label) throws Exception {
        int row = labels(manager, tag).indexOf(label);
        ((AlertDialog) ((DialogFragment) manager.findFragmentByTag(tag)).getDialog()).getListView().performItemClick(null, row, row);
    }

    /**
     * Waits for the list dialog shown under the tag and returns its rows.
     */
    protected static ArrayList<String> labels(FragmentManager manager, String tag) throws Exception {
        waitFor(dialogFragmentShown(manager, tag));
        ListView rows = ((AlertDialog) ((DialogFragment) manager.findFragmentByTag(tag)).getDialog()).getListView();
        ArrayList<String> labels = new ArrayList<String>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            labels.add(rows.getAdapter().getItem(i).toString());
        }
        return labels;
    }

    /**
     * The rows of the post's options dialog, in order.
     */
    protected static void assertOptions(FragmentManager manager, String expected) throws Exception {
        assertEquals(expected, labels(manager, "PhotoOptionsDialog").toString());
    }

    /**
     * Taps the positive button of the confirmation dialog.
     */
    protected static void confirm(FragmentManager manager) throws Exception {
        waitFor(dialogFragmentShown(manager, "ConfirmationDialog"));
        ((AlertDialog) ((DialogFragment) manager.findFragmentByTag("ConfirmationDialog")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static Callable<Boolean> dialogFragmentShown(final FragmentManager manager, final String tag) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return manager.findFragmentByTag(tag) != null && ((DialogFragment) manager.findFragmentByTag(tag)).getDialog() != null;
            }
        };
    }

    // ---- waiting ----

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

    /**
     * True when no request or other AsyncTask of the app is running and no answer waits on the main
     * looper. A task handed to the pool a moment ago does not count as active until its thread
     * takes it, so it first gets 20 ms to start.
     */
    protected static boolean requestsDone() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle();
    }

    protected static Callable<Boolean> fragmentShown(final FragmentActivity activity, final Class<? extends Fragment> type) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return find(activity, type) != null;
            }
        };
    }

    protected static Callable<Boolean> dialogShown() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        };
    }

    protected static Callable<Boolean> toastShown(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        };
    }

    // ---- the server stand-in, as another client of it ----

    /**
     * GETs the path as user u1 and maps the answer (JsonNode for the plain JSON).
     */
    protected static <T> T serverGet(String path, Class<T> type) throws Exception {
        return ClusterApplication.getInstance().getMapper().readValue(call("GET", path, "u1", null), type);
    }

    /**
     * What another client does meanwhile, as this user: POSTs the body (JSON, or a file's bytes;
     * none reads as {}).
     */
    protected static JsonNode serverPost(String path, String userId, byte[] body) throws Exception {
        return ClusterApplication.getInstance().getMapper().readTree(call("POST", path, userId, body));
    }

    private static InputStream call(String method, String path, String userId, byte[] body) throws Exception {
        String server = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-User-Id", userId);
        if (body != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
        }
        assertEquals(method + " " + path, 200, connection.getResponseCode());
        return connection.getInputStream();
    }

    /**
     * The post's JSON on the server.
     */
    protected static JsonNode post(String postId) throws Exception {
        return serverGet("posts/" + postId, JsonNode.class).get("photo");
    }

    /**
     * True when the JSON list holds the value.
     */
    protected static boolean holds(JsonNode list, String value) {
        for (JsonNode item : list) {
            if (value.equals(item.asText())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cluster's members on the server, by name.
     */
    protected static Map<String, ClusterMember> members(String clusterId) throws Exception {
        Map<String, ClusterMember> members = new HashMap<String, ClusterMember>();
        for (ClusterMember member : serverGet("clusters/" + clusterId, ClusterDetailResponse.class).getMembers()) {
            members.put(member.getNames().getFullName(), member);
        }
        return members;
    }
}
