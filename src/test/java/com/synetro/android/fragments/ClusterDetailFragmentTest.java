package com.synetro.android.fragments;

import static com.synetro.android.fragments.ClustersFragmentTest.dialogShown;
import static com.synetro.android.fragments.ClustersFragmentTest.fragmentShown;
import static com.synetro.android.fragments.ClustersFragmentTest.text;
import static com.synetro.android.fragments.ClustersFragmentTest.toastShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.synetro.android.AppTestCase;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.adapters.ClusterAdapter;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterDetailRequest;
import com.synetro.android.events.CheckShowInviteNowDialogEvent;
import com.synetro.android.events.NotePostedEvent;
import com.synetro.android.events.PhotoUploadProgressEvent;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.events.UploadsCompletedEvent;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.utils.AssetUploadTask;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ClusterDetailFragmentTest extends AppTestCase {

    @Test
    public void openShowsBannerNameCountsAndTheFeed() throws Exception {
        ClustersActivity activity = startApp();
        final ClusterDetailFragment detail = open(activity, "Family");
        View view = detail.getView();

        assertEquals("Family", text(activity.getActionBar().getCustomView(), R.id.actionbar_title));
        assertEquals("4 members · 10 posts", text(view, R.id.cluster_info));
        assertEquals(View.VISIBLE, view.findViewById(R.id.cluster_banner_container).getVisibility());
        assertNotNull(child(detail, "PhotoFeedLayoutFragment"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) detail.getView().findViewById(R.id.banner_image)).getDrawable() != null;
            }
        });
    }

    @Test
    public void tabsSwitchTheContentAndTheBanner() throws Exception {
        ClusterDetailFragment detail = open(startApp(), "Family");
        View view = detail.getView();

        tapTab(detail, R.id.second_tab, "PhotoFluidLayoutFragment");
        assertEquals(View.GONE, view.findViewById(R.id.cluster_banner_container).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.second_tab_selector).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.first_tab_selector).getVisibility());

        tapTab(detail, R.id.third_tab, "PhotoFeedLayoutFragmentMilestones");
        tapTab(detail, R.id.fourth_tab, "ClusterMembersFragmentDetail");
        tapTab(detail, R.id.first_tab, "PhotoFeedLayoutFragment");
        assertEquals(View.VISIBLE, view.findViewById(R.id.cluster_banner_container).getVisibility());
    }

    @Test
    public void postButtonOpensTheNoteScreen() throws Exception {
        ClustersActivity activity = startApp();
        ClusterDetailFragment detail = open(activity, "Family");
        View button = detail.getView().findViewById(R.id.post_content_button);
        assertEquals(1f, button.getAlpha(), 0f);

        button.performClick();
        waitFor(fragmentShown(activity, PostNoteFragment.class));
    }

    @Test
    public void aRecreatedClusterKeepsItsTabAndStillTakesPosts() throws Exception {
        ActivityController<ClustersActivity> controller = start();
        tapTab(open(controller.get(), "Family"), R.id.second_tab, "PhotoFluidLayoutFragment");

        controller.recreate();
        final ClustersActivity activity = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(activity, ClusterDetailFragment.class) != null
                        && child(find(activity, ClusterDetailFragment.class), "PhotoFluidLayoutFragment") != null;
            }
        });
        find(activity, ClusterDetailFragment.class).getView().findViewById(R.id.post_content_button).performClick();
        waitFor(fragmentShown(activity, PostNoteFragment.class));
    }

    @Test
    public void postButtonWithoutThePostPermissionOnlyExplains() throws Exception {
        ClustersActivity activity = startApp();
        ClusterDetailFragment detail = open(activity, "Hiking Club");
        View button = detail.getView().findViewById(R.id.post_content_button);
        assertEquals(0.5f, button.getAlpha(), 0f);

        button.performClick();
        waitFor(toastShown("Sorry! The administrator has disabled posting for this group."));
        assertNull(find(activity, PostNoteFragment.class));
    }

    @Test
    public void nonMemberRequestsToJoin() throws Exception {
        ClustersActivity activity = startApp();
        ClusterDetailFragment detail = open(activity, "Book Club");
        final View access = child(detail, "ClusterAccessFragment").getView();
        // The cluster's settings are not offered to a non-member.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_settings));

        access.findViewById(R.id.request_access_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return access.findViewById(R.id.access_requested).getVisibility() == View.VISIBLE;
            }
        });
        ClusterDetailResponse bookClub = fetch(new GetClusterDetailRequest("c3"));
        assertTrue(bookClub.getCluster().isHasRequestedToJoin());
    }

    @Test
    public void emptyClusterPromptsForAFirstPostAndShowsWhoItIsSharedWith() throws Exception {
        ClustersActivity activity = startApp();
        ClusterDetailFragment detail = open(activity, "Empty space");
        View view = detail.getView();
        waitFor(visible(view, R.id.empty_cluster_detail_container));
        assertEquals(View.GONE, view.findViewById(R.id.photo_layout_container).getVisibility());

        // The only other member is Riley; the signed-in user is left out.
        View row = ((android.view.ViewGroup) view.findViewById(R.id.share_with_container)).getChildAt(0);
        assertEquals(1, ((android.view.ViewGroup) view.findViewById(R.id.share_with_container)).getChildCount());
        assertEquals("Riley", text(row, R.id.left_name));
        assertEquals(View.GONE, row.findViewById(R.id.right_avatar).getVisibility());

        row.findViewById(R.id.left_avatar).performClick();
        waitFor(fragmentShown(activity, ProfilePhotoFragment.class));
        ClusterMember member = (ClusterMember) find(activity, ProfilePhotoFragment.class).getArguments()
                .getSerializable("cluster_member");
        assertEquals("u5", member.getUserId());
    }

    @Test
    public void aFirstPostTurnsTheEmptyClusterIntoTabsAndOffersTheInvitations() throws Exception {
        ClusterDetailFragment detail = open(startApp(), "Empty space");
        final View view = detail.getView();
        waitFor(visible(view, R.id.empty_cluster_detail_container));

        // What the note screen posts; the activity sends it, then the cluster refreshes its photos.
        EventBus.getDefault().post(new NotePostedEvent("Hello there", 0.107));
        waitFor(visible(view, R.id.photo_layout_container));
        assertEquals(View.GONE, view.findViewById(R.id.empty_cluster_detail_container).getVisibility());
        assertNotNull(child(detail, "PhotoFeedLayoutFragment"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "1 members · 1 posts".equals(text(view, R.id.cluster_info));
            }
        });
        // Now that there is content, Riley's pending invitation is offered.
        waitFor(dialogShown());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("Empty space"));
    }

    @Test
    public void pendingMembersAreInvitedFromTheDialog() throws Exception {
        open(startApp(), "Family");
        waitFor(dialogShown());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Still waiting for your invitation: Casey Brooks",
                ((android.widget.TextView) dialog.findViewById(R.id.dialog_invitations_members)).getText().toString());

        // "Not now" sends nothing, and the dialog may be offered again.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(dialogGone(dialog));
        assertTrue(member(fetch(new GetClusterDetailRequest("c1")), "u6").isPending());
        EventBus.getDefault().post(new CheckShowInviteNowDialogEvent());
        waitFor(dialogShown());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(toastShown("Invitations Sent!"));
        assertFalse(member(fetch(new GetClusterDetailRequest("c1")), "u6").isPending());
    }

    @Test
    public void theVisitIsReportedFiveSecondsAfterOpening() throws Exception {
        open(startApp(), "Hiking Club");
        assertEquals(2, unreadCount("c2"));

        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return unreadCount("c2") == 0;
            }
        });
    }

    @Test
    public void uploadProgressShowsForThisClusterAndHidesWhenDone() throws Exception {
        ClusterDetailFragment detail = open(startApp(), "Family");
        View view = detail.getView();
        View bar = view.findViewById(R.id.upload_progress_bar_container);

        EventBus.getDefault().post(new PhotoUploadProgressEvent("c2", 1, 2, 1.0,
                AssetUploadTask.UPLOAD_TYPE.PHOTO_THUMBNAIL, PhotoUploadProgressEvent.STEP.FINISHED));
        assertEquals(View.GONE, bar.getVisibility());

        EventBus.getDefault().post(new PhotoUploadProgressEvent("c1", 1, 2, 1.0,
                AssetUploadTask.UPLOAD_TYPE.PHOTO_THUMBNAIL, PhotoUploadProgressEvent.STEP.FINISHED));
        waitFor(visible(view, R.id.upload_progress_bar_container));
        assertEquals("Uploading 50%", text(view, R.id.upload_progress_bar_text));

        EventBus.getDefault().post(new UploadsCompletedEvent(AssetUploadTask.UPLOAD_TYPE.PHOTO_FULLSIZE));
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, bar.getVisibility());
        EventBus.getDefault().post(new UploadsCompletedEvent(AssetUploadTask.UPLOAD_TYPE.PHOTO_THUMBNAIL));
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void backRestoresTheListAndItsActionBar() throws Exception {
        final ClustersActivity activity = startApp();
        open(activity, "Hiking Club");

        // The details are asked for again (as the feed does when it finds no posts); the user goes
        // back before they arrive.
        EventBus.getDefault().post(new RefreshClusterDetailsEvent());
        activity.onBackPressed();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(activity, ClustersFragment.class) != null && activity.findViewById(R.id.clusters_list) != null;
            }
        });
        fetch(new GetClusterDetailRequest("c2"));
        assertEquals("Your spaces", text(activity.getActionBar().getCustomView(), R.id.actionbar_title));
        assertNull(activity.getCurrentCluster());
        ListView list = (ListView) activity.findViewById(R.id.clusters_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.VISIBLE, list.getChildAt(i).getVisibility());
        }
    }

    // ---- helpers ----

    /**
     * startApp() that keeps the controller, for recreating or stopping the activity.
     */
    static ActivityController<ClustersActivity> start() throws Exception {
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
     * Scrolls the list to the cluster's row first (openCluster taps only rows on the screen).
     */
    static ClusterDetailFragment open(ClustersActivity activity, String name) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.clusters_list);
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if (list.getAdapter().getItemViewType(position) == ClusterAdapter.CLUSTER_CELL
                    && name.equals(((Cluster) list.getAdapter().getItem(position)).getName())) {
                list.setSelection(position);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        final ClusterDetailFragment detail = openCluster(activity, name);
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
     * Each test gets its own bus: the activities of earlier tests are never destroyed and would
     * still answer the events.
     */
    @Before
    public void useAFreshEventBus() throws Exception {
        freshEventBus();
    }

    static void freshEventBus() throws Exception {
        Field field = EventBus.class.getDeclaredField("defaultInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    private static void tapTab(final ClusterDetailFragment detail, int tabId, final String childTag) throws Exception {
        detail.getView().findViewById(tabId).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return loaded(child(detail, childTag));
            }
        });
    }

    /**
     * A tab has shown its content (no spinner left). Leaving a feed while it still groups its posts
     * can crash (PhotoFeedLayoutFragment.onPause), so the tests wait for this.
     */
    private static boolean loaded(Fragment tab) {
        View spinner = tab == null || tab.getView() == null ? null : tab.getView().findViewById(R.id.loading_spinner);
        return tab != null && tab.getView() != null && (spinner == null || spinner.getVisibility() != View.VISIBLE);
    }

    static Fragment child(Fragment parent, String tag) {
        Fragment fragment = parent.getChildFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded() ? fragment : null;
    }

    static Callable<Boolean> visible(final View parent, final int id) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return parent.findViewById(id).getVisibility() == View.VISIBLE;
            }
        };
    }

    private static Callable<Boolean> dialogGone(final AlertDialog dialog) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return !dialog.isShowing();
            }
        };
    }

    private static int unreadCount(String clusterId) throws Exception {
        ClusterDetailResponse detail = fetch(new GetClusterDetailRequest(clusterId));
        return detail.getCluster().getUnreadKinds().getTotalActivityCount();
    }

    static ClusterMember member(ClusterDetailResponse detail, String userId) {
        for (ClusterMember member : detail.getMembers()) {
            if (userId.equals(member.getUserId())) {
                return member;
            }
        }
        fail("no member " + userId);
        return null;
    }

    /**
     * Sends the app's own request and waits for its answer; fails on onFailure.
     */
    @SuppressWarnings("unchecked")
    static <T> T fetch(ApiRequest request) throws Exception {
        final Object[] answer = new Object[1];
        request.get(new ApiRequest.ApiResponseListener() {
            public void onSuccess(ApiResponse result) {
                answer[0] = result.getDeserializedResult();
            }

            public void onFailure(ApiResponse result) {
                answer[0] = new AssertionError("the request failed");
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return answer[0] != null;
            }
        });
        if (answer[0] instanceof AssertionError) {
            throw (AssertionError) answer[0];
        }
        return (T) answer[0];
    }

    static String serverGet(String path) throws Exception {
        return call("GET", path, null);
    }

    /**
     * What another client of the server does meanwhile (as user u1).
     */
    static String serverPost(String path, String json) throws Exception {
        return call("POST", path, json);
    }

    private static String call(String method, String path, String json) throws Exception {
        String server = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-User-Id", "u1");
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
        }
        assertEquals(method + " " + path, 200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        in.close();
        connection.disconnect();
        return bytes.toString("UTF-8");
    }
}
