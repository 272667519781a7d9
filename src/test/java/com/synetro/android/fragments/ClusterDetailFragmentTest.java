/*
 * Robolectric tests that drive ClusterDetailFragment inside a running ClustersActivity. Each test
 * starts the app with the inherited startApp, opens a seeded cluster by name with openCluster,
 * then clicks views or posts EventBus events. Results are checked through views, child fragments
 * looked up by tag, dialogs, toasts, or server state read back with serverGet. Outcomes that
 * arrive later are awaited through waitFor with Callable<Boolean> conditions, some built by the
 * private helpers at the bottom, and delayed work is run by idling the main Looper's shadow. The
 * expected values depend on seeded clusters: c1 Family, c2 Hiking Club, c3 Book Club and Empty
 * space.
 */
package com.synetro.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.synetro.android.AppTestCase;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.events.CheckShowInviteNowDialogEvent;
import com.synetro.android.events.NotePostedEvent;
import com.synetro.android.events.PhotoUploadProgressEvent;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.events.UploadsCompletedEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.utils.AssetUploadTask;

import de.greenrobot.event.EventBus;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ClusterDetailFragmentTest extends AppTestCase {

    @Test
    public void openShowsBannerNameCountsAndTheFeed() throws Exception {
        ClustersActivity activity = startApp().get();
        // openCluster hands back the detail fragment for the named cluster, so the test reads its
        // views directly.
        final ClusterDetailFragment detail = openCluster(activity, "Family");
        View view = detail.getView();

        assertEquals("Family", text(activity.getActionBar().getCustomView(), R.id.actionbar_title));
        // The same "4 members · 10 posts" text appears on Family's row in the list tests, so the
        // header and the list row must format counts alike.
        assertEquals("4 members · 10 posts", text(view, R.id.cluster_info));
        assertEquals(View.VISIBLE, view.findViewById(R.id.cluster_banner_container).getVisibility());
        // The feed is the default first tab and is hosted as a child fragment under this tag.
        assertNotNull(child(detail, "PhotoFeedLayoutFragment"));
        // The banner image arrives after the view is built, so its drawable is awaited rather than
        // asserted at once.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) detail.getView().findViewById(R.id.banner_image)).getDrawable() != null;
            }
        });
    }

    @Test
    public void tabsSwitchTheContentAndTheBanner() throws Exception {
        ClusterDetailFragment detail = openCluster(startApp().get(), "Family");
        View view = detail.getView();

        // The second tab swaps in the fluid layout and hides the banner; exactly one tab selector
        // stays visible to mark the active tab.
        tapTab(detail, R.id.second_tab, "PhotoFluidLayoutFragment");
        assertEquals(View.GONE, view.findViewById(R.id.cluster_banner_container).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.second_tab_selector).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.first_tab_selector).getVisibility());

        tapTab(detail, R.id.third_tab, "PhotoFeedLayoutFragmentMilestones");
        tapTab(detail, R.id.fourth_tab, "ClusterMembersFragmentDetail");
        // Coming back to the first tab must bring the banner back, since only the feed tab shows
        // it.
        tapTab(detail, R.id.first_tab, "PhotoFeedLayoutFragment");
        assertEquals(View.VISIBLE, view.findViewById(R.id.cluster_banner_container).getVisibility());
    }

    @Test
    public void postButtonOpensTheNoteScreen() throws Exception {
        ClustersActivity activity = startApp().get();
        ClusterDetailFragment detail = openCluster(activity, "Family");
        View button = detail.getView().findViewById(R.id.post_content_button);
        // Full alpha marks posting as allowed for this user in Family; Hiking Club shows 0.5
        // instead.
        assertEquals(1f, button.getAlpha(), 0f);

        button.performClick();
        waitFor(fragmentShown(activity, PostNoteFragment.class));
    }

    @Test
    public void aRecreatedClusterKeepsItsTabAndStillTakesPosts() throws Exception {
        ActivityController<ClustersActivity> controller = startApp();
        tapTab(openCluster(controller.get(), "Family"), R.id.second_tab, "PhotoFluidLayoutFragment");

        // Recreating the activity builds a new fragment, which must restore the second tab rather
        // than fall back to the default feed.
        controller.recreate();
        final ClustersActivity activity = controller.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The fragment check comes first because child is then called on the fragment it
                // found.
                return find(activity, ClusterDetailFragment.class) != null
                        && child(find(activity, ClusterDetailFragment.class), "PhotoFluidLayoutFragment") != null;
            }
        });
        // After recreation the post button must still open the note screen, so its click handling
        // has to be set up again on the new view.
        find(activity, ClusterDetailFragment.class).getView().findViewById(R.id.post_content_button).performClick();
        waitFor(fragmentShown(activity, PostNoteFragment.class));
    }

    @Test
    public void postButtonWithoutThePostPermissionOnlyExplains() throws Exception {
        ClustersActivity activity = startApp().get();
        ClusterDetailFragment detail = openCluster(activity, "Hiking Club");
        View button = detail.getView().findViewById(R.id.post_content_button);
        // Half alpha marks posting as disabled, but the button still takes clicks so it can
        // explain why.
        assertEquals(0.5f, button.getAlpha(), 0f);

        button.performClick();
        waitFor(toastShown("Sorry! The administrator has disabled posting for this group."));
        // No note screen may be opened when posting is not permitted.
        assertNull(find(activity, PostNoteFragment.class));
    }

    @Test
    public void nonMemberRequestsToJoin() throws Exception {
        ClustersActivity activity = startApp().get();
        ClusterDetailFragment detail = openCluster(activity, "Book Club");
        // A non-member gets the access child fragment in place of the feed.
        final View access = child(detail, "ClusterAccessFragment").getView();
        // The cluster's settings are not offered to a non-member.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.action_settings));

        access.findViewById(R.id.request_access_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return access.findViewById(R.id.access_requested).getVisibility() == View.VISIBLE;
            }
        });
        // Reading the cluster back from the server shows that the join request reached it, not
        // only that the label changed.
        ClusterDetailResponse bookClub = serverGet("clusters/c3", ClusterDetailResponse.class);
        assertTrue(bookClub.getCluster().isHasRequestedToJoin());
    }

    @Test
    public void emptyClusterPromptsForAFirstPostAndShowsWhoItIsSharedWith() throws Exception {
        ClustersActivity activity = startApp().get();
        ClusterDetailFragment detail = openCluster(activity, "Empty space");
        View view = detail.getView();
        // The empty prompt takes the place of the photo container, and it is awaited because the
        // details load asynchronously.
        waitFor(visible(view, R.id.empty_cluster_detail_container));
        assertEquals(View.GONE, view.findViewById(R.id.photo_layout_container).getVisibility());

        // The only other member is Riley; the signed-in user is left out.
        View row = ((android.view.ViewGroup) view.findViewById(R.id.share_with_container)).getChildAt(0);
        // The share-with rows hold two member slots each, so one remaining member leaves the right
        // slot hidden.
        assertEquals(1, ((android.view.ViewGroup) view.findViewById(R.id.share_with_container)).getChildCount());
        assertEquals("Riley", text(row, R.id.left_name));
        assertEquals(View.GONE, row.findViewById(R.id.right_avatar).getVisibility());

        // Tapping the avatar opens the profile with that member passed as the "cluster_member"
        // argument; u5 is Riley's id.
        row.findViewById(R.id.left_avatar).performClick();
        waitFor(fragmentShown(activity, ProfilePhotoFragment.class));
        ClusterMember member = (ClusterMember) find(activity, ProfilePhotoFragment.class).getArguments()
                .getSerializable("cluster_member");
        assertEquals("u5", member.getUserId());
    }

    @Test
    public void aFirstPostTurnsTheEmptyClusterIntoTabsAndOffersTheInvitations() throws Exception {
        ActivityController<ClustersActivity> controller = startApp();
        waitFor(visible(openCluster(controller.get(), "Empty space").getView(), R.id.empty_cluster_detail_container));
        // The screen turns while the prompt shows, before any tab was chosen.
        controller.recreate();
        // The recreated activity holds a new fragment instance, so it is looked up again instead
        // of reusing the old one.
        waitFor(fragmentShown(controller.get(), ClusterDetailFragment.class));
        ClusterDetailFragment detail = find(controller.get(), ClusterDetailFragment.class);
        final View view = detail.getView();
        waitFor(visible(view, R.id.empty_cluster_detail_container));

        // What the note screen posts; the activity sends it, then the cluster refreshes its photos.
        EventBus.getDefault().post(new NotePostedEvent("Hello there", 0.107));
        // A first post has to switch the layout from the empty prompt to the photo container.
        waitFor(visible(view, R.id.photo_layout_container));
        assertEquals(View.GONE, view.findViewById(R.id.empty_cluster_detail_container).getVisibility());
        assertNotNull(child(detail, "PhotoFeedLayoutFragment"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // After the post the counts read one post, and the text keeps the plural words
                // even for one member.
                return "1 members · 1 posts".equals(text(view, R.id.cluster_info));
            }
        });
        // Now that there is content, Riley's pending invitation is offered.
        waitFor(dialogShown());
        // The invitation dialog names the cluster in its title.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("Empty space"));
    }

    @Test
    public void pendingMembersAreInvitedFromTheDialog() throws Exception {
        openCluster(startApp().get(), "Family");
        waitFor(dialogShown());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Casey Brooks is Family's only pending member, so the dialog lists just that name.
        assertEquals("Still waiting for your invitation: Casey Brooks",
                ((android.widget.TextView) dialog.findViewById(R.id.dialog_invitations_members)).getText().toString());

        // "Not now" sends nothing, and the dialog may be offered again.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(dialogGone(dialog));
        // members maps member names to the server's ClusterMember records for a cluster.
        assertTrue(members("c1").get("Casey Brooks").isPending());
        // This event makes the fragment decide again whether to offer the dialog; since nothing
        // was sent, it shows again.
        EventBus.getDefault().post(new CheckShowInviteNowDialogEvent());
        waitFor(dialogShown());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(toastShown("Invitations Sent!"));
        // The positive button sends the invitations, which clears Casey's pending flag on the
        // server.
        assertFalse(members("c1").get("Casey Brooks").isPending());
    }

    @Test
    public void theVisitIsReportedFiveSecondsAfterOpening() throws Exception {
        openCluster(startApp().get(), "Hiking Club");
        // Opening alone does not clear Hiking Club's two unread items.
        assertEquals(2, unreadCount("c2"));

        // Moving the main looper's clock forward five seconds runs the delayed visit report, and
        // the server call it makes is then awaited.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return unreadCount("c2") == 0;
            }
        });
    }

    @Test
    public void uploadProgressShowsForThisClusterAndHidesWhenDone() throws Exception {
        ClusterDetailFragment detail = openCluster(startApp().get(), "Family");
        View view = detail.getView();
        View bar = view.findViewById(R.id.upload_progress_bar_container);

        // Progress for c2 is ignored while c1 is shown, so the bar stays hidden.
        EventBus.getDefault().post(new PhotoUploadProgressEvent("c2", 1, 2, 1.0,
                AssetUploadTask.UPLOAD_TYPE.PHOTO_THUMBNAIL, PhotoUploadProgressEvent.STEP.FINISHED));
        assertEquals(View.GONE, bar.getVisibility());

        EventBus.getDefault().post(new PhotoUploadProgressEvent("c1", 1, 2, 1.0,
                AssetUploadTask.UPLOAD_TYPE.PHOTO_THUMBNAIL, PhotoUploadProgressEvent.STEP.FINISHED));
        // For c1 the bar shows, and this event's values give the text "Uploading 50%".
        waitFor(visible(view, R.id.upload_progress_bar_container));
        assertEquals("Uploading 50%", text(view, R.id.upload_progress_bar_text));

        // Finishing full-size uploads leaves the bar up even after 600 ms; only finished
        // thumbnails hide it within that time.
        EventBus.getDefault().post(new UploadsCompletedEvent(AssetUploadTask.UPLOAD_TYPE.PHOTO_FULLSIZE));
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, bar.getVisibility());
        EventBus.getDefault().post(new UploadsCompletedEvent(AssetUploadTask.UPLOAD_TYPE.PHOTO_THUMBNAIL));
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void backRestoresTheListAndItsActionBar() throws Exception {
        final ClustersActivity activity = startApp().get();
        openCluster(activity, "Hiking Club");

        // The details are asked for again (as the feed does when it finds no posts); the user goes
        // back before they arrive.
        EventBus.getDefault().post(new RefreshClusterDetailsEvent());
        activity.onBackPressed();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(activity, ClustersFragment.class) != null && activity.findViewById(R.id.clusters_list) != null;
            }
        });
        // The late answer arrives on the list.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting for all requests makes sure the late answer has been delivered before
                // anything is checked.
                return requestsDone();
            }
        });
        // Idling runs any main-thread work the late answer queued.
        shadowOf(Looper.getMainLooper()).idle();
        // The late answer must not bring back the cluster title or a current cluster, and every
        // list row hidden while the cluster was open must show again.
        assertEquals("Your spaces", text(activity.getActionBar().getCustomView(), R.id.actionbar_title));
        assertNull(activity.getCurrentCluster());
        ListView list = (ListView) activity.findViewById(R.id.clusters_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.VISIBLE, list.getChildAt(i).getVisibility());
        }
    }

    // ---- helpers ----

    private static void tapTab(final ClusterDetailFragment detail, int tabId, final String childTag) throws Exception {
        // Clicks the tab, then waits until the child fragment under the given tag reports it is
        // loaded.
        detail.getView().findViewById(tabId).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return loaded(child(detail, childTag));
            }
        });
    }

    /**
     * Builds a waitFor condition that holds once the view with the given id under parent is
     * VISIBLE.
     */
    private static Callable<Boolean> visible(final View parent, final int id) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return parent.findViewById(id).getVisibility() == View.VISIBLE;
            }
        };
    }

    /**
     * Builds a waitFor condition that holds once the given dialog is no longer showing.
     */
    private static Callable<Boolean> dialogGone(final AlertDialog dialog) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return !dialog.isShowing();
            }
        };
    }

    /**
     * Reads the cluster from the server and returns its total count of unread activity.
     */
    private static int unreadCount(String clusterId) throws Exception {
        ClusterDetailResponse detail = serverGet("clusters/" + clusterId, ClusterDetailResponse.class);
        return detail.getCluster().getUnreadKinds().getTotalActivityCount();
    }
}
