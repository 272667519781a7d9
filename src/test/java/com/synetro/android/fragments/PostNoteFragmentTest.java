/*
 * Drives the note-posting screen from the Family cluster's post button through to the server feed.
 * Each test starts the app, opens the cluster, acts on the views, then polls with waitFor until
 * both the screen and the server reflect the post. A text-only note and a note with an attached
 * photo are posted. A photo chosen through the chooser comes back via Robolectric's shadow
 * activity, and a camera reply without a URI is also handled. Create mode is reached by adding the
 * fragment directly. The static helpers newestPost, openPostNote and shows are package-visible,
 * and the tests below call them.
 */
package com.synetro.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetro.android.AppTestCase;
import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.responses.ClusterPostsResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class PostNoteFragmentTest extends AppTestCase {

    @Test
    public void postingANoteShowsItInTheFeed() throws Exception {
        final ClustersActivity activity = startApp().get();
        openCluster(activity, "Family");
        // The button is fetched before the note screen opens so its visibility can be checked both
        // while the screen shows and after it closes.
        final View postButton = activity.findViewById(R.id.post_content_button);
        EditText note = openPostNote(activity);
        assertEquals("Add a note", activity.getActionBar().getTitle());
        // While the note screen is up, the post button is hidden and the child container is padded
        // by exactly the action bar's height. Create mode below expects a padding of 0 instead.
        assertEquals(View.GONE, postButton.getVisibility());
        assertEquals(activity.getActionBar().getHeight(),
                activity.findViewById(R.id.child_fragment_container).getPaddingTop());

        // Posting with an empty field is refused: a toast appears and the PostNoteFragment stays
        // attached.
        shadowOf(activity).clickMenuItem(R.id.action_post_note);
        assertEquals("Please enter a note to post.", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(activity, PostNoteFragment.class));

        note.setText("Picnic on Saturday at noon");
        shadowOf(activity).clickMenuItem(R.id.action_post_note);
        // Posting runs asynchronously, so all three conditions are polled together: the fragment
        // is gone, the post button is back, and the text is visible somewhere in the window.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return find(activity, PostNoteFragment.class) == null && postButton.getVisibility() == View.VISIBLE
                        && shows(activity.getWindow().getDecorView(), "Picnic on Saturday at noon");
            }
        });
        ClusterPost newest = newestPost();
        // A text-only note is stored with kind "t"; the photo test below expects "p".
        assertEquals("t", newest.getKind());
        assertEquals("Picnic on Saturday at noon", newest.getOverlay().getText());
    }

    @Test
    public void attachingAPhotoUploadsItWithTheNote() throws Exception {
        final ClustersActivity activity = startApp().get();
        openCluster(activity, "Family");
        EditText note = openPostNote(activity);
        // Attaching a photo starts a chooser for a result rather than a plain activity.
        activity.findViewById(R.id.attach_photo).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Requests started from a support fragment carry the fragment's index in the upper 16
        // bits, so only the low 16 bits are compared with the request code 12.
        assertEquals(12, chooser.requestCode & 0xffff);

        // A real 400x300 JPEG is written to the cache directory so the fragment has a decodable
        // file behind the returned URI.
        File photo = new File(activity.getCacheDir(), "beach.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The chooser's intent is answered with RESULT_OK and a file URI, as a picker would. The
        // background photo must then have a drawable.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertNotNull(((ImageView) activity.findViewById(R.id.background_photo)).getDrawable());

        note.setText("Beach day");
        shadowOf(activity).clickMenuItem(R.id.action_post_note);
        final TextView progress = (TextView) activity.findViewById(R.id.upload_progress_bar_text);
        // The wait also requires "Uploading 100%" and a full-size image URL on the server's newest
        // post, so the photo upload has finished, not only the note.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return find(activity, PostNoteFragment.class) == null
                        && "Uploading 100%".equals(progress.getText().toString())
                        && newestPost().getImageUrls().getFullsize() != null
                        && shows(activity.getWindow().getDecorView(), "Beach day");
            }
        });
        ClusterPost newest = newestPost();
        assertEquals("p", newest.getKind());
        assertEquals("Beach day", newest.getOverlay().getText());
        // The post's aspect ratio is width over height: 400 / 300 ≈ 1.333, checked to within
        // 0.001.
        assertEquals(400.0 / 300.0, newest.getAspectRatio(), 0.001);
    }

    @Test
    public void aCameraPhotoSentWithoutAUriIsAttached() throws Exception {
        final ClustersActivity activity = startApp().get();
        openCluster(activity, "Family");
        openPostNote(activity);
        activity.findViewById(R.id.attach_photo).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser's first initial intent carries an EXTRA_OUTPUT URI. The test writes the
        // photo to that path itself, as the camera would.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The output directory may not exist yet, so it is created before the file is written.
        photo.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(photo);
        // The image is portrait, 300 wide and 400 tall, so a height of 400 shows the drawable was
        // decoded from the EXTRA_OUTPUT file.
        Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The camera app answers with an Intent that holds no URI.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        assertEquals(400, ((ImageView) activity.findViewById(R.id.background_photo)).getDrawable().getIntrinsicHeight());
    }

    @Test
    public void createModeShowsTheIntroOverTheNote() throws Exception {
        final ClustersActivity activity = startApp().get();
        openCluster(activity, "Family");
        // Adding the fragment directly through newInstance with the DEFAULT flavor puts it in
        // create mode, unlike opening it from the post button.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.primary_fragment_container,
                        PostNoteFragment.newInstance("Family", ClusterApplication.PRODUCT_FLAVOR.DEFAULT))
                .addToBackStack(null).commit();
        // The transaction is committed asynchronously, so the test waits for the intro overlay to
        // exist before reading its views.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.create_trip_overlay_container) != null;
            }
        });
        final View container = activity.findViewById(R.id.child_fragment_container);
        assertEquals("Say hello", ((TextView) activity.findViewById(R.id.create_overlay_title)).getText().toString());
        assertEquals("Welcome to Family! Let's share our photos here.",
                ((TextView) activity.findViewById(R.id.note_field)).getText().toString());
        // In create mode, photo attaching is hidden, the action bar is hidden, and the container
        // has no top padding.
        assertEquals(View.GONE, activity.findViewById(R.id.attach_photo).getVisibility());
        assertFalse(activity.getActionBar().isShowing());
        assertEquals(0, container.getPaddingTop());

        // Dismissing hides the overlay at once. The action bar and the matching padding come back
        // later, which is why they are polled.
        activity.findViewById(R.id.dismiss_overlay).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.create_trip_overlay_container).getVisibility());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.getActionBar().isShowing()
                        && container.getPaddingTop() == activity.getActionBar().getHeight();
            }
        });
    }

    /**
     * Reads the feed of cluster c1 (the cluster these tests open as Family), sorted by upload time
     * with a limit of 1, and returns its first post.
     */
    static ClusterPost newestPost() throws Exception {
        return serverGet("clusters/c1/posts?type=feed&sort=upload_time&limit=1", ClusterPostsResponse.class)
                .getPosts().get(0);
    }

    /**
     * Taps the open cluster's post button and waits for the note screen.
     */
    static EditText openPostNote(ClustersActivity activity) throws Exception {
        activity.findViewById(R.id.post_content_button).performClick();
        // The lookup of note_field waits until the PostNoteFragment is shown.
        waitFor(fragmentShown(activity, PostNoteFragment.class));
        return (EditText) activity.findViewById(R.id.note_field);
    }

    /**
     * True when a shown TextView under the view reads the text.
     */
    static boolean shows(View view, String text) {
        // isShown also checks the ancestors, so a hidden view and its whole subtree never match.
        if (!view.isShown()) {
            return false;
        }
        // The full text must be equal; a partial match does not count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Children are searched depth first, and the search stops at the first match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
