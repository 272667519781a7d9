/*
 * Robolectric tests for the cluster list that ClustersActivity shows on start. They cover row
 * order and contents, the unverified-email row and its resend dialog, reloading on
 * RefreshClustersListEvent, the empty layout, rows showing again after leaving a cluster, and
 * filling the list from the cache when the server refuses requests. Most tests use the seeded user
 * through startApp. Two tests write a different "cluster_user_id" into the application preferences
 * and build a fresh activity, so the list loads as that user.
 */
package com.synetro.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.fasterxml.jackson.databind.JsonNode;
import com.synetro.android.AppTestCase;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.RefreshClustersListEvent;
import com.synetro.android.models.Cluster;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ClustersFragmentTest extends AppTestCase {

    @Test
    public void startShowsTheSeededClusters() throws Exception {
        ClustersActivity activity = startApp().get();
        ListView list = (ListView) activity.findViewById(R.id.clusters_list);
        // The header row, the unverified row, then the clusters.
        assertEquals("Family", ((Cluster) list.getAdapter().getItem(2)).getName());
        assertEquals("Empty space", ((Cluster) list.getAdapter().getItem(5)).getName());

        View unverified = list.getAdapter().getView(1, null, list);
        // A single unverified cluster gives the singular "1 space" wording.
        assertEquals("1 space is waiting for you", text(unverified, R.id.unverified_cluster_count_field));
        assertEquals("Verify alex@work.example to open \"Work Team\".", text(unverified, R.id.verify_email_description));
        assertEquals("Your spaces", text(activity.getActionBar().getCustomView(), R.id.actionbar_title));
    }

    @Test
    public void rowsShowInvitedBadgeUnreadCountAndBanner() throws Exception {
        ClustersActivity activity = startApp().get();
        ListView list = (ListView) activity.findViewById(R.id.clusters_list);
        // Position 2 is Family and position 4 is Book Club, following the order checked above.
        final View family = list.getAdapter().getView(2, null, list);
        View bookClub = list.getAdapter().getView(4, null, list);

        assertEquals("Family", text(family, R.id.cluster_name));
        assertEquals("4 members · 10 posts", text(family, R.id.cluster_info));
        // Visited, with three unread posts.
        assertEquals(View.GONE, family.findViewById(R.id.invited_view).getVisibility());
        assertEquals(View.VISIBLE, family.findViewById(R.id.activity_container).getVisibility());
        assertEquals("3", text(family, R.id.activity_count));
        assertEquals("3 new posts", text(family, R.id.activity_description));
        // Never opened and nothing unread; no banner photo, so the plain blue shows.
        assertEquals(View.VISIBLE, bookClub.findViewById(R.id.invited_view).getVisibility());
        assertEquals(View.GONE, bookClub.findViewById(R.id.activity_container).getVisibility());
        ImageView blue = (ImageView) bookClub.findViewById(R.id.cluster_banner);
        // Without a banner photo the image stays empty and only the background colour shows.
        assertNull(blue.getDrawable());
        assertEquals(activity.getResources().getColor(R.color.cluster_blue),
                ((ColorDrawable) blue.getBackground()).getColor());
        // The banner photo loads into the row.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) family.findViewById(R.id.cluster_banner)).getDrawable() != null;
            }
        });
    }

    @Test
    public void everyRowShowsAgainAfterGoingBackFromACluster() throws Exception {
        ClustersActivity activity = startApp().get();
        openCluster(activity, "Family");
        // Android clears the app's cache meanwhile, so the list first shows the rows it hid for the
        // opening animation, then the server's answer.
        new File(activity.getCacheDir(), "clusterList").delete();
        activity.onBackPressed();
        final ListView list = (ListView) activity.findViewById(R.id.clusters_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    if (list.getChildAt(i).getVisibility() != View.VISIBLE) {
                        return false;
                    }
                }
                // The list must be shown and every request finished, so rows are checked again
                // after the server's answer.
                return list.isShown() && requestsDone();
            }
        });
    }

    @Test
    public void unverifiedRowResendsTheVerificationEmail() throws Exception {
        ClustersActivity activity = startApp().get();
        ListView list = (ListView) activity.findViewById(R.id.clusters_list);
        // performItemClick needs the child view for adapter position 1, and children are indexed
        // from the first visible position.
        list.performItemClick(list.getChildAt(1 - list.getFirstVisiblePosition()), 1, 0);
        waitFor(dialogShown());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("alex@work.example", shadowOf(dialog).getTitle().toString());
        assertEquals("Send email", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(toastShown("Verification email sent!"));
        // The server records how many verification emails it has sent to each address; one click
        // must count as exactly one.
        JsonNode sent = serverGet("users/me/resend_verification", JsonNode.class).get("verificationEmailsSent");
        assertEquals(1, sent.get("alex@work.example").asInt());
    }

    @Test
    public void refreshEventReloadsTheList() throws Exception {
        ClustersActivity activity = startApp().get();
        final ListView list = (ListView) activity.findViewById(R.id.clusters_list);
        // Another device creates a space for the user.
        serverPost("clusters", "u1", "{\"message\":\"Climbing crew. Join us!\"}".getBytes("UTF-8"));

        EventBus.getDefault().post(new RefreshClustersListEvent());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The new cluster must appear first among the clusters, at position 2 after the
                // header and unverified rows.
                return "Climbing crew".equals(((Cluster) list.getAdapter().getItem(2)).getName());
            }
        });
    }

    @Test
    public void noClustersShowsTheEmptyLayout() throws Exception {
        // Casey's only space is the pending invitation to Family; the owner withdraws it.
        serverPost("clusters/c1/members/u6/remove", "u1", null);
        // Switching the stored user to u6 makes the next activity load as Casey, who no longer has
        // any space.
        ClusterApplication.getInstance().getApplicationPreferences().edit().putString("cluster_user_id", "u6").commit();

        final ClustersActivity activity = Robolectric.buildActivity(ClustersActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The down arrow exists only once the empty layout is inflated, so its presence
                // signals that the load has finished.
                return activity.findViewById(R.id.down_arrow) != null;
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.clusters_list).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_clusters_container).getVisibility());
    }

    @Test
    public void resumeShowsTheCachedList() throws Exception {
        // The first activity loads the list as the seeded user, and the second activity must then
        // show what was cached from that load.
        startApp().pause().stop().destroy();

        // An unknown user: the server refuses every request, so only the cache can fill the list.
        ClusterApplication.getInstance().getApplicationPreferences().edit().putString("cluster_user_id", "nobody").commit();
        ClustersActivity second = Robolectric.buildActivity(ClustersActivity.class).setup().get();
        ListView list = (ListView) second.findViewById(R.id.clusters_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The header, the four cached clusters and the footer.
        assertEquals(6, list.getAdapter().getCount());
        // The cached list has no unverified row, so Family is at position 1, right after the
        // header.
        assertEquals("Family", ((Cluster) list.getAdapter().getItem(1)).getName());
    }
}
