package com.synetro.android.fragments;

import static com.synetro.android.fragments.PromoteDemoteMemberFragmentTest.openMember;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.synetro.android.AppTestCase;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.utils.RelativeTimeCalculator;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

public class ProfilePhotoFragmentTest extends AppTestCase {

    @Before
    public void useAFreshEventBus() throws Exception {
        ClusterDetailFragmentTest.freshEventBus();
    }

    @Test
    public void tappingAMemberShowsTheirProfileAndStats() throws Exception {
        // The user's own row offers no rights, so it opens the profile.
        final ClustersActivity activity = openMember("Family", "Alex Morgan");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(activity, ProfilePhotoFragment.class) != null && "5".equals(text(activity, R.id.viewed_photos_stat));
            }
        });
        assertEquals("Alex Morgan", text(activity, R.id.profile_name));
        assertEquals("4", text(activity, R.id.photos_liked_stat));
        assertEquals("3", text(activity, R.id.comments_stat));
        assertEquals(RelativeTimeCalculator.calculateRelativeTime(1717480000L), text(activity, R.id.last_visited_stat));
        assertFalse(activity.getActionBar().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.post_content_button).getVisibility());
    }

    @Test
    public void theProfileMenuShowsTheSignedInUser() throws Exception {
        final ClustersActivity activity = startApp();
        // The app asks for the signed-in user when it starts.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AddMembersFragmentTest.requestsDone();
            }
        });
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(activity, ProfilePhotoFragment.class) != null && AddMembersFragmentTest.requestsDone();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // No space is open: the stats are those of all the user's spaces.
        assertEquals("Alex Morgan", text(activity, R.id.profile_name));
        assertEquals("4", text(activity, R.id.photos_liked_stat));
    }

    static String text(ClustersActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
