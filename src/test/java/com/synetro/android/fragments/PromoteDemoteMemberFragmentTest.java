package com.synetro.android.fragments;

import static com.synetro.android.fragments.AddMembersFragmentTest.members;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synetro.android.AppTestCase;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.models.ClusterMember;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PromoteDemoteMemberFragmentTest extends AppTestCase {

    @Before
    public void useAFreshEventBus() throws Exception {
        ClusterDetailFragmentTest.freshEventBus();
    }

    @Test
    public void theOwnerPromotesAndDemotesAMember() throws Exception {
        final ClustersActivity activity = openMember("Family", "Priya Shah");
        assertTrue(find(activity, PromoteDemoteMemberFragment.class) != null);
        assertEquals("Settings", activity.getActionBar().getTitle());
        assertEquals("Priya Shah", ((TextView) activity.findViewById(R.id.member_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.member_check).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.admin_check).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remove_member).getVisibility());

        activity.findViewById(R.id.admin_selection).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.admin_check).getVisibility());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return members("c1").get("Priya Shah").getPermissions().contains("demote_admin")
                        && AddMembersFragmentTest.requestsDone();
            }
        });
        // The app hears the answer too before the next tap.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.member_selection).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.member_check).getVisibility());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return members("c1").get("Priya Shah").getPermissions().contains("promote_admin");
            }
        });
    }

    @Test
    public void aFailedPromotionShowsAToast() throws Exception {
        ClustersActivity activity = openMember("Family", "Sam Carter");
        // Meanwhile the member has left the space, so the server refuses the promotion.
        ClusterDetailFragmentTest.serverPost("clusters/c1/members/u4/remove", "{}");
        activity.findViewById(R.id.admin_selection).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "We ran into an issue promoting this member. Please try again."
                        .equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void removingAMemberAfterConfirmation() throws Exception {
        final ClustersActivity activity = openMember("Family", "Priya Shah");
        activity.findViewById(R.id.remove_member).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Remove Priya Shah from this space?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final ListView list = (ListView) activity.findViewById(R.id.members_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(activity, PromoteDemoteMemberFragment.class) == null && indexOf(list, "Priya Shah") < 0
                        && indexOf(list, "Sam Carter") >= 0;
            }
        });
        assertFalse(members("c1").containsKey("Priya Shah"));
    }

    /**
     * Opens the space's members screen (menu "Settings") and taps the named member.
     */
    static ClustersActivity openMember(String cluster, final String name) throws Exception {
        final ClustersActivity activity = startApp();
        openCluster(activity, cluster);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(R.id.members_list);
                return list != null && indexOf(list, name) >= 0;
            }
        });
        ListView list = (ListView) activity.findViewById(R.id.members_list);
        int position = indexOf(list, name);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static int indexOf(ListView list, String name) {
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            ClusterMember member = (ClusterMember) list.getAdapter().getItem(i);
            if (name.equals(member.getNames().getFullName())) {
                return i;
            }
        }
        return -1;
    }
}
