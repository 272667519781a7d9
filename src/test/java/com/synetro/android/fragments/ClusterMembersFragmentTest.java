/*
 * Robolectric tests for a cluster's member list in its two places: the screen opened from the
 * settings menu item and the fourth tab of ClusterDetailFragment. Both tests open the seeded
 * Family cluster, check the rows, and check which fragment a tap opens, waiting for each screen
 * with waitFor.
 */
package com.synetro.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.synetro.android.AppTestCase;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.models.ClusterMember;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ClusterMembersFragmentTest extends AppTestCase {

    @Test
    public void settingsMenuListsTheMembersAndAddPeopleOpensTheInviteScreen() throws Exception {
        ClustersActivity activity = startApp().get();
        openCluster(activity, "Family");
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        waitFor(fragmentShown(activity, ClusterMembersFragment.class));
        View screen = find(activity, ClusterMembersFragment.class).getView();
        ListView list = (ListView) screen.findViewById(R.id.members_list);

        // "Add people", then Alex, Jordan, Priya, Sam and Casey, whose invitation is not sent yet.
        assertEquals(6, list.getAdapter().getCount());
        // Rows are built straight from the adapter, so rows the ListView has not laid out can
        // still be checked.
        View casey = list.getAdapter().getView(5, null, list);
        assertEquals("Casey Brooks", text(casey, R.id.member_row_name));
        assertEquals(View.VISIBLE, casey.findViewById(R.id.member_row_pending).getVisibility());
        // Row 1 is Alex, whose invitation is not pending, so the marker stays hidden there.
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.member_row_pending).getVisibility());

        screen.findViewById(R.id.members_add_people).performClick();
        waitFor(fragmentShown(activity, AddMembersFragment.class));
        // With arguments: inviting to this cluster, not creating one.
        assertEquals("Family", find(activity, AddMembersFragment.class).getArguments().getString("cluster_name"));
    }

    @Test
    public void membersTabOpensMemberSettingsOnlyForMembersTheUserMayManage() throws Exception {
        final ClustersActivity activity = startApp().get();
        final ClusterDetailFragment detail = openCluster(activity, "Family");
        // The members tab hosts the same list as a child fragment tagged
        // "ClusterMembersFragmentDetail".
        detail.getView().findViewById(R.id.fourth_tab).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return child(detail, "ClusterMembersFragmentDetail") != null;
            }
        });
        final ListView list = (ListView) child(detail, "ClusterMembersFragmentDetail").getView().findViewById(R.id.members_list);

        // Jordan is an admin the owner may demote or remove.
        tapMember(list, "Jordan Lee");
        waitFor(fragmentShown(activity, PromoteDemoteMemberFragment.class));
        // Going back closes the settings screen before the next row is tapped, so the next wait
        // finds only the new screen.
        activity.onBackPressed();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(activity, PromoteDemoteMemberFragment.class) == null;
            }
        });

        // No rights over oneself: the own row opens the profile.
        tapMember(list, "Alex Morgan");
        waitFor(fragmentShown(activity, ProfilePhotoFragment.class));
        ClusterMember member = (ClusterMember) find(activity, ProfilePhotoFragment.class).getArguments()
                .getSerializable("cluster_member");
        // u1 is the signed-in user, the account that other tests use as the requester for server
        // calls.
        assertEquals("u1", member.getUserId());
    }
}
