/*
 * Covers the member settings screen opened from another member's row in the Family cluster:
 * promoting to admin and back, a promotion the server refuses, and removal after a confirmation
 * dialog. Each tap is checked twice: the checkmark changes at once, and then the test polls until
 * the server's member list for cluster c1 reflects the change.
 */
package com.synetro.android.fragments;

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

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PromoteDemoteMemberFragmentTest extends AppTestCase {

    @Test
    public void theOwnerPromotesAndDemotesAMember() throws Exception {
        final ClustersActivity activity = openMember("Family", "Priya Shah");
        // Another member's row opens PromoteDemoteMemberFragment, titled "Settings".
        assertTrue(find(activity, PromoteDemoteMemberFragment.class) != null);
        assertEquals("Settings", activity.getActionBar().getTitle());
        assertEquals("Priya Shah", ((TextView) activity.findViewById(R.id.member_name)).getText().toString());
        // Priya starts as a plain member: the member check is visible, and the admin check is
        // INVISIBLE, so it still keeps its space.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.member_check).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.admin_check).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remove_member).getVisibility());

        // The admin check moves immediately, before the server has answered.
        activity.findViewById(R.id.admin_selection).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.admin_check).getVisibility());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // After promotion, the server offers demote_admin for her. requestsDone must also
                // hold, so no request is still in flight.
                return members("c1").get("Priya Shah").getPermissions().contains("demote_admin")
                        && requestsDone();
            }
        });
        // The app hears the answer too before the next tap.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.member_selection).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.member_check).getVisibility());
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // After demotion, promote_admin is offered again.
                return members("c1").get("Priya Shah").getPermissions().contains("promote_admin");
            }
        });
    }

    @Test
    public void aFailedPromotionShowsAToast() throws Exception {
        ClustersActivity activity = openMember("Family", "Sam Carter");
        // Meanwhile the member has left the space, so the server refuses the promotion.
        serverPost("clusters/c1/members/u4/remove", "u1", null);
        activity.findViewById(R.id.admin_selection).performClick();
        // The refusal surfaces only as this toast.
        waitFor(toastShown("We ran into an issue promoting this member. Please try again."));
    }

    @Test
    public void removingAMemberAfterConfirmation() throws Exception {
        final ClustersActivity activity = openMember("Family", "Priya Shah");
        activity.findViewById(R.id.remove_member).performClick();
        // Idling the main looper lets the confirmation dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The confirmation names the member being removed.
        assertEquals("Remove Priya Shah from this space?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final ListView list = (ListView) activity.findViewById(R.id.members_list);
        // The fragment must close and the list must drop Priya while still holding Sam, so the
        // list is refreshed rather than emptied.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(activity, PromoteDemoteMemberFragment.class) == null && positionOfMember(list, "Priya Shah") < 0
                        && positionOfMember(list, "Sam Carter") >= 0;
            }
        });
        assertFalse(members("c1").containsKey("Priya Shah"));
    }
}
