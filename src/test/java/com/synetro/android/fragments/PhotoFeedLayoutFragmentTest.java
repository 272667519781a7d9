package com.synetro.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.synetro.android.AppTestCase;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.activities.VideoPlayerActivity;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.NotePostedEvent;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.PhotoRowFeed;

import de.greenrobot.event.EventBus;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PhotoFeedLayoutFragmentTest extends AppTestCase {

    @Before
    public void useAFreshEventBus() throws Exception {
        ClusterDetailFragmentTest.freshEventBus();
    }

    // ---- helpers shared with the grid and slider tests ----

    /** Opens the cluster from the list and waits until its feed tab shows posts. */
    static PhotoFeedLayoutFragment openFeed(ClustersActivity activity, String name) throws Exception {
        ClusterDetailFragment detail = openCluster(activity, name);
        waitFor(() -> tab(detail) instanceof PhotoFeedLayoutFragment && list(tab(detail)).getAdapter().getCount() > 1);
        return (PhotoFeedLayoutFragment) tab(detail);
    }

    static android.support.v4.app.Fragment tab(ClusterDetailFragment detail) {
        return detail.getChildFragmentManager().findFragmentById(R.id.photo_layout_container);
    }

    static ListView list(android.support.v4.app.Fragment fragment) {
        return fragment.getView() == null ? null : (ListView) fragment.getView().findViewById(R.id.photos_grid);
    }

    /** The header row above the post's card (after {@link #card}). */
    static View header(PhotoFeedLayoutFragment feed, String postId) {
        return list(feed).getChildAt(positionOf(feed, postId) - 1 - list(feed).getFirstVisiblePosition());
    }

    /** Scrolls the feed to the post's card and returns that row on screen. */
    static View card(PhotoFeedLayoutFragment feed, String postId) throws Exception {
        ListView list = list(feed);
        int position = positionOf(feed, postId);
        list.setSelection(position - 1);
        waitFor(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static int positionOf(PhotoFeedLayoutFragment feed, String postId) {
        PhotoFeedLayoutFragment.PhotosAdapter adapter = (PhotoFeedLayoutFragment.PhotosAdapter) list(feed).getAdapter();
        for (int i = 0; i < adapter.getCount() - 1; i++) {
            PhotoRowFeed row = adapter.getItem(i);
            if (row != null && row.getPhoto().getId().equals(postId)) {
                return i + 1;
            }
        }
        return -1;
    }

    /** A finger taps the middle of the view at this time. */
    static void tap(View view, long at) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Picks the row with this label in the list dialog shown under the tag. */
    static void choose(FragmentManager manager, String tag, String label) throws Exception {
        int row = labels(manager, tag).indexOf(label);
        ((AlertDialog) ((DialogFragment) manager.findFragmentByTag(tag)).getDialog()).getListView().performItemClick(null, row, row);
    }

    static ArrayList<String> labels(FragmentManager manager, String tag) throws Exception {
        waitFor(() -> manager.findFragmentByTag(tag) != null && ((DialogFragment) manager.findFragmentByTag(tag)).getDialog() != null);
        ListView rows = ((AlertDialog) ((DialogFragment) manager.findFragmentByTag(tag)).getDialog()).getListView();
        ArrayList<String> labels = new ArrayList<String>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            labels.add(rows.getAdapter().getItem(i).toString());
        }
        return labels;
    }

    /** Taps the positive button of the confirmation dialog. */
    static void confirm(FragmentManager manager) throws Exception {
        waitFor(() -> manager.findFragmentByTag("ConfirmationDialog") != null
                && ((DialogFragment) manager.findFragmentByTag("ConfirmationDialog")).getDialog() != null);
        ((AlertDialog) ((DialogFragment) manager.findFragmentByTag("ConfirmationDialog")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Asks the server stand-in as this user (a POST sends a note). */
    static JsonNode server(String method, String path, String userId) throws Exception {
        String base = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-User-Id", userId);
        if ("POST".equals(method)) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(("{\"note\":\"note\"}").getBytes("UTF-8"));
            out.close();
        }
        return ClusterApplication.getInstance().getMapper().readTree(connection.getInputStream());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static JsonNode post(String postId) throws Exception {
        return server("GET", "posts/" + postId, "u1").get("photo");
    }

    static boolean holds(JsonNode list, String value) {
        for (JsonNode item : list) {
            if (value.equals(item.asText())) {
                return true;
            }
        }
        return false;
    }

    // ---- tests ----

    @Test
    public void cardsShowEachKindOfPost() throws Exception {
        ClustersActivity activity = startApp();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        View note = card(feed, "p14");
        assertEquals("Jordan Lee", text(header(feed, "p14"), R.id.cluster_group_header));
        assertEquals("Moved into the new house today.", text(note, R.id.overlay_text));
        assertEquals(View.GONE, note.findViewById(R.id.feed_photo).getVisibility());
        assertEquals(View.VISIBLE, note.findViewById(R.id.milestone_container).getVisibility());
        assertEquals(new SimpleDateFormat("MMMM dd, yyyy").format(new Date(1717290000000L)),
                text(note, R.id.milestone_banner_date));

        View liked = card(feed, "p9");
        assertEquals(R.drawable.ic_stream_heart_active,
                shadowOf(((ImageView) liked.findViewById(R.id.like_action)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, liked.findViewById(R.id.comment_action).getVisibility());
        assertEquals(View.GONE, liked.findViewById(R.id.milestone_container).getVisibility());
        // liked by u1; viewed by u4, the uploader; not viewed by u1, u2, u3; u6 is invited
        assertEquals(6, ((ViewGroup) ((ViewGroup) liked.findViewById(R.id.liked_seen_list)).getChildAt(0)).getChildCount());

        assertEquals(View.VISIBLE, card(feed, "p8").findViewById(R.id.flagged_photo).getVisibility());
        View overlay = card(feed, "p6");
        assertEquals("Happy birthday, Priya!", text(overlay, R.id.overlay_text));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.feed_photo).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.flagged_photo).getVisibility());
        assertEquals(View.VISIBLE, card(feed, "p3").findViewById(R.id.video_icon).getVisibility());

        View location = card(feed, "p4");
        assertEquals(View.GONE, location.findViewById(R.id.video_icon).getVisibility());
        assertEquals(View.GONE, location.findViewById(R.id.second_comment).getVisibility());
        assertTrue(text(location, R.id.first_comment).endsWith("Where is this?"));

        View gif = card(feed, "p2");
        waitFor(() -> gif.findViewById(R.id.gif_image).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, gif.findViewById(R.id.feed_photo).getVisibility());

        // seven comments: the first one, "See all comments" and the three latest
        View comments = card(feed, "p1");
        assertEquals("Priya What a sunset!", text(comments, R.id.first_comment));
        assertEquals("See all comments", text(comments, R.id.second_comment));
        assertEquals("Priya Yes please.", text(comments, R.id.third_comment));
        assertEquals("Sam Bring the kite this time.", text(comments, R.id.fifth_comment));
    }

    @Test
    public void theMilestonesTabShowsOnlyMilestones() throws Exception {
        ClustersActivity activity = startApp();
        openFeed(activity, "Family");
        ClusterDetailFragment detail = find(activity, ClusterDetailFragment.class);
        detail.getView().findViewById(R.id.third_tab).performClick();
        waitFor(() -> tab(detail) instanceof PhotoFeedLayoutFragment && list(tab(detail)).getAdapter().getCount() == 5);
        PhotoFeedLayoutFragment milestones = (PhotoFeedLayoutFragment) tab(detail);
        assertEquals(2, positionOf(milestones, "p14"));
        assertEquals(4, positionOf(milestones, "p7"));
        assertEquals(View.VISIBLE, card(milestones, "p7").findViewById(R.id.milestone_container).getVisibility());
    }

    @Test
    public void tappingAPhotoOpensTheSliderAndAVideoThePlayer() throws Exception {
        ClustersActivity activity = startApp();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        tap(card(feed, "p1").findViewById(R.id.feed_photo), SystemClock.uptimeMillis());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent slider = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoSliderActivity.class.getName(), slider.getComponent().getClassName());
        assertEquals("c1", slider.getStringExtra("cluster_id"));
        assertEquals("u1", slider.getStringExtra("cluster_owner_id"));
        ArrayList<String> ids = (ArrayList<String>) slider.getSerializableExtra("cluster_photo_ids");
        assertEquals(10, ids.size());
        assertEquals("p1", ids.get(slider.getIntExtra("photo_index", -1)));
        assertEquals("p1", ((HashMap<String, ClusterPost>) slider.getSerializableExtra("cached_photos")).get("p1").getId());

        tap(card(feed, "p3").findViewById(R.id.feed_photo), SystemClock.uptimeMillis());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getStringExtra("video_path").endsWith("/media/clip.mp4"));

        // a flagged post does not open
        tap(card(feed, "p8").findViewById(R.id.feed_photo), SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void likeButtonAndDoubleTapLikeAndUnlike() throws Exception {
        ClustersActivity activity = startApp();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        card(feed, "p2").findViewById(R.id.like_action).performClick();
        waitFor(() -> holds(post("p2").get("favoritedBy"), "u1"));
        assertEquals(R.drawable.ic_stream_heart_active,
                shadowOf(((ImageView) card(feed, "p2").findViewById(R.id.like_action)).getDrawable()).getCreatedFromResId());

        long at = SystemClock.uptimeMillis();
        View photo = card(feed, "p2").findViewById(R.id.feed_photo);
        tap(photo, at);
        tap(photo, at + 150);
        waitFor(() -> !holds(post("p2").get("favoritedBy"), "u1"));
        assertEquals(R.drawable.ic_stream_heart,
                shadowOf(((ImageView) card(feed, "p2").findViewById(R.id.like_action)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void commentButtonAddsACommentThatTheCardShows() throws Exception {
        ClustersActivity activity = startApp();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        card(feed, "p5").findViewById(R.id.comment_action).performClick();
        waitFor(() -> feed.getFragmentManager().findFragmentByTag("CommentCardDialog") != null);
        View dialog = feed.getFragmentManager().findFragmentByTag("CommentCardDialog").getView();
        ((TextView) dialog.findViewById(R.id.comment_input)).setText("Count me in");
        dialog.findViewById(R.id.comment_send_button).performClick();

        waitFor(() -> server("GET", "posts/p5/comments", "u1").get("comments").size() == 1);
        assertEquals("Count me in", server("GET", "posts/p5/comments", "u1").get("comments").get(0).get("body").asText());
        waitFor(() -> ((ListView) dialog.findViewById(R.id.comments_list)).getAdapter().getCount() == 1);
        assertEquals("Alex Count me in", text(card(feed, "p5"), R.id.first_comment));
    }

    @Test
    public void seeAllCommentsListsEveryComment() throws Exception {
        ClustersActivity activity = startApp();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        card(feed, "p1").findViewById(R.id.second_comment).performClick();
        waitFor(() -> feed.getFragmentManager().findFragmentByTag("CommentCardDialog") != null);
        View dialog = feed.getFragmentManager().findFragmentByTag("CommentCardDialog").getView();
        waitFor(() -> ((ListView) dialog.findViewById(R.id.comments_list)).getAdapter().getCount() == 7);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.comment_input_container).getVisibility());
    }

    @Test
    public void authorLinksAndAvatarsOpenProfiles() throws Exception {
        ClustersActivity activity = startApp();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        // a comment author: the link goes to the activity as a VIEW intent
        TextView comment = (TextView) card(feed, "p1").findViewById(R.id.first_comment);
        ((Spanned) comment.getText()).getSpans(0, comment.length(), URLSpan.class)[0].onClick(comment);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        new android.app.Instrumentation().callActivityOnNewIntent(activity, link);
        assertEquals("Priya Shah", profileName(activity));
        activity.onBackPressed();

        header(feed, "p1").findViewById(R.id.avatar_image).performClick();
        assertEquals("Jordan Lee", profileName(activity));
        activity.onBackPressed();

        // the first of the liked/seen avatars: u1 liked it
        ((ViewGroup) ((ViewGroup) card(feed, "p1").findViewById(R.id.liked_seen_list)).getChildAt(0)).getChildAt(0).performClick();
        assertEquals("Alex Morgan", profileName(activity));
    }

    static String profileName(ClustersActivity activity) throws Exception {
        waitFor(() -> find(activity, ProfilePhotoFragment.class) != null && find(activity, ProfilePhotoFragment.class).getView() != null);
        return text(find(activity, ProfilePhotoFragment.class).getView(), R.id.profile_name);
    }

    @Test
    public void deleteRemovesThePost() throws Exception {
        ClustersActivity activity = startApp();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        card(feed, "p5").findViewById(R.id.options_action).performClick();
        assertOptions(feed.getFragmentManager(), "[Delete, Save photo, Cancel]");
        choose(feed.getFragmentManager(), "PhotoOptionsDialog", "Delete");
        confirm(feed.getFragmentManager());

        waitFor(() -> positionOf(feed, "p5") < 0);
        assertEquals(9, server("GET", "clusters/c1/posts?type=feed", "u1").get("posts").size());
        assertEquals(19, list(feed).getAdapter().getCount());
    }

    /** The rows of the options dialog, in order. */
    static void assertOptions(FragmentManager manager, String expected) throws Exception {
        assertEquals(expected, labels(manager, "PhotoOptionsDialog").toString());
    }

    @Test
    public void flagAndUnflagToggleTheOverlay() throws Exception {
        ClustersActivity activity = startApp();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        card(feed, "p2").findViewById(R.id.options_action).performClick();
        assertOptions(feed.getFragmentManager(), "[Delete, Flag, Set as cover, Save photo, Cancel]");
        choose(feed.getFragmentManager(), "PhotoOptionsDialog", "Flag");
        confirm(feed.getFragmentManager());
        waitFor(() -> holds(post("p2").get("flaggedUsers"), "u1"));
        waitFor(() -> card(feed, "p2").findViewById(R.id.flagged_photo).getVisibility() == View.VISIBLE);

        card(feed, "p2").findViewById(R.id.options_action).performClick();
        choose(feed.getFragmentManager(), "PhotoOptionsDialog", "Unflag");
        confirm(feed.getFragmentManager());
        waitFor(() -> post("p2").get("flaggedUsers").size() == 0);
        waitFor(() -> card(feed, "p2").findViewById(R.id.flagged_photo).getVisibility() == View.GONE);
    }

    @Test
    public void setAsCoverChangesTheBanner() throws Exception {
        ClustersActivity activity = startApp();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        card(feed, "p6").findViewById(R.id.options_action).performClick();
        choose(feed.getFragmentManager(), "PhotoOptionsDialog", "Set as cover");
        waitFor(() -> "Space cover updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("p6", server("GET", "clusters/c1", "u1").get("cluster").get("bannerPhotoId").asText());
    }

    @Test
    public void savePhotoAndVideo() throws Exception {
        ClustersActivity activity = startApp();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        card(feed, "p6").findViewById(R.id.options_action).performClick();
        choose(feed.getFragmentManager(), "PhotoOptionsDialog", "Save photo");
        choose(feed.getFragmentManager(), "SavePhotoOptions", "Save high resolution");
        waitFor(() -> "Photo saved to Cluster Photos".equals(ShadowToast.getTextOfLatestToast()));

        card(feed, "p3").findViewById(R.id.options_action).performClick();
        assertOptions(feed.getFragmentManager(), "[Delete, Set as cover, Save video, Cancel]");
        choose(feed.getFragmentManager(), "PhotoOptionsDialog", "Save video");
        waitFor(() -> "Video saved to Cluster Photos".equals(ShadowToast.getTextOfLatestToast()));
        java.io.File album = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "Cluster Photos");
        assertEquals(2, album.list().length);
    }

    @Test
    public void theEndOfTheListLoadsTheNextPage() throws Exception {
        for (int i = 0; i < 11; i++) {
            server("POST", "clusters/c1/notes", "u2");
        }
        ClustersActivity activity = startApp();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");
        assertEquals(41, list(feed).getAdapter().getCount());

        list(feed).setSelection(40);
        waitFor(() -> list(feed).getAdapter().getCount() == 43);
        assertTrue(positionOf(feed, "p1") > 0);
        assertEquals(View.GONE, feed.getView().findViewById(R.id.loading_more_posts).getVisibility());
    }

    @Test
    public void theCachedPostsShowWhenTheServerFails() throws Exception {
        ClustersActivity activity = startApp();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Hiking Club");
        ClusterDetailFragment detail = find(activity, ClusterDetailFragment.class);
        detail.getView().findViewById(R.id.second_tab).performClick();
        waitFor(() -> tab(detail) instanceof PhotoFluidLayoutFragment);

        // the owner removes u1: the posts can't be had any more
        server("POST", "clusters/c2/members/u1/remove", "u2");
        detail.getView().findViewById(R.id.first_tab).performClick();
        waitFor(() -> tab(detail) instanceof PhotoFeedLayoutFragment && list(tab(detail)).getAdapter().getCount() == 5);
        assertTrue(positionOf((PhotoFeedLayoutFragment) tab(detail), "p10") > 0);
    }

    @Test
    public void scrollingMarksTheTopPhotoViewedAndHidesTheBars() throws Exception {
        // a finger scrolls: the screen is in touch mode
        new android.app.Instrumentation().setInTouchMode(true);
        ClustersActivity activity = startApp();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        // the card of p9 at the top, then a small scroll that comes to rest
        list(feed).setSelection(4);
        waitFor(() -> list(feed).getFirstVisiblePosition() == 4);
        list(feed).smoothScrollBy(5, 50);
        waitFor(() -> holds(post("p9").get("viewedBy"), "u1"));
        assertFalse(holds(post("p8").get("viewedBy"), "u1"));
        assertFalse(activity.getActionBar().isShowing());

        list(feed).smoothScrollToPositionFromTop(0, 0, 100);
        waitFor(() -> activity.getActionBar().isShowing());

        // within the top row the banner follows the content at half the distance
        list(feed).smoothScrollBy(40, 50);
        View banner = find(activity, ClusterDetailFragment.class).getView().findViewById(R.id.banner_image);
        waitFor(() -> list(feed).getChildAt(0).getTop() == -40 && banner.getTop() == -20);
    }

    @Test
    public void aPostedNoteShowsOnTopJustNow() throws Exception {
        ClustersActivity activity = startApp();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        // the activity sends the note, then the feed reloads as many posts as it holds
        EventBus.getDefault().post(new NotePostedEvent("Back home", 0.107));
        waitFor(() -> positionOf(feed, "p15") == 2);
        assertEquals(21, list(feed).getAdapter().getCount());
        card(feed, "p15");
        assertEquals("just now", text(header(feed, "p15"), R.id.group_header_time));
    }

    @Test
    public void deletingTheLastPostEmptiesTheCluster() throws Exception {
        server("POST", "clusters/c4/notes", "u1");
        ClustersActivity activity = startApp();
        // the row lies below the fold: scroll it into view first
        ListView clusters = (ListView) activity.findViewById(R.id.clusters_list);
        clusters.setSelection(clusters.getCount() - 1);
        waitFor(() -> clusters.getLastVisiblePosition() == clusters.getCount() - 1);
        PhotoFeedLayoutFragment feed = openFeed(activity, "Empty space");

        card(feed, "p15").findViewById(R.id.options_action).performClick();
        choose(feed.getFragmentManager(), "PhotoOptionsDialog", "Delete");
        confirm(feed.getFragmentManager());
        View prompt = find(activity, ClusterDetailFragment.class).getView().findViewById(R.id.empty_cluster_detail_container);
        waitFor(() -> prompt.getVisibility() == View.VISIBLE);
        assertEquals(1, list(feed).getAdapter().getCount());
    }

    @Test
    public void aFailedCoverChangeIsTold() throws Exception {
        ClustersActivity activity = startApp();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        card(feed, "p6").findViewById(R.id.options_action).performClick();
        server("POST", "posts/p6/delete", "u2");
        choose(feed.getFragmentManager(), "PhotoOptionsDialog", "Set as cover");
        waitFor(() -> "Unable to change the cover. Sorry about that!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("p1", server("GET", "clusters/c1", "u1").get("cluster").get("bannerPhotoId").asText());
    }

    @Test
    public void aPlainMemberIsOfferedNeitherDeleteNorCover() throws Exception {
        PhotoFeedLayoutFragment feed = openFeed(startApp(), "Hiking Club");
        card(feed, "p10").findViewById(R.id.options_action).performClick();
        assertOptions(feed.getFragmentManager(), "[Flag, Save photo, Cancel]");
    }
}
