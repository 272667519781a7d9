/*
 * Tests the photo slider over the Family feed. openSlider taps a post's photo in the feed, takes
 * the intent the feed starts, and builds PhotoSliderActivity from it. page finds that post's
 * SinglePhotoFragment among the attached fragments, and loaded treats a click listener on the
 * options button as the sign that the details are shown. The tests cover likes, comments, delete,
 * flag and unflag, cover and save, tap and long press, and video. Most check the page first and
 * then the server's JSON for the post or cluster.
 */
package com.synetro.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.synetro.android.AppTestCase;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.activities.VideoPlayerActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SinglePhotoFragmentTest extends AppTestCase {

    /** Taps the post in the Family feed and opens the slider with the intent the feed starts. */
    static PhotoSliderActivity openSlider(String postId) throws Exception {
        ClustersActivity activity = startApp().get();
        // The tap uses the current uptime as its event time.
        tap(card(openFeed(activity, "Family"), postId).findViewById(R.id.feed_photo), SystemClock.uptimeMillis());
        // The feed starts the slider asynchronously. peek leaves the intent queued, and the next
        // line takes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // setup drives the slider through create, start and resume with the feed's own intent.
        PhotoSliderActivity slider = Robolectric.buildActivity(PhotoSliderActivity.class, intent).setup().get();
        waitFor(() -> loaded(slider, postId));
        return slider;
    }

    /** The page of the post has shown its details (its buttons are wired only then). */
    static boolean loaded(PhotoSliderActivity slider, String postId) {
        // The page is checked for null before its view is read. The options button gets its click
        // listener only once the details have loaded.
        return page(slider, postId) != null && page(slider, postId).getView().findViewById(R.id.photo_options_image).hasOnClickListeners();
    }

    static SinglePhotoFragment page(PhotoSliderActivity slider, String postId) {
        // A match needs an added SinglePhotoFragment whose single_photo_id argument equals the
        // post id. The first match is returned, or null if the pager has not created that page.
        for (Fragment fragment : slider.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SinglePhotoFragment && fragment.isAdded()
                    && postId.equals(fragment.getArguments().getString("single_photo_id"))) {
                return (SinglePhotoFragment) fragment;
            }
        }
        return null;
    }

    static int visibility(Fragment fragment, int id) {
        // The fragment must have a view that contains the id.
        return fragment.getView().findViewById(id).getVisibility();
    }

    @Test
    public void theSliderStartsAtTheTappedPhotoWithItsDetails() throws Exception {
        PhotoSliderActivity slider = openSlider("p1");
        ViewPager pager = (ViewPager) slider.findViewById(R.id.photo_pager);
        ArrayList<String> ids = (ArrayList<String>) slider.getIntent().getSerializableExtra("cluster_photo_ids");
        // The pager holds one page per id passed in cluster_photo_ids, and it opens at the tapped
        // post's index.
        assertEquals(ids.size(), pager.getAdapter().getCount());
        assertEquals(ids.indexOf("p1"), pager.getCurrentItem());

        SinglePhotoFragment page = page(slider, "p1");
        assertEquals("7 comments", text(page.getView(), R.id.comment_count));
        assertEquals("2 likes", text(page.getView(), R.id.favorite_count));
        // The filled heart shows that the signed-in user already likes p1.
        assertEquals(R.drawable.ic_heart_filled,
                shadowOf(((ImageView) page.getView().findViewById(R.id.favorite_star)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, visibility(page, R.id.flagged_container));

        // the page before: p8, flagged by Jordan, seen by the space's owner
        pager.setCurrentItem(ids.indexOf("p8"));
        // The pager creates the p8 page only after the move, so the test waits for it and for its
        // flag banner.
        waitFor(() -> page(slider, "p8") != null && visibility(page(slider, "p8"), R.id.flagged_container) == View.VISIBLE);
        assertEquals("Someone flagged this post", text(page(slider, "p8").getView(), R.id.flagged_photo_header));
        assertEquals("Jordan flagged this post for removal.", text(page(slider, "p8").getView(), R.id.flagged_photo_description));
    }

    @Test
    public void theStarLikesAndUnlikes() throws Exception {
        PhotoSliderActivity slider = openSlider("p1");
        SinglePhotoFragment page = page(slider, "p1");

        // The user already likes p1, so the first tap unlikes it: the count drops from 2 to 1 at
        // once, and the server then removes u1 from favoritedBy.
        page.getView().findViewById(R.id.favorite_star).performClick();
        assertEquals("1 like", text(page.getView(), R.id.favorite_count));
        waitFor(() -> !holds(post("p1").get("favoritedBy"), "u1"));
        // The second tap likes it again, restoring 2 likes and u1.
        page.getView().findViewById(R.id.favorite_star).performClick();
        assertEquals("2 likes", text(page.getView(), R.id.favorite_count));
        waitFor(() -> holds(post("p1").get("favoritedBy"), "u1"));
        assertEquals(R.drawable.ic_heart_filled,
                shadowOf(((ImageView) page.getView().findViewById(R.id.favorite_star)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void commentsListAddAndDeleteOwn() throws Exception {
        PhotoSliderActivity slider = openSlider("p4");
        SinglePhotoFragment page = page(slider, "p4");
        assertEquals("1 comment", text(page.getView(), R.id.comment_count));

        page.getView().findViewById(R.id.comment_action).performClick();
        // The comments open as a child fragment, found by its tag.
        waitFor(() -> page.getChildFragmentManager().findFragmentByTag(SinglePhotoFragment.PHOTO_COMMENTS_FRAGMENT_TAG) != null);
        View comments = page.getChildFragmentManager().findFragmentByTag(SinglePhotoFragment.PHOTO_COMMENTS_FRAGMENT_TAG).getView();
        ListView list = (ListView) comments.findViewById(R.id.comments_list);
        // The list loads the one existing comment asynchronously.
        waitFor(() -> list.getAdapter().getCount() == 1);

        ((TextView) comments.findViewById(R.id.comment_input)).setText("Lisbon");
        // Sending raises the page's count and the list to 2, and the server stores the body as the
        // second comment.
        comments.findViewById(R.id.comment_send_button).performClick();
        waitFor(() -> "2 comments".equals(text(page.getView(), R.id.comment_count)) && list.getAdapter().getCount() == 2);
        assertEquals("Lisbon", serverGet("posts/p4/comments", JsonNode.class).get("comments").get(1).get("body").asText());

        // a long press on an own comment offers to delete it
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // Confirming the dialog deletes the comment, bringing the page, the list and the server
        // back to one comment.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1 comment".equals(text(page.getView(), R.id.comment_count)) && list.getAdapter().getCount() == 1);
        assertEquals(1, serverGet("posts/p4/comments", JsonNode.class).get("comments").size());
    }

    @Test
    public void deleteRemovesThePostAndClosesTheSlider() throws Exception {
        PhotoSliderActivity slider = openSlider("p5");
        page(slider, "p5").getView().findViewById(R.id.photo_options_image).performClick();
        // p5 is the user's own post, so the options offer Delete, Save photo and Cancel.
        assertOptions(slider.getSupportFragmentManager(), "[Delete, Save photo, Cancel]");
        choose(slider.getSupportFragmentManager(), "PhotoOptionsDialog", "Delete");
        // The deletion runs only after the confirmation, then the slider finishes and the feed
        // must hold 9 posts.
        confirm(slider.getSupportFragmentManager());
        waitFor(() -> slider.isFinishing());
        assertEquals(9, serverGet("clusters/c1/posts?type=feed", JsonNode.class).get("posts").size());
    }

    @Test
    public void theOwnersButtonDeletesAPostSomeoneElseFlagged() throws Exception {
        // p8 is flagged by Jordan; the signed-in user owns the space
        PhotoSliderActivity slider = openSlider("p1");
        ArrayList<String> ids = (ArrayList<String>) slider.getIntent().getSerializableExtra("cluster_photo_ids");
        ((ViewPager) slider.findViewById(R.id.photo_pager)).setCurrentItem(ids.indexOf("p8"));
        waitFor(() -> loaded(slider, "p8"));
        SinglePhotoFragment page = page(slider, "p8");
        // On a post someone else flagged, the space's owner sees this button as "Delete post", and
        // it deletes after a confirmation.
        assertEquals("Delete post", text(page.getView(), R.id.unflag_button));
        page.getView().findViewById(R.id.unflag_button).performClick();
        confirm(slider.getSupportFragmentManager());
        waitFor(() -> slider.isFinishing());
        assertEquals(9, serverGet("clusters/c1/posts?type=feed", JsonNode.class).get("posts").size());
    }

    @Test
    public void aPhotoWhoseFullSizeHasNotComeSaysItIsLowResolution() throws Exception {
        // Only a thumbnail is uploaded, as user u2, and the response gives the new post's id.
        String id = serverPost("clusters/c1/photos?type=thumbnail", "u2", Files.readAllBytes(Paths.get("stubs/server/media/teal.jpg")))
                .get("photo").get("id").asText();
        SinglePhotoFragment page = page(openSlider(id), id);
        // With no full-size copy, the page shows the low-resolution alert naming the uploader.
        assertEquals(View.VISIBLE, visibility(page, R.id.low_resolution_alert));
        assertEquals("This is a low-resolution copy: the full-size photo from Jordan is still on its way.",
                text(page.getView(), R.id.low_resolution_alert));
    }

    @Test
    public void flagShowsTheOverlayAndUnflagHidesIt() throws Exception {
        PhotoSliderActivity slider = openSlider("p2");
        SinglePhotoFragment page = page(slider, "p2");
        page.getView().findViewById(R.id.photo_options_image).performClick();
        choose(slider.getSupportFragmentManager(), "PhotoOptionsDialog", "Flag");
        // Flagging needs a confirmation. Afterwards the banner shows, and the server lists u1
        // among flaggedUsers.
        confirm(slider.getSupportFragmentManager());
        waitFor(() -> visibility(page, R.id.flagged_container) == View.VISIBLE);
        assertTrue(holds(post("p2").get("flaggedUsers"), "u1"));
        assertEquals("You flagged this post", text(page.getView(), R.id.flagged_photo_header));
        assertEquals("Unflag post", text(page.getView(), R.id.unflag_button));

        // Unflagging has no confirmation. It hides the banner, shows the information bar again,
        // and empties flaggedUsers on the server.
        page.getView().findViewById(R.id.unflag_button).performClick();
        waitFor(() -> visibility(page, R.id.flagged_container) == View.GONE && visibility(page, R.id.photo_information) == View.VISIBLE);
        assertEquals(0, post("p2").get("flaggedUsers").size());
    }

    @Test
    public void setAsCoverAndSave() throws Exception {
        PhotoSliderActivity slider = openSlider("p6");
        page(slider, "p6").getView().findViewById(R.id.photo_options_image).performClick();
        // Set as cover needs no confirmation, and the server's bannerPhotoId becomes p6.
        choose(slider.getSupportFragmentManager(), "PhotoOptionsDialog", "Set as cover");
        waitFor(() -> "p6".equals(serverGet("clusters/c1", JsonNode.class).get("cluster").get("bannerPhotoId").asText()));

        page(slider, "p6").getView().findViewById(R.id.photo_options_image).performClick();
        choose(slider.getSupportFragmentManager(), "PhotoOptionsDialog", "Save photo");
        // Saving opens a second dialog, SavePhotoOptions, to choose the resolution.
        choose(slider.getSupportFragmentManager(), "SavePhotoOptions", "Save low resolution");
        waitFor(toastShown("Photo saved to Cluster Photos"));
    }

    @Test
    public void aTapTogglesTheInformationBarOnEveryPageAndALongPressOpensTheOptions() throws Exception {
        PhotoSliderActivity slider = openSlider("p6");
        ImageView photo = (ImageView) page(slider, "p6").getView().findViewById(R.id.main_photo);
        waitFor(() -> photo.getDrawable() != null);
        // One tap hides the information bar on p6 and also on the neighbouring p7 page. The next
        // tap shows both again.
        tap(photo, SystemClock.uptimeMillis());
        waitFor(() -> visibility(page(slider, "p6"), R.id.photo_information) == View.GONE
                && visibility(page(slider, "p7"), R.id.photo_information) == View.GONE);
        tap(photo, SystemClock.uptimeMillis());
        waitFor(() -> visibility(page(slider, "p6"), R.id.photo_information) == View.VISIBLE
                && visibility(page(slider, "p7"), R.id.photo_information) == View.VISIBLE);

        long at = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN is sent, never an up, so the gesture is not treated as a tap. The
        // options dialog must then be open.
        photo.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(labels(slider.getSupportFragmentManager(), "PhotoOptionsDialog").contains("Save photo"));
    }

    @Test
    public void aVideoPlaysInThePlayer() throws Exception {
        // the next page after the GIF
        PhotoSliderActivity slider = openSlider("p2");
        ((ViewPager) slider.findViewById(R.id.photo_pager)).arrowScroll(View.FOCUS_LEFT);
        // arrowScroll moves to p3, the video post.
        waitFor(() -> loaded(slider, "p3"));
        View photo = page(slider, "p3").getView().findViewById(R.id.main_photo);
        waitFor(() -> ((ImageView) photo).getDrawable() != null);
        // Tapping a video starts VideoPlayerActivity instead of toggling the information bar.
        tap(photo, SystemClock.uptimeMillis());
        waitFor(() -> shadowOf(slider).peekNextStartedActivity() != null);
        Intent intent = shadowOf(slider).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());

        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // The player hands the intent's video_path extra to its VideoView.
        assertEquals(intent.getStringExtra("video_path"),
                shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());
        // without a video the player says so and closes
        VideoPlayerActivity empty = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent()).setup().get();
        // A player started with an empty intent finishes at once and shows the video-failed toast.
        assertTrue(empty.isFinishing());
        assertEquals(empty.getString(R.string.screens_video_failed), ShadowToast.getTextOfLatestToast());
    }
}
