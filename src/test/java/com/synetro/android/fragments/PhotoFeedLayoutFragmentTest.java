/*
 * Robolectric tests that drive the cluster feed fragment inside the running app and check both its
 * rows and the server data that user actions change. Each test starts the app and opens a cluster
 * by name. It then taps, clicks or scrolls views of post cards and polls with waitFor until the
 * server or the view shows the result. The asserted counts fit a list that holds one leading row,
 * then a header row and a card row for each post, so a card's header sits one adapter position
 * above it. Setup that the first load must see, such as extra notes or members, is posted to the
 * server before startApp.
 */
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
import android.text.Spanned;
import android.text.style.URLSpan;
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
import com.synetro.android.events.NotePostedEvent;
import com.synetro.android.models.ClusterPost;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PhotoFeedLayoutFragmentTest extends AppTestCase {

    // ---- helpers ----

    /** The header row above the post's card (after {@link #card}). */
    static View header(PhotoFeedLayoutFragment feed, String postId) {
        // getChildAt counts only laid-out rows, so the child index is the card's adapter position,
        // minus one for the header, minus the first visible position. For example, a card at
        // position 6 with position 2 first visible gives child 3. If the card is off screen the
        // index can point at nothing or at another row, which is why tests fetch the card before
        // reading its header.
        return list(feed).getChildAt(positionOf(feed, postId) - 1 - list(feed).getFirstVisiblePosition());
    }

    // ---- tests ----

    @Test
    public void cardsShowEachKindOfPost() throws Exception {
        ClustersActivity activity = startApp().get();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        View note = card(feed, "p14");
        assertEquals("Jordan Lee", text(header(feed, "p14"), R.id.cluster_group_header));
        assertEquals("Moved into the new house today.", text(note, R.id.overlay_text));
        // p14 is a note, so its card hides the photo view and shows the milestone banner in its
        // place.
        assertEquals(View.GONE, note.findViewById(R.id.feed_photo).getVisibility());
        assertEquals(View.VISIBLE, note.findViewById(R.id.milestone_container).getVisibility());
        // The expected date is formatted at run time with the same pattern, so the check follows
        // the test JVM's default locale and time zone rather than a fixed string.
        assertEquals(new SimpleDateFormat("MMMM dd, yyyy").format(new Date(1717290000000L)),
                text(note, R.id.milestone_banner_date));

        View liked = card(feed, "p9");
        assertEquals(R.drawable.ic_stream_heart_active,
                shadowOf(((ImageView) liked.findViewById(R.id.like_action)).getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, liked.findViewById(R.id.comment_action).getVisibility());
        assertEquals(View.GONE, liked.findViewById(R.id.milestone_container).getVisibility());
        // liked by u1; viewed by u4, the uploader; not viewed by u1, u2, u3; u6 is invited
        assertEquals(6, ((ViewGroup) ((ViewGroup) liked.findViewById(R.id.liked_seen_list)).getChildAt(0)).getChildCount());

        // p8 is flagged, so its card shows the flagged overlay; p6 below has overlay text on a
        // visible photo and no flag.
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
        // The GIF view turns visible only after its load finishes, so the test polls before
        // checking that the still photo view was hidden in its place.
        waitFor(() -> gif.findViewById(R.id.gif_image).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, gif.findViewById(R.id.feed_photo).getVisibility());

        // seven comments: the first one, "See all comments" and the three latest
        View comments = card(feed, "p1");
        assertEquals("Priya What a sunset!", text(comments, R.id.first_comment));
        assertEquals("See all comments", text(comments, R.id.second_comment));
        // The third to fifth slots hold the three latest comments, so Sam's comment in the fifth
        // slot is the newest.
        assertEquals("Priya Yes please.", text(comments, R.id.third_comment));
        assertEquals("Sam Bring the kite this time.", text(comments, R.id.fifth_comment));
    }

    @Test
    public void theMilestonesTabShowsOnlyMilestones() throws Exception {
        ClustersActivity activity = startApp().get();
        openFeed(activity, "Family");
        ClusterDetailFragment detail = find(activity, ClusterDetailFragment.class);
        detail.getView().findViewById(R.id.third_tab).performClick();
        // The milestones tab is a new feed fragment. Its 5 rows are the leading row plus a header
        // and a card for each of the two milestones, which puts their cards at positions 2 and 4.
        waitFor(() -> tab(detail) instanceof PhotoFeedLayoutFragment && list(tab(detail)).getAdapter().getCount() == 5);
        PhotoFeedLayoutFragment milestones = (PhotoFeedLayoutFragment) tab(detail);
        assertEquals(2, positionOf(milestones, "p14"));
        assertEquals(4, positionOf(milestones, "p7"));
        assertEquals(View.VISIBLE, card(milestones, "p7").findViewById(R.id.milestone_container).getVisibility());
    }

    @Test
    public void theMilestonesTabOfAClusterWithoutMilestonesShowsNoFeedPosts() throws Exception {
        ClustersActivity activity = startApp().get();
        openFeed(activity, "Hiking Club");
        ClusterDetailFragment detail = find(activity, ClusterDetailFragment.class);
        detail.getView().findViewById(R.id.third_tab).performClick();
        // A loaded check is used instead of a row count because no milestone posts are expected
        // here; -1 means p10 is not in the list.
        waitFor(() -> tab(detail) instanceof PhotoFeedLayoutFragment && loaded(tab(detail)));
        assertEquals(-1, positionOf((PhotoFeedLayoutFragment) tab(detail), "p10"));
    }

    @Test
    public void tappingAPhotoOpensTheSliderAndAVideoThePlayer() throws Exception {
        ClustersActivity activity = startApp().get();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        // tap takes an explicit time so that taps can be spaced on purpose, as the double-tap test
        // does; a single tap here opens the slider.
        tap(card(feed, "p1").findViewById(R.id.feed_photo), SystemClock.uptimeMillis());
        // The activity start is only queued once the tap is handled, so the test polls the shadow
        // with peek and then takes the intent off the queue.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent slider = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoSliderActivity.class.getName(), slider.getComponent().getClassName());
        assertEquals("c1", slider.getStringExtra("cluster_id"));
        assertEquals("u1", slider.getStringExtra("cluster_owner_id"));
        ArrayList<String> ids = (ArrayList<String>) slider.getSerializableExtra("cluster_photo_ids");
        // The slider gets the ids of the cluster's ten posts and the index of the tapped one, plus
        // the tapped post itself in a map keyed by id.
        assertEquals(10, ids.size());
        assertEquals("p1", ids.get(slider.getIntExtra("photo_index", -1)));
        assertEquals("p1", ((HashMap<String, ClusterPost>) slider.getSerializableExtra("cached_photos")).get("p1").getId());

        tap(card(feed, "p3").findViewById(R.id.feed_photo), SystemClock.uptimeMillis());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // A video post opens the player instead, with a path that ends in its media file.
        assertTrue(player.getStringExtra("video_path").endsWith("/media/clip.mp4"));

        // a flagged post does not open
        tap(card(feed, "p8").findViewById(R.id.feed_photo), SystemClock.uptimeMillis());
        // Idling the main looper for half a second lets any delayed handling run, so a null intent
        // shows that the flagged tap started nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void likeButtonAndDoubleTapLikeAndUnlike() throws Exception {
        ClustersActivity activity = startApp().get();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        card(feed, "p2").findViewById(R.id.like_action).performClick();
        // The like reaches the server, so the test reads favoritedBy back before checking that the
        // heart switched to the active drawable.
        waitFor(() -> holds(post("p2").get("favoritedBy"), "u1"));
        assertEquals(R.drawable.ic_stream_heart_active,
                shadowOf(((ImageView) card(feed, "p2").findViewById(R.id.like_action)).getDrawable()).getCreatedFromResId());

        long at = SystemClock.uptimeMillis();
        View photo = card(feed, "p2").findViewById(R.id.feed_photo);
        // Two taps 150 ms apart count as a double tap on the photo. Since p2 is now liked, this
        // toggle removes u1's like again.
        tap(photo, at);
        tap(photo, at + 150);
        waitFor(() -> !holds(post("p2").get("favoritedBy"), "u1"));
        assertEquals(R.drawable.ic_stream_heart,
                shadowOf(((ImageView) card(feed, "p2").findViewById(R.id.like_action)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void commentButtonAddsACommentThatTheCardShows() throws Exception {
        ClustersActivity activity = startApp().get();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        card(feed, "p5").findViewById(R.id.comment_action).performClick();
        // The comment dialog is added under its tag asynchronously, so the test waits for it
        // before reading its views.
        waitFor(() -> feed.getFragmentManager().findFragmentByTag("CommentCardDialog") != null);
        View dialog = feed.getFragmentManager().findFragmentByTag("CommentCardDialog").getView();
        ((TextView) dialog.findViewById(R.id.comment_input)).setText("Count me in");
        dialog.findViewById(R.id.comment_send_button).performClick();

        // The comment is checked in three places: the server holds exactly one comment, the
        // dialog's list shows it, and the card's first slot prefixes it with the author's first
        // name, Alex for u1.
        waitFor(() -> serverGet("posts/p5/comments", JsonNode.class).get("comments").size() == 1);
        assertEquals("Count me in", serverGet("posts/p5/comments", JsonNode.class).get("comments").get(0).get("body").asText());
        waitFor(() -> ((ListView) dialog.findViewById(R.id.comments_list)).getAdapter().getCount() == 1);
        assertEquals("Alex Count me in", text(card(feed, "p5"), R.id.first_comment));
    }

    @Test
    public void seeAllCommentsListsEveryComment() throws Exception {
        ClustersActivity activity = startApp().get();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        card(feed, "p1").findViewById(R.id.second_comment).performClick();
        waitFor(() -> feed.getFragmentManager().findFragmentByTag("CommentCardDialog") != null);
        View dialog = feed.getFragmentManager().findFragmentByTag("CommentCardDialog").getView();
        ListView comments = (ListView) dialog.findViewById(R.id.comments_list);
        // All seven comments of p1 load into the dialog, and the input container stays visible
        // there too.
        waitFor(() -> comments.getAdapter().getCount() == 7);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.comment_input_container).getVisibility());

        // deleting an own recent comment leaves two recent ones on the card
        comments.getOnItemLongClickListener().onItemLongClick(comments, null, 5, 5);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> serverGet("posts/p1/comments", JsonNode.class).get("comments").size() == 6);
        waitFor(() -> "Sam Bring the kite this time.".equals(text(card(feed, "p1"), R.id.fourth_comment)));
        assertEquals(View.GONE, card(feed, "p1").findViewById(R.id.fifth_comment).getVisibility());
    }

    @Test
    public void authorLinksAndAvatarsOpenProfiles() throws Exception {
        ClustersActivity activity = startApp().get();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        // a comment author: the link goes to the activity as a VIEW intent
        TextView comment = (TextView) card(feed, "p1").findViewById(R.id.first_comment);
        ((Spanned) comment.getText()).getSpans(0, comment.length(), URLSpan.class)[0].onClick(comment);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        new android.app.Instrumentation().callActivityOnNewIntent(activity, link);
        assertEquals("Priya Shah", profileName(activity));
        // Going back between checks returns to the feed, so the next view tapped belongs to a card
        // on screen.
        activity.onBackPressed();

        header(feed, "p1").findViewById(R.id.avatar_image).performClick();
        assertEquals("Jordan Lee", profileName(activity));
        activity.onBackPressed();

        // the first of the liked/seen avatars: u1 liked it
        ((ViewGroup) ((ViewGroup) card(feed, "p1").findViewById(R.id.liked_seen_list)).getChildAt(0)).getChildAt(0).performClick();
        assertEquals("Alex Morgan", profileName(activity));
    }

    @Test
    public void aMemberWithoutAPhotoShowsInitials() throws Exception {
        // Riley has no photo: joins Family, posts a note and comments
        serverPost("clusters/c1/invitations", "u1", "{\"contacts\":[{\"clusterUserId\":\"u5\"}]}".getBytes("UTF-8"));
        serverPost("clusters/c1/pending_invitations", "u1", null);
        serverPost("clusters/c1/notes", "u5", "{\"note\":\"Hello all\"}".getBytes("UTF-8"));
        serverPost("posts/p5/comments", "u5", "{\"body\":\"Hi\"}".getBytes("UTF-8"));
        PhotoFeedLayoutFragment feed = openFeed(startApp().get(), "Family");
        // card is called only to bring p15 into view, so that header can read the row above it.
        card(feed, "p15");
        // With no photo, the header shows the initials RC in place of an avatar image.
        assertEquals("RC", text(header(feed, "p15"), R.id.avatar_initials));
        assertEquals("Riley Hi", text(card(feed, "p5"), R.id.first_comment));
    }

    static String profileName(ClustersActivity activity) throws Exception {
        // The profile fragment is created after the click and its view only later, so both must be
        // non-null before the name is read.
        waitFor(() -> find(activity, ProfilePhotoFragment.class) != null && find(activity, ProfilePhotoFragment.class).getView() != null);
        return text(find(activity, ProfilePhotoFragment.class).getView(), R.id.profile_name);
    }

    @Test
    public void deleteRemovesThePost() throws Exception {
        ClustersActivity activity = startApp().get();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        card(feed, "p5").findViewById(R.id.options_action).performClick();
        // The labels are expected in this exact order; p5 offers Delete and Save photo but neither
        // Flag nor Set as cover.
        assertOptions(feed.getFragmentManager(), "[Delete, Save photo, Cancel]");
        choose(feed.getFragmentManager(), "PhotoOptionsDialog", "Delete");
        // Delete reaches the server only after this confirmation.
        confirm(feed.getFragmentManager());

        // The server then lists nine feed posts and the list keeps 19 rows: one leading row plus a
        // header and a card for each of the nine.
        waitFor(() -> positionOf(feed, "p5") < 0);
        assertEquals(9, serverGet("clusters/c1/posts?type=feed", JsonNode.class).get("posts").size());
        assertEquals(19, list(feed).getAdapter().getCount());
    }

    @Test
    public void flagAndUnflagToggleTheOverlay() throws Exception {
        ClustersActivity activity = startApp().get();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        card(feed, "p2").findViewById(R.id.options_action).performClick();
        assertOptions(feed.getFragmentManager(), "[Delete, Flag, Set as cover, Save photo, Cancel]");
        choose(feed.getFragmentManager(), "PhotoOptionsDialog", "Flag");
        confirm(feed.getFragmentManager());
        // Flagging adds u1 to flaggedUsers and shows the overlay. The same menu then offers
        // Unflag, which empties the list and hides the overlay again.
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
        ClustersActivity activity = startApp().get();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        card(feed, "p6").findViewById(R.id.options_action).performClick();
        choose(feed.getFragmentManager(), "PhotoOptionsDialog", "Set as cover");
        // Success shows as a toast; after it, the cluster's bannerPhotoId on the server names p6.
        waitFor(toastShown("Space cover updated"));
        assertEquals("p6", serverGet("clusters/c1", JsonNode.class).get("cluster").get("bannerPhotoId").asText());
    }

    @Test
    public void savePhotoAndVideo() throws Exception {
        ClustersActivity activity = startApp().get();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        card(feed, "p6").findViewById(R.id.options_action).performClick();
        choose(feed.getFragmentManager(), "PhotoOptionsDialog", "Save photo");
        // Saving a photo asks for a resolution in a second dialog, while a video is saved straight
        // from the menu. Both files land in the public Pictures album, hence the two entries.
        choose(feed.getFragmentManager(), "SavePhotoOptions", "Save high resolution");
        waitFor(toastShown("Photo saved to Cluster Photos"));

        card(feed, "p3").findViewById(R.id.options_action).performClick();
        // The video post's menu offers Save video and no Flag.
        assertOptions(feed.getFragmentManager(), "[Delete, Set as cover, Save video, Cancel]");
        choose(feed.getFragmentManager(), "PhotoOptionsDialog", "Save video");
        waitFor(toastShown("Video saved to Cluster Photos"));
        java.io.File album = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "Cluster Photos");
        assertEquals(2, album.list().length);
    }

    @Test
    public void theEndOfTheListLoadsTheNextPage() throws Exception {
        // Eleven more notes give 21 feed posts, more than the first page holds. The list therefore
        // starts at 41 rows: the leading row plus 20 posts.
        for (int i = 0; i < 11; i++) {
            serverPost("clusters/c1/notes", "u2", "{\"note\":\"note\"}".getBytes("UTF-8"));
        }
        ClustersActivity activity = startApp().get();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");
        assertEquals(41, list(feed).getAdapter().getCount());

        // Selecting the last row reaches the end of the list and loads the next page. That page
        // holds the one remaining post and takes the count to 43, and the loading spinner must be
        // hidden again afterwards.
        list(feed).setSelection(40);
        waitFor(() -> list(feed).getAdapter().getCount() == 43);
        assertTrue(positionOf(feed, "p1") > 0);
        assertEquals(View.GONE, feed.getView().findViewById(R.id.loading_more_posts).getVisibility());
    }

    @Test
    public void aFailedNextPageHidesTheSpinner() throws Exception {
        for (int i = 0; i < 11; i++) {
            serverPost("clusters/c1/notes", "u2", "{\"note\":\"note\"}".getBytes("UTF-8"));
        }
        PhotoFeedLayoutFragment feed = openFeed(startApp().get(), "Family");

        // the owner deletes elsewhere the post the next page starts after
        serverPost("posts/" + feed.clusterPhotoIds.get(feed.clusterPhotoIds.size() - 1) + "/delete", "u1", null);
        list(feed).setSelection(40);
        // No new rows will arrive, so the test waits for the last row to show and for all requests
        // to finish before checking the spinner.
        waitFor(() -> list(feed).getLastVisiblePosition() == 40 && requestsDone());
        assertEquals(View.GONE, feed.getView().findViewById(R.id.loading_more_posts).getVisibility());
    }

    @Test
    public void aReusedRowShowsOnlyItsOwnPostsGif() throws Exception {
        // a second animated post
        String gif = serverPost("clusters/c1/photos?type=thumbnail", "u1",
                java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/server/media/anim.gif"))).get("photo").get("id").asText();
        ClustersActivity activity = startApp().get();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");
        ListView list = list(feed);
        PhotoFeedLayoutFragment.PhotosAdapter adapter = (PhotoFeedLayoutFragment.PhotosAdapter) list.getAdapter();

        // a row that shows the GIF of p2 is reused for the other animated post, then, before that
        // GIF arrives, for a photo
        View row = adapter.getView(positionOf(feed, "p2"), null, list);
        waitFor(() -> row.findViewById(R.id.gif_image).getVisibility() == View.VISIBLE);
        adapter.getView(positionOf(feed, gif), row, list);
        // Rebinding to the other GIF post hides p2's GIF at once.
        assertEquals(View.GONE, row.findViewById(R.id.gif_image).getVisibility());
        adapter.getView(positionOf(feed, "p1"), row, list);
        // A fresh row loads the second post's GIF, so its download has finished before the checks
        // below.
        View other = adapter.getView(positionOf(feed, gif), null, list);
        waitFor(() -> other.findViewById(R.id.gif_image).getVisibility() == View.VISIBLE);
        // Sleeping and then idling lets any late callback for the reused row run. The row, now
        // bound to p1, must still show the photo and no GIF.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, row.findViewById(R.id.feed_photo).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.gif_image).getVisibility());
    }

    @Test
    public void theCachedPostsShowWhenTheServerFails() throws Exception {
        ClustersActivity activity = startApp().get();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Hiking Club");
        ClusterDetailFragment detail = find(activity, ClusterDetailFragment.class);
        detail.getView().findViewById(R.id.second_tab).performClick();
        // Switching to the grid first means that going back to the first tab builds a feed that
        // has to load again.
        waitFor(() -> tab(detail) instanceof PhotoFluidLayoutFragment);

        // the owner removes u1: the posts can't be had any more
        serverPost("clusters/c2/members/u1/remove", "u2", null);
        detail.getView().findViewById(R.id.first_tab).performClick();
        // After the removal that reload fails, yet the feed still shows 5 rows, a header and a
        // card for two cached posts, p10 among them.
        waitFor(() -> tab(detail) instanceof PhotoFeedLayoutFragment && list(tab(detail)).getAdapter().getCount() == 5);
        assertTrue(positionOf((PhotoFeedLayoutFragment) tab(detail), "p10") > 0);
    }

    @Test
    public void scrollingMarksTheTopPhotoViewedAndHidesTheBars() throws Exception {
        // a finger scrolls: the screen is in touch mode
        new android.app.Instrumentation().setInTouchMode(true);
        ClustersActivity activity = startApp().get();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        // the card of p9 at the top, then a small scroll that comes to rest
        list(feed).setSelection(4);
        waitFor(() -> list(feed).getFirstVisiblePosition() == 4);
        list(feed).smoothScrollBy(5, 50);
        waitFor(() -> holds(post("p9").get("viewedBy"), "u1"));
        assertFalse(holds(post("p8").get("viewedBy"), "u1"));
        assertFalse(activity.getActionBar().isShowing());

        // Scrolling back to the top brings the action bar back.
        list(feed).smoothScrollToPositionFromTop(0, 0, 100);
        waitFor(() -> activity.getActionBar().isShowing());

        // within the top row the banner follows the content at half the distance
        list(feed).smoothScrollBy(40, 50);
        View banner = find(activity, ClusterDetailFragment.class).getView().findViewById(R.id.banner_image);
        waitFor(() -> list(feed).getChildAt(0).getTop() == -40 && banner.getTop() == -20);
    }

    @Test
    public void aPostedNoteShowsOnTopJustNow() throws Exception {
        ClustersActivity activity = startApp().get();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        // the activity sends the note, then the feed reloads as many posts as it holds
        EventBus.getDefault().post(new NotePostedEvent("Back home", 0.107));
        waitFor(() -> positionOf(feed, "p15") == 2);
        assertEquals(21, list(feed).getAdapter().getCount());
        card(feed, "p15");
        // card brings p15 into view so that its header's time can be read.
        assertEquals("just now", text(header(feed, "p15"), R.id.group_header_time));
    }

    @Test
    public void deletingTheLastPostEmptiesTheCluster() throws Exception {
        // This note, p15, is the only post of c4.
        serverPost("clusters/c4/notes", "u1", "{\"note\":\"note\"}".getBytes("UTF-8"));
        ClustersActivity activity = startApp().get();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Empty space");

        card(feed, "p15").findViewById(R.id.options_action).performClick();
        choose(feed.getFragmentManager(), "PhotoOptionsDialog", "Delete");
        confirm(feed.getFragmentManager());
        View prompt = find(activity, ClusterDetailFragment.class).getView().findViewById(R.id.empty_cluster_detail_container);
        waitFor(() -> prompt.getVisibility() == View.VISIBLE);
        // Once the last post is deleted, the cluster detail shows its empty prompt and only the
        // leading row is left.
        assertEquals(1, list(feed).getAdapter().getCount());
    }

    @Test
    public void aFailedCoverChangeIsTold() throws Exception {
        ClustersActivity activity = startApp().get();
        PhotoFeedLayoutFragment feed = openFeed(activity, "Family");

        card(feed, "p6").findViewById(R.id.options_action).performClick();
        // p6 is deleted on the server after the menu opens but before Set as cover is chosen. The
        // request fails, the sorry toast shows, and the banner stays p1.
        serverPost("posts/p6/delete", "u2", null);
        choose(feed.getFragmentManager(), "PhotoOptionsDialog", "Set as cover");
        waitFor(toastShown("Unable to change the cover. Sorry about that!"));
        assertEquals("p1", serverGet("clusters/c1", JsonNode.class).get("cluster").get("bannerPhotoId").asText());
    }

    @Test
    public void aPlainMemberIsOfferedNeitherDeleteNorCover() throws Exception {
        // In Hiking Club the owner is u2, so u1 is offered only Flag, Save photo and Cancel.
        PhotoFeedLayoutFragment feed = openFeed(startApp().get(), "Hiking Club");
        card(feed, "p10").findViewById(R.id.options_action).performClick();
        assertOptions(feed.getFragmentManager(), "[Flag, Save photo, Cancel]");
    }
}
