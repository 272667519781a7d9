/*
 * Checks the profile screen, reached either from a member row in the Family cluster or from the
 * profile menu with no cluster open. Each test waits until ProfilePhotoFragment is attached and a
 * stat shows loaded data before asserting, because the stats fill in after the fragment appears.
 * The decor view is the root searched by text().
 */
package com.synetro.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.synetro.android.AppTestCase;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.utils.RelativeTimeCalculator;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ProfilePhotoFragmentTest extends AppTestCase {

    @Test
    public void tappingAMemberShowsTheirProfileAndStats() throws Exception {
        // The user's own row offers no rights, so it opens the profile.
        final ClustersActivity activity = openMember("Family", "Alex Morgan");
        final View screen = activity.getWindow().getDecorView();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The viewed-photos stat reading "5" is the signal that the stats have arrived.
                return find(activity, ProfilePhotoFragment.class) != null && "5".equals(text(screen, R.id.viewed_photos_stat));
            }
        });
        assertEquals("Alex Morgan", text(screen, R.id.profile_name));
        assertEquals("4", text(screen, R.id.photos_liked_stat));
        assertEquals("3", text(screen, R.id.comments_stat));
        // The expected value comes from the same RelativeTimeCalculator applied to the fixed
        // timestamp, so both sides go through one calculation.
        assertEquals(RelativeTimeCalculator.calculateRelativeTime(1717480000L), text(screen, R.id.last_visited_stat));
        // The profile screen hides both the action bar and the post button.
        assertFalse(activity.getActionBar().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.post_content_button).getVisibility());
    }

    @Test
    public void theProfileMenuShowsTheSignedInUser() throws Exception {
        final ClustersActivity activity = startApp().get();
        final View screen = activity.getWindow().getDecorView();
        // The app asks for the signed-in user when it starts.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Opening the profile before the current user's names are known would show no
                // name, so the test waits first.
                return ClusterApplication.getInstance().getCurrentUser().getNames() != null;
            }
        });
        // The menu item is clicked while no cluster is open.
        shadowOf(activity).clickMenuItem(R.id.action_profile);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The stat starts as the dash placeholder (lbl_dash), and the test waits until it
                // is replaced.
                return find(activity, ProfilePhotoFragment.class) != null
                        && !activity.getString(R.string.lbl_dash).equals(text(screen, R.id.photos_liked_stat));
            }
        });
        // No space is open: the stats are those of all the user's spaces.
        assertEquals("Alex Morgan", text(screen, R.id.profile_name));
        assertEquals("4", text(screen, R.id.photos_liked_stat));
    }
}
