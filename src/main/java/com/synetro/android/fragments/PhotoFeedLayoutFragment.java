/*
 * Shows a cluster's posts as a scrolling feed, or only its milestones when built with the
 * milestones flag. Under each post it shows a strip of liked/seen avatars and the recent comments.
 * On creation it restores posts, users, sort order and photo ids from a serialized file in the
 * cache directory and shows them in onResume, then asks the server for fresh or refreshed posts;
 * onPause writes the same four values back. Every reply or local change goes through setupList,
 * whose GroupPhotosTask groups posts on a worker thread into displayList, with a null header entry
 * before each photo, after which notifyList hands the lists to PhotosAdapter. Row taps and buttons
 * call the API and patch displayList in place, while dialog choices return as event-bus events,
 * matched by caller id or request code, that act on the post the options button stored.
 */
package com.synetro.android.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.activities.VideoPlayerActivity;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.DeletePhotoRequest;
import com.synetro.android.api.FavoritePhotoRequest;
import com.synetro.android.api.FlagPhotoRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.SetClusterBannerRequest;
import com.synetro.android.api.UnfavoritePhotoRequest;
import com.synetro.android.api.UnflagPhotoRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.CommentCardDialog;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.dialogs.ListDialog;
import com.synetro.android.events.ActionSelectedEvent;
import com.synetro.android.events.AttachFluidLayoutEvent;
import com.synetro.android.events.AttachProfilePhotoFragmentEvent;
import com.synetro.android.events.CommentsModifiedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.events.RefreshClusterPhotosEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.Comment;
import com.synetro.android.models.Comments;
import com.synetro.android.models.ImageUrls;
import com.synetro.android.models.PhotoRowFeed;
import com.synetro.android.models.VideoUrls;
import com.synetro.android.models.validators.ClusterPostValidator;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.utils.CropCircleTransformation;
import com.synetro.android.utils.GifDownloader;
import com.synetro.android.utils.ImageResizer;
import com.synetro.android.utils.PhotoDownloader;
import com.synetro.android.utils.PhotoOptionsDialogBuilder;
import com.synetro.android.utils.RelativeTimeCalculator;
import com.synetro.android.utils.Utils;
import com.synetro.android.utils.ViewUtils;
import com.synetro.android.views.HorizontalListView;
import com.synetro.android.views.UntappableListView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Fields such as clusterPosts, clusterUsers, clusterPhotoIds, invitedMembers, sortAction,
 * eventBus, context and currentUserId are used here but not declared in this class, so they come
 * from PhotoLayoutFragment. The grouping task, the reply handler and onPause share the post, user
 * and id lists under this fragment's monitor.
 */
public class PhotoFeedLayoutFragment extends PhotoLayoutFragment {

    /**
     * These two keys, together with the literal keys "cache_sort" and "cache_photo_ids", name the
     * four entries of the cache map. onPause writes them and checkCache reads them, so both
     * methods must use the same keys.
     */
    private static final String CACHE_FEED_CLUSTER_PHOTOS = "cache_feed_cluster_photos";
    private static final String CACHE_FEED_CLUSTER_USERS = "cache_feed_cluster_users";
    /**
     * Passed to the option and save dialogs and compared in onEvent(ActionSelectedEvent), so
     * choices made in dialogs opened by other callers are ignored here.
     */
    private static final String CALLER_ID = PhotoFeedLayoutFragment.class.getSimpleName();
    private static final String ALBUM_NAME = "Cluster Photos";
    /**
     * constructLinkifyComment adds ".cluster" to the link scheme only when the running package
     * name equals this value.
     */
    private static final String CLUSTER_BASE_PACKAGE = "com.synetro.android";
    /**
     * Argument keys written by newInstance and read in onActivityCreated.
     */
    private static final String CLUSTER_NAME = "cluster_name";
    private static final String IS_MILESTONES_VIEW = "is_milestones_view";
    /**
     * Rows bound by PhotosAdapter after grouping. A null entry is a header row, and the entry
     * after it holds the photo whose author that header shows. The list is replaced only inside
     * GroupPhotosTask.onPostExecute, under the fragment's lock.
     */
    private ArrayList<PhotoRowFeed> displayList;
    /**
     * Id of the post whose options button was tapped last. The delete, flag, cover and save
     * actions read it together with currentHasFlagged, currentImageUrls and currentVideoUrls,
     * because the dialogs that trigger those actions report only the chosen action.
     */
    private String currentClusterPhotoId;

    private ImageUrls currentImageUrls;
    private PhotosAdapter photosAdapter;
    private int screenWidth;
    /**
     * True from the moment a posts request is sent until its success or failure callback runs.
     * getClusterPhotos sends nothing while it is set, so fetches and refreshes never overlap.
     */
    private boolean isLoading;
    private boolean currentHasFlagged;
    private FragmentManager fragmentManager;
    private VideoUrls currentVideoUrls;
    /**
     * Set from the arguments in onActivityCreated. It chooses both the request sent to the server
     * and the cache file name.
     */
    private GetClusterPostsRequest.REQUEST_TYPE request_type = GetClusterPostsRequest.REQUEST_TYPE.FEED_REQUEST;

    @Override
    @SuppressLint("NewApi")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        resources = getResources();
        fragmentManager = getFragmentManager();
        Bundle bundle = this.getArguments();

        // Arguments come from newInstance. Without them clusterId and the member and owner fields
        // keep their previous values.
        if (bundle != null) {
            clusterId = bundle.getString("cluster_id");
            clusterMembers = (ArrayList) bundle.getSerializable("cluster_members");

            clusterOwnerId = bundle.getString("cluster_owner_id");
            // Milestones mode must be decided before checkCache below, because getCacheFile picks
            // its file prefix from request_type.
            if (bundle.containsKey(IS_MILESTONES_VIEW) && bundle.getBoolean(IS_MILESTONES_VIEW)) {
                request_type = GetClusterPostsRequest.REQUEST_TYPE.MILESTONES_REQUEST;
            }
            String clusterName = bundle.getString(CLUSTER_NAME);
            if (clusterName != null && !clusterName.isEmpty()) {
                setupActionbarTitle(clusterName);
            }
        }

        // onResume reads this flag to send one full fetch, then clears it so later resumes only
        // refresh.
        isFreshStart = true;
        // checkCache runs before initialize because it may swap clusterUsers for the cached map,
        // and initialize passes that map to the new PhotosAdapter. setupListeners runs last, once
        // the list view exists.
        checkCache();
        initialize();
        setupListeners();
    }

    /**
     * Inflates a custom action-bar view and writes the cluster name into its title view. It needs
     * getActivity() to have an action bar.
     */
    private void setupActionbarTitle(String clusterName) {        
        View v = LayoutInflater.from(context).inflate(R.layout.actionbar_cluster_detail, null);
        TextView actionbarTitleView = (TextView) v.findViewById(R.id.actionbar_title);
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setCustomView(v);
        actionbarTitleView.setText(clusterName);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_photo_layout,
                container, false);
        return v;
    }

    /**
     * OneRowHolder implements View Holder pattern.
     * Holds view references and automatically finds them with butterKnife.
     */
    static class OneRowHolder {
        @InjectView(R.id.photo_container) RelativeLayout photoContainer;
        @InjectView(R.id.feed_photo) ImageView mainPhoto;
        @InjectView(R.id.video_icon) View videoIcon;
        @InjectView(R.id.options_action) ImageView optionsAction;
        @InjectView(R.id.comment_action) FrameLayout commentAction;
        @InjectView(R.id.favorite_star_large) ImageView favoriteStarLarge;
        @InjectView(R.id.like_action) ImageView likeAction;
        @InjectView(R.id.gif_image) GifImageView gifImage;
        @InjectView(R.id.overlay_text) TextView overlayText;
        @InjectView(R.id.flagged_photo) ImageView flaggedPhoto;
        @InjectView(R.id.liked_seen_list) HorizontalListView likedSeenList;
        @InjectView(R.id.comments_container) FrameLayout commentsContainer;
        @InjectView(R.id.first_comment_container) View firstCommentContainer;
        @InjectView(R.id.first_comment) TextView firstComment;
        @InjectView(R.id.second_comment) TextView secondComment;
        @InjectView(R.id.third_comment) TextView thirdComment;
        @InjectView(R.id.fourth_comment) TextView fourthComment;
        @InjectView(R.id.fifth_comment) TextView fifthComment;
        @InjectView(R.id.milestone_container) View milestoneBannerContainer;
        @InjectView(R.id.milestone_banner_date) TextView milestonBannerDate;

        /**
         * The five comment slots in screen order, so index 0 to 4 maps to the first to fifth
         * comment. getCommentTextView returns null for any index past the fifth.
         */
        List<TextView> commentTextViews = new ArrayList<TextView>();
        public OneRowHolder(View view) {
            ButterKnife.inject(this, view);
            commentTextViews.addAll(Arrays.asList(firstComment, secondComment, thirdComment, fourthComment, fifthComment));
        }

        public TextView getCommentTextView(int position) {
            return position < commentTextViews.size() ? commentTextViews.get(position) : null;
        }

        /**
         * Only the first slot has a container of its own. Every other index yields null, and
         * renderComment then leaves container handling out.
         */
        public View getCommentTextViewContainer(int position) {
            return position == 0 ? firstCommentContainer : null;
        }

    }

    /**
     * Holds the favorite state.
     */
    static class FavoriteObject {
        /**
         * Held in a mutable object instead of a plain boolean. The like-button listener and the
         * row's GestureListener, both created in the same getView call, then flip one shared value
         * and stay in step.
         */
        boolean hasFavorited;

        public boolean isHasFavorited() {
            return hasFavorited;
        }

        public void setHasFavorited(boolean hasFavorited) {
            this.hasFavorited = hasFavorited;
        }
    }

    /**
     * View holder for one avatar in the liked/seen strip. ButterKnife fills it from the inflated
     * row.
     */
    static class LikedSeenRowHolder {
        @InjectView(R.id.avatar_image) ImageView avatarImage;
        @InjectView(R.id.avatar_status) ImageView avatarStatus;
        @InjectView(R.id.avatar_initials) TextView avatarInitials;

        public LikedSeenRowHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Create a new instance of the PhotoFeedLayoutFragment.
     * @param clusterId String identifier of the cluster to be displayed.
     * @param clusterOwnerId Id of the cluster's owner.
     * @param clusterName Name shown in the action bar.
     * @return  PhotoFeedLayoutFragment Fragment that handles
     *                                  display/interactions of a cluster.
     */
    public static PhotoFeedLayoutFragment newInstance(String clusterId, String clusterOwnerId, String clusterName) {

        PhotoFeedLayoutFragment photoFeedLayoutFragment = new PhotoFeedLayoutFragment();
        Bundle args = new Bundle();
        // setArguments runs before the puts. This still works because the fragment keeps this same
        // Bundle object and reads it later in onActivityCreated.
        photoFeedLayoutFragment.setArguments(args);
        args.putString("cluster_id", clusterId);
        args.putString("cluster_owner_id", clusterOwnerId);
        args.putString(CLUSTER_NAME, clusterName);

        return photoFeedLayoutFragment;
    }

    /**
     * Milestone feed static constructor
     */
    public static PhotoFeedLayoutFragment newInstance(String clusterId, String clusterOwnerId, String clusterName, boolean isMilestonesView) {

        // Takes the same arguments as the three-argument factory plus the milestones flag, which
        // onActivityCreated turns into MILESTONES_REQUEST. Passing false gives the normal feed.
        PhotoFeedLayoutFragment photoFeedLayoutFragment = new PhotoFeedLayoutFragment();
        Bundle args = new Bundle();
        photoFeedLayoutFragment.setArguments(args);
        args.putString("cluster_id", clusterId);
        args.putString("cluster_owner_id", clusterOwnerId);
        args.putString(CLUSTER_NAME, clusterName);
        args.putBoolean(IS_MILESTONES_VIEW, isMilestonesView);
        return photoFeedLayoutFragment;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clearing first removes items added by earlier menus, so only the feed menu's items
        // remain.
        menu.clear();
        inflater.inflate(R.menu.menu_photo_feed, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            // Settings is opened by posting the fragment name on the event bus. Every item,
            // handled or not, is still passed to the superclass.
            case R.id.action_settings:
                attachFragment(ClustersActivity.FRAGMENT_NAME.SETTINGS_FRAGMENT);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onResume() {

        super.onResume();
        // Cached or already loaded posts are grouped and shown at once, before any network reply
        // arrives.
        if (clusterPosts != null) {
            setupList();
        }

        // The first resume after creation fetches from scratch. Later resumes refresh with as many
        // posts as are currently held.
        if (isFreshStart) {
            getFreshClusterPhotos();
            isFreshStart = false;
        } else {
            refreshClusterPhotos();
        }

    }

    /**
     * Checks the cache for cached PhotoFeedRow photos & retrieves them
     * if they exist.
     */
    private boolean checkCache() {

        // Any failure below, including a missing file on first launch, is printed and leaves every
        // field unchanged, and the method then returns false.
        Map<String, Object> cacheMap = new HashMap<String, Object>();

        try {

            // A null id is replaced before getCacheFile builds the file name from it.
            clusterId = (clusterId == null) ? "" : clusterId;
            FileInputStream fis = new FileInputStream(getCacheFile());
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);

                // The file holds the map written by onPause, and each entry is cast back to the
                // type onPause stored.
                cacheMap = (Map<String, Object>) ois.readObject();

                ois.close();
            } finally {
                fis.close();
            }

            if (cacheMap != null) {
                ArrayList<ClusterPost> cachedClusterPosts = (ArrayList<ClusterPost>) cacheMap.get(CACHE_FEED_CLUSTER_PHOTOS);
                LinkedHashMap<String, ClusterUser> cachedClusterUsers = (LinkedHashMap<String, ClusterUser>) cacheMap.get(CACHE_FEED_CLUSTER_USERS);
                GetClusterPostsRequest.SortAction cachedSortAction = (GetClusterPostsRequest.SortAction) cacheMap.get("cache_sort");
                ArrayList<String> cachedPhotoIds = (ArrayList<String>) cacheMap.get("cache_photo_ids");

                // Each cached value replaces its field only when present, so a partial cache keeps
                // the current values for the missing entries.
                if (cachedClusterPosts != null) {
                    clusterPosts = cachedClusterPosts;
                }

                if (cachedClusterUsers != null) {
                    clusterUsers = cachedClusterUsers;
                }

                if (cachedSortAction != null) {
                    sortAction = cachedSortAction;
                }

                if (cachedPhotoIds != null) {
                    clusterPhotoIds = cachedPhotoIds;
                }
                // Returns true only when both the posts and the users were restored.
                if (cachedClusterPosts != null && cachedClusterUsers != null) {
                    return true;
                }
                
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The feed and the milestones view of a cluster each keep their own cache file.
     */
    private File getCacheFile() {
        // Feed and milestones use different prefixes in front of the cluster id. For example,
        // cluster "abc" uses file CDFabc for its feed and CDMabc for its milestones.
        String prefix = request_type == GetClusterPostsRequest.REQUEST_TYPE.MILESTONES_REQUEST ? "CDM" : "CDF";
        return new File(context.getCacheDir(), prefix.concat(clusterId));
    }

    @Override
    public void onPause() {

        // Stores the same four values that checkCache restores, under the same keys. This happens
        // before the superclass pause.
        Map<String, Object> cacheMap = new HashMap<String, Object>();
        cacheMap.put(CACHE_FEED_CLUSTER_PHOTOS, clusterPosts);
        cacheMap.put(CACHE_FEED_CLUSTER_USERS, clusterUsers);
        cacheMap.put("cache_photo_ids", clusterPhotoIds);
        cacheMap.put("cache_sort", sortAction);

        try {

            FileOutputStream fos = new FileOutputStream(getCacheFile());
            try {
                ObjectOutputStream os = new ObjectOutputStream(fos);
                // A grouping task may still be sorting the posts and refilling the ids.
                synchronized (this) {
                    os.writeObject(cacheMap);
                }
                // Closing the object stream flushes the map to the file. The finally block closes
                // the file stream even when writing throws.
                os.close();
            } finally {
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    private void initialize() {

        // Needs the view built by onCreateView, so this method must run in onActivityCreated or
        // later.
        View v = getView();

        // Row widths, row heights and the adapter's padding all derive from this width, so it is
        // read before the adapter is built.
        screenWidth = calculateScreenWidth();

        displayList = new ArrayList<PhotoRowFeed>();

        photosList = (UntappableListView) v.findViewById(R.id.photos_grid);
        loadingSpinner = v.findViewById(R.id.loading_spinner);
        loadingMorePosts = v.findViewById(R.id.loading_more_posts);
        // The adapter gets displayList by reference. Later clears and refills of displayList
        // appear on screen after notifyDataSetChanged, without passing in a new list.
        photosAdapter = new PhotosAdapter(context, displayList, clusterUsers, invitedMembers);
        photosList.setAdapter(photosAdapter);
    }

    private void updateUntappableListViewRange(boolean shouldHideControls) {
        // Tells the list view whether the feed is short enough to hide its controls;
        // setPhotosDisplayList decides the threshold.
        photosList.setAreListControlsHidden(shouldHideControls);
    }

    public void getFreshClusterPhotos() {
        // A null start id and a limit of zero are passed unchanged to GetClusterPostsRequest.
        String startPhotoId = null;
        int limit = 0;
        getClusterPhotos(startPhotoId, limit);
    }

    private void refreshClusterPhotos() {
        // Asks again, from the start, for as many posts as are held. For example, 40 cached posts
        // give limit 40, and because startId is null the reply replaces those posts instead of
        // being added to them.
        int limit = clusterPosts == null ? 0 : clusterPosts.size();
        String startPhotoId = null;
        getClusterPhotos(startPhotoId, limit);
    }

    /**
     * Makes GetClusterPostsRequest to the API with parameters startId & limit.
     * @param startId The id of a cluster photo at which to start retrieving
     *                photos.
     * @param limit Determines the number of cluster photos to retrieve.
     */
    @Override
    protected void getClusterPhotos(final String startId, final int limit) {

        // Only one request can be in flight. A call made while another is pending does nothing and
        // is not queued.
        if (!isLoading) {
            // Posts are ordered by UPLOAD_TIME when no sort was cached or chosen.
            if (sortAction == null) {
                sortAction = GetClusterPostsRequest.SortAction.UPLOAD_TIME;
            }
            new GetClusterPostsRequest(clusterId, sortAction, startId, limit, request_type)
            .get(new ApiRequest.ApiResponseListener() {

                @Override
                public void onSuccess(final ApiResponse result) {

                    isLoading = false;

                    final ClusterPostsResponse clusterPhotosResponse = (ClusterPostsResponse)
                            result.getDeserializedResult();
                    // A grouping task started by onResume may still be walking these lists, so
                    // they change under the lock that the task holds.
                    synchronized (PhotoFeedLayoutFragment.this) {
                        // Users from the reply are merged into the map, so authors of posts
                        // already held stay known.
                        clusterUsers.putAll(clusterPhotosResponse.getUsers());

                        // Invited members are replaced only when the reply lists some, so an empty
                        // or missing list keeps the current ones.
                        if (clusterPhotosResponse.getInvitedMembers() != null && clusterPhotosResponse.getInvitedMembers().size() > 0) {
                            invitedMembers.clear();
                            invitedMembers.addAll(clusterPhotosResponse.getInvitedMembers());
                        }
                        // An empty page changes neither the posts nor the ids. setupList still
                        // runs afterwards, so the feed is redrawn.
                        if (clusterPhotosResponse.getPosts().size() > 0) {
                            if (startId == null) { // Refresh request
                                clusterPosts.clear();
                            }
                            // The id list is emptied here. GroupPhotosTask, started through
                            // setupList below, empties it again before grouping.
                            clusterPhotoIds.clear();
                            clusterPosts.addAll(clusterPhotosResponse.getPosts());
                        }
                    }

                    setupList();
                }

                @Override
                public void onFailure(final ApiResponse result) {

                    isLoading = false;
                    // The rows held stay; only the spinners and the load-more flag are reset, as
                    // notifyList does after a render.
                    loadingMorePosts.setVisibility(View.GONE);
                    loadingSpinner.setVisibility(View.GONE);
                    loadingMore = false;
                }

            });

            isLoading = true;

        }
    }

    @Override
    protected void showBottomLoading() {
        // Hidden again by notifyList after each render and by the failure handler in
        // getClusterPhotos.
        loadingMorePosts.setVisibility(View.VISIBLE);

    }

    /**
     * Executes GroupPhotosTask asynchronously in background.
     * GroupPhotosTask is responsible for generating the list
     * with group rows grouped and sorted by the current sort action.
     */
    protected void setupList() {

        // Handles three cases. If there are posts, they are grouped. If there are none while a
        // video upload runs, only the spinner is hidden and the rows stay as they were. If there
        // are none otherwise, notifyList clears the feed.
        if (clusterPosts != null && clusterPosts.size() > 0) { // posts available
            new GroupPhotosTask().execute();
        } else if (ClusterApplication.getInstance().isVideoUploadInProgress()) {            
            loadingSpinner.setVisibility(View.GONE);
        } else { // no cached or downloaded photos
            notifyList();
        }

    }

    @Override
    protected void onSortActionChanged () {
        // Position 1 is the first row after the padding row.
        photosList.setSelection(1);
        // Every list is emptied so that the next reply, fetched from the start with the new
        // sortAction, replaces the old data instead of being merged with it.
        clusterPhotoIds.clear();
        displayList.clear();
        clusterUsers.clear();
        invitedMembers.clear();
        clusterPosts.clear();

        getFreshClusterPhotos();
    }

    @Override
    protected String getIdAtPosition(int position) {

        // position is a list position: row 0 is the padding row, so displayList index = position - 1,
        // and the padding row or a header resolves to the photo after it. Returns null when
        // position is past the end or no photo follows.
        position = Math.max(position - 1, 0);
        // Example with displayList [null, A, null, B]. Position 3 gives index 2, which is a
        // header, so the loop returns B's id. Position 5 gives index 4, which is past the end, so
        // the method returns null.
        if (displayList != null && position < displayList.size()) {
            if (displayList.get(position) != null && displayList.get(position).getPhoto() != null) { // check if there's a photo at the passed position
                return displayList.get(position).getPhoto().getId();
            } else { // encountered the header in position. get the photo at next position

                for (int i=position + 1; i < displayList.size(); i++) {
                    if (displayList.get(i) != null && displayList.get(i).getPhoto() != null) {
                        return displayList.get(i).getPhoto().getId();
                    }

                }
            }
        }

        return null;

    }

    /**
     * A link span that keeps URLSpan's click handling and colour but draws no underline.
     * stripUnderlines puts it in place of every link in a comment.
     */
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    private ArrayList<ClusterPost> filterFlaggedPhotos() {

        Iterator<ClusterPost> iterator = clusterPosts.iterator();

        ArrayList<ClusterPost> photoGroups = new ArrayList<ClusterPost>();
        while (iterator.hasNext()) {

            ClusterPost photo = iterator.next();
            photo.setClusterUser(clusterUsers.get(photo.getUserId()));

            if (shouldShowPhoto(photo)) {
                clusterPhotoIds.add(photo.getId());
            }
            photoGroups.add(photo);
        }

        return photoGroups;
    }

    private void notifyList() {

        // When the cluster has no posts, the rows are cleared and the cluster details are asked to
        // refresh.
        if (clusterPosts.size() == 0) { // No posts left in this cluster
            displayList.clear();
            eventBus.post(new RefreshClusterDetailsEvent());
        }

        loadingMorePosts.setVisibility(View.GONE);
        loadingSpinner.setVisibility(View.GONE);
        photosList.setVisibility(View.VISIBLE);

        // The display list is set first, which also updates the list view's controls flag. The
        // users, invited members and sort order are pushed afterwards, and each step notifies the
        // adapter.
        photosAdapter.setPhotosDisplayList(displayList);
        photosAdapter.notifyDataSetChanged();

        photosAdapter.setClusterUsers(clusterUsers);
        photosAdapter.setInvitedMembers(invitedMembers);
        photosAdapter.notifyDataSetChanged();
        photosAdapter.setSortAction(sortAction);
        photosAdapter.notifyDataSetChanged();

        // loadingMore is reset after each render here, and also in the failure handler of
        // getClusterPhotos.
        loadingMore = false;
    }

    /**
     * Checks the old displaylist against the passed displayList to see if they are the same.
     * @param tempDisplayList The temp display list generated by the GroupPhotosTask
     * @return True if the lists are different, else False if they are equal.
     */
    private boolean compareOldNewDisplayList(final ArrayList<PhotoRowFeed> tempDisplayList) {

        // We only need to compare them if the old list exists, else the new one is valid
        if (displayList != null && displayList.size() != 0) {

            // If the new list is null or empty, there is no need to evaluate anything since there is no new data
            if (tempDisplayList != null && tempDisplayList.size() != 0) {

                // Example: an old list of 4 entries and a new list of 6 returns true at once.
                // Equal sizes lead to the per-entry checks, which return true at the first
                // difference in header position, thumbnail or medium URL, comment count, or the
                // sizes of the favorited, viewed and flagged lists.
                int tempSize = tempDisplayList.size();
                int displaySize = displayList.size();

                // Only inspect the objects if the list's sizes are the same, else the new list is valid
                if (tempSize == displaySize) {

                    for (int i = 0; i < tempSize; i++) {

                        // Check if they are both null or not null, if they are not the same, the new list is valid
                        if ((tempDisplayList.get(i) == null) != (displayList.get(i) == null)) return true;

                        // Since they are equal, we need to inspect each individual object
                        if (tempDisplayList.get(i) != null) {

                            ClusterPost tempPhoto = tempDisplayList.get(i).getPhoto();
                            ClusterPost displayPhoto = displayList.get(i).getPhoto();

                            // Check if they are both null or not null, if they are not the same, the new list is valid
                            if ((tempPhoto == null) != (displayPhoto == null)) return true;

                            if (tempPhoto != null) {

                                // We compare all the possibly relevant objects inside of the photos
                                // If anything has changed, the new list is valid

                                if ((tempPhoto.getImageUrls() == null) != (displayPhoto.getImageUrls() == null)) return true;

                                if (tempPhoto.getImageUrls() != null) {

                                    if (!tempPhoto.getImageUrls().getThumbnail().equals(displayPhoto.getImageUrls().getThumbnail()))
                                        return true;
                                    if ((tempPhoto.getImageUrls().getMedium() == null) != (displayPhoto.getImageUrls().getMedium() == null))
                                        return true;
                                    if (tempPhoto.getImageUrls().getMedium() != null && !tempPhoto.getImageUrls().getMedium().equals(
                                            displayPhoto.getImageUrls().getMedium()))
                                        return true;

                                }

                                if (tempPhoto.getCommentsCount() != displayPhoto.getCommentsCount()) return true;

                                // For these lists only the sizes are compared. A list that swaps
                                // one id for another while keeping its count is treated as
                                // unchanged.
                                if ((tempPhoto.getFavoritedBy() == null) != (displayPhoto.getFavoritedBy() == null)) return true;
                                if (tempPhoto.getFavoritedBy() != null) {
                                    if (tempPhoto.getFavoritedBy().size() != displayPhoto.getFavoritedBy().size()) return true;
                                }

                                if ((tempPhoto.getViewedBy() == null) != (displayPhoto.getViewedBy() == null)) return true;
                                if (tempPhoto.getViewedBy() != null) {
                                    if (tempPhoto.getViewedBy().size() != displayPhoto.getViewedBy().size()) return true;
                                }

                                if ((tempPhoto.getFlaggedUsers() == null) != (displayPhoto.getFlaggedUsers() == null)) return true;
                                if (tempPhoto.getFlaggedUsers() != null) {
                                    if (tempPhoto.getFlaggedUsers().size() != displayPhoto.getFlaggedUsers().size()) return true;
                                }

                            }

                        }

                    }
                    // Every entry matched, so the rows on screen are kept.
                    return false;
                } else {
                   return true;
                }
            } else {
                // Returning false makes GroupPhotosTask return null, so a regroup that yields no
                // rows leaves the shown rows in place.
                return false;
            }
        }

        return true;
    }

    private void attachProfilePhotoFragment(ClusterUser clusterUser) {
        // Opening a profile is left to whatever handles AttachProfilePhotoFragmentEvent on the
        // bus.
        eventBus.post(new AttachProfilePhotoFragmentEvent(clusterUser, true));

    }

    /**
     * Turns clusterPosts into display rows on a worker thread and applies them on the UI thread.
     * setupList creates a new instance for every run, because an AsyncTask executes only once.
     */
    public class GroupPhotosTask extends AsyncTask<Void, Void, ArrayList<PhotoRowFeed>> {

        @Override
        protected ArrayList<PhotoRowFeed> doInBackground(final Void... params) {

            // The reply handler, onPostExecute and onPause change or write these lists on the UI
            // thread, so the walk below holds the fragment's lock, as they do.
            synchronized (PhotoFeedLayoutFragment.this) {
                clusterPhotoIds.clear();
                ArrayList<ArrayList<ClusterPost>> photoGroups;

                // Grouping depends on the current sort. FAVORITES, TIME_TAKEN and any other value
                // all use the same sectioned grouping.
                switch (PhotoFeedLayoutFragment.this.sortAction) {

                    case FAVORITES:
                        photoGroups = groupSortedSectionsForDisplay();
                        break;
                    case PHOTOGRAPHER:
                        photoGroups = groupPhotosByUser();
                        break;
                    case TIME_TAKEN:
                        photoGroups = groupSortedSectionsForDisplay();
                        break;
                    case UPLOAD_TIME:
                        photoGroups = groupPhotosByTimeAndUser();
                        break;
                    default:
                        photoGroups = groupSortedSectionsForDisplay();
                }

                ArrayList<PhotoRowFeed> tempDisplayList = new ArrayList<PhotoRowFeed>();

                // Every photo, whatever group it belongs to, gets a null header entry before it,
                // so the list alternates header and photo entries.
                for (ArrayList<ClusterPost> photos : photoGroups) {
                    for (ClusterPost photo: photos) {
                        tempDisplayList.add(null);
                        PhotoRowFeed photoRow = new PhotoRowFeed();
                        photoRow.setPhoto(photo);
                        // The row height keeps the photo's aspect ratio at full width. For
                        // example, a 1080-pixel screen and ratio 1.5 give 720; the int cast drops
                        // any fraction.
                        int rowHeight = (int) (screenWidth / photo.getAspectRatio());
                        photoRow.setRowHeight(rowHeight);
                        tempDisplayList.add(photoRow);
                    }
                }

                // Before we modify the displaylist, compare the old one with the new one
                if (!compareOldNewDisplayList(tempDisplayList)) tempDisplayList = null;

                // A null result means the rows are unchanged, and onPostExecute then skips the
                // swap.
                return tempDisplayList;
            }
        }

        @Override
        protected void onPostExecute(final ArrayList<PhotoRowFeed> tempDisplayList) {
            super.onPostExecute(tempDisplayList);
            if (tempDisplayList != null) {
                // The next task may already be comparing against displayList.
                synchronized (PhotoFeedLayoutFragment.this) {
                    displayList.clear();
                    displayList.addAll(tempDisplayList);
                }
                photosAdapter.notifyDataSetChanged();
            }
            // notifyList runs in both cases. Spinners are hidden and the adapter gets the current
            // users and sort order even when the rows stayed the same.
            notifyList();
        }
    }



    /**
     * Binds displayList plus one leading padding row. List position 0 is the padding row, and list
     * position p shows displayList entry p - 1: as a header when that entry is null, and as a post
     * otherwise.
     */
    public class PhotosAdapter extends BaseAdapter {

        private static final int PADDING_ROW_TYPE = 0;
        private static final int ONE_ROW_TYPE = 1;
        private static final int HEADER_ROW_TYPE = 2;
        /**
         * Pieces of the anchor that constructLinkifyComment wraps around the author's short name.
         * The href carries the name, avatar URL and user id as a JSON-like object after the
         * scheme.
         */
        private static final String ATag = "<a href='";
        private static final String NameEquals = "\"name\":\"";
        private static final String AvatarEquals = "\", \"avatar\":\"";
        private static final String UserIdEquals = "\", \"userid\":\"";
        private static final String EndATag = "\"}'><b>";
        private static final String CloseATag = "</b></a>";
        private static final String JSON_Start = "://{";
        /**
         * Matches the five comment slots listed in OneRowHolder.
         */
        private static final int MAX_COMMENTS = 5;


        private LinkedHashMap<String, ClusterUser> clusterUsers;
        private ArrayList<ClusterMember> invitedMembers;
        /**
         * For example, a 1080-pixel screen gives 54 pixels of side padding for overlay text.
         */
        private int fivePercentPadding;
        private int BLUE_COLOR;
        private int GREY_COLOR;
        private Animation scaleUp;
        private Animation scaleDown;

        /**
         * Replaced by setPhotosDisplayList. After the fragment's notifyList it is the fragment's
         * own displayList object, so GestureListener reads the same rows that the fragment
         * patches.
         */
        private ArrayList<PhotoRowFeed> displayList = new ArrayList<PhotoRowFeed>();
        private GetClusterPostsRequest.SortAction sortAction;
        private boolean shouldHideControls = false;
        private Context context;

        /**
         * A null sort falls back to UPLOAD_TIME, the same default that getClusterPhotos uses.
         */
        public void setSortAction(final GetClusterPostsRequest.SortAction sortAction) {
            if (sortAction != null) {
                this.sortAction = sortAction;
            } else {
                this.sortAction = GetClusterPostsRequest.SortAction.UPLOAD_TIME;
            }
        }



        public void setPhotosDisplayList(final ArrayList<PhotoRowFeed> displayList) {
            // Twelve entries or fewer means at most six posts, because every post brings a header
            // entry. In that case the list view is told to hide its controls.
            shouldHideControls = displayList.size() <= 12;
            this.displayList = displayList;
            notifyDataSetChanged();
            updateUntappableListViewRange(shouldHideControls);
        }

        public void setClusterUsers(final LinkedHashMap<String, ClusterUser> clusterUsers) {

            this.clusterUsers = clusterUsers;
        }

        public ArrayList<ClusterMember> getInvitedMembers() {
            return invitedMembers;
        }

        public void setInvitedMembers(ArrayList<ClusterMember> invitedMembers) {
            this.invitedMembers = invitedMembers;
        }

        public PhotosAdapter(final Context context,
                final ArrayList<PhotoRowFeed> displayList,
                final LinkedHashMap<String, ClusterUser> clusterUsers, ArrayList<ClusterMember> invitedMembers) {
            // The setters run first. setPhotosDisplayList also calls
            // updateUntappableListViewRange, so photosList must already exist; initialize assigns
            // it before building the adapter.
            this.context = context;
            setClusterUsers(clusterUsers);
            setPhotosDisplayList(displayList);
            setInvitedMembers(invitedMembers);

            // Both screenWidth and resources must already be set; initialize and onActivityCreated
            // set them before the adapter is constructed.
            fivePercentPadding = (int) (screenWidth * 0.05);
            BLUE_COLOR = resources.getColor(R.color.cluster_blue);
            GREY_COLOR = resources.getColor(R.color.feed_text_color);

            scaleUp = AnimationUtils.loadAnimation(context, R.anim.star_scale_up);
            scaleDown = AnimationUtils.loadAnimation(context, R.anim.star_scale_down);
            if (sortAction == null) {
                sortAction = GetClusterPostsRequest.SortAction.UPLOAD_TIME;
            }

        }

        @Override
        public int getCount() {
            // One more than the number of entries, to account for the padding row at list position
            // 0.
            return displayList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {return PADDING_ROW_TYPE;}
            // Example with [null, A]: list position 1 maps to entry 0, a header, and list position
            // 2 maps to entry 1, a post.
            return getItem(position - 1) != null ? ONE_ROW_TYPE : HEADER_ROW_TYPE;
        }

        @Override
        public int getViewTypeCount() {
            // The three types let the ListView recycle padding, post and header views separately,
            // so each getTag cast in getView receives a view of its own type.
            return 3;
        }

        @Override
        public PhotoRowFeed getItem(final int position) {

            // Positions past the end return null instead of throwing. The header branch relies on
            // this when it looks one entry ahead.
            return position < displayList.size() ? displayList.get(position) : null;
        }

        @Override
        public long getItemId(final int position) {

            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int listPosition, View v, final ViewGroup parent) {

            int rowType = getItemViewType(listPosition);
            // listPosition counts the padding row. position is the displayList index that every
            // getItem call below uses.
            final int position = listPosition - 1;
            OneRowHolder oneRowHolder;
            HeaderRowHolder headerRowHolder;
            BannerRowHolder bannerRowHolder;

            switch (rowType) {
                case PADDING_ROW_TYPE:
                    // The milestones view uses a different padding layout and stores an empty
                    // holder. The feed's padding row keeps its untappable view and has its click
                    // listeners removed each time it is bound.
                    if (request_type == GetClusterPostsRequest.REQUEST_TYPE.MILESTONES_REQUEST) {
                        if (v == null) {
                            v = LayoutInflater.from(context).inflate(R.layout.navigation_bar_padding_row_item, parent, false);
                            BannerRowHolder noBannerRowHolder = new BannerRowHolder();
                            v.setTag(noBannerRowHolder);
                        } else {
                            bannerRowHolder = (BannerRowHolder) v.getTag();
                        }
                    } else {
                        if (v == null) {
                            v = LayoutInflater.from(context).inflate(R.layout.photo_padding_row_item, null);
                            bannerRowHolder = new BannerRowHolder();
                            bannerRowHolder.untappableView = v.findViewById(R.id.untappable_view);
                            v.setTag(bannerRowHolder);
                        } else {
                            bannerRowHolder = (BannerRowHolder) v.getTag();
                        }

                        v.setOnClickListener(null);
                        bannerRowHolder.untappableView.setOnClickListener(null);
                    }
                    break;
                case ONE_ROW_TYPE:
                    if (v == null) {
                        v = LayoutInflater.from(context).inflate(R.layout.photo_feed_row_item, null);
                        oneRowHolder = new OneRowHolder(v);
                        v.setTag(oneRowHolder);
                    } else {
                        oneRowHolder = (OneRowHolder) v.getTag();
                    }

                    // getItem(position) is non-null here, because getItemViewType returns
                    // ONE_ROW_TYPE only for non-null entries.
                    final ClusterPost photo = getItem(position).getPhoto();

                    // Both the container and the image are set to the precomputed row height at
                    // full screen width before loading. A recycled row therefore never keeps the
                    // size of the post it showed before.
                    ViewGroup.LayoutParams containerlp = oneRowHolder.photoContainer.getLayoutParams();
                    containerlp.height = getItem(position).getRowHeight();
                    containerlp.width = screenWidth;
                    oneRowHolder.photoContainer.setLayoutParams(containerlp);

                    ViewGroup.LayoutParams photolp = oneRowHolder.mainPhoto.getLayoutParams();
                    photolp.height = getItem(position).getRowHeight();
                    photolp.width = screenWidth;
                    oneRowHolder.mainPhoto.setLayoutParams(photolp);
                    oneRowHolder.mainPhoto.invalidate();
                    oneRowHolder.mainPhoto.setVisibility(View.VISIBLE);

                    String imageUrl;
                    // The medium URL is preferred and the thumbnail is used when no medium exists.
                    // The chosen URL also feeds the GIF download below.
                    if (photo.getImageUrls().getMedium() == null) {
                        imageUrl = photo.getImageUrls().getThumbnail();
                    } else {
                        imageUrl = photo.getImageUrls().getMedium();
                    }

                    // Find thumbnail from the device and use photo if available
                    int currentOrientation;
                    String photoFilePath = photo.getOriginalAssetUrl();
                    // For the user's own posts whose original file still exists on the device, the
                    // local file is loaded instead of the network URL.
                    if (photo.getUserId().equals(currentUserId) && photoFilePath != null) {
                        File photoFile = new File(photoFilePath);
                        if (photoFile.exists()) {
                            currentOrientation = ImageResizer.checkRotation(photoFilePath);
                            // For a file whose EXIF orientation is 90 or 270 degrees, width and
                            // height trade places in the resize. For example, a 1080 by 720 row
                            // becomes resize(720, 1080).
                            if (currentOrientation != ExifInterface.ORIENTATION_ROTATE_90 &&
                                    currentOrientation != ExifInterface.ORIENTATION_ROTATE_270) {
                                Picasso.with(context).load(photoFile).
                                        centerCrop().resize(screenWidth, getItem(position).getRowHeight()).
                                        into(oneRowHolder.mainPhoto);
                            } else {
                                Picasso.with(context).load(photoFile).
                                        centerCrop().resize(getItem(position).getRowHeight(), screenWidth).
                                        into(oneRowHolder.mainPhoto);
                            }

                        } else { // Local file is missing, load image from url
                            // If the recorded local path no longer exists, the post falls back to
                            // the same URL load used for other users' posts.
                            Picasso.with(context).load(imageUrl).
                                    resize(screenWidth, getItem(position).getRowHeight()).
                                    into(oneRowHolder.mainPhoto);
                        }

                    } else { // Load image from url
                        Picasso.with(context).load(imageUrl).
                                resize(screenWidth, getItem(position).getRowHeight()).
                                into(oneRowHolder.mainPhoto);
                    }
                    oneRowHolder.mainPhoto.setVisibility(View.VISIBLE);

                    // For animated posts the static image stays visible until the GIF bytes
                    // arrive; the callback then swaps views on the UI thread, unless the row has
                    // been bound to another post meanwhile or the bytes did not decode. The cast
                    // to Activity there requires context to be an Activity.
                    if (!photo.getId().equals(oneRowHolder.gifImage.getTag())) {
                        // A GIF shown for the row's earlier post is not this post's.
                        oneRowHolder.gifImage.setVisibility(View.GONE);
                    }
                    oneRowHolder.gifImage.setTag(photo.getId());
                    if (photo.isAnimated() == true) {
                        oneRowHolder.gifImage.setLayoutParams(photolp);

                        final OneRowHolder holder = oneRowHolder;
                        GifDownloader gifDownloader = new GifDownloader(imageUrl, new GifDownloader.GifDownloadedCallback() {

                            @Override
                            public void onGifDownloaded(byte[] gifBytes) {
                                GifDrawable gifDrawable = null;
                                try {
                                    gifDrawable = new GifDrawable(gifBytes);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                final GifDrawable finalGifDrawable = gifDrawable;
                                ((Activity)context).runOnUiThread(new Runnable(){
                                    public void run(){
                                        if (finalGifDrawable == null || !photo.getId().equals(holder.gifImage.getTag())) {
                                            return;
                                        }
                                        holder.mainPhoto.setVisibility(View.GONE);
                                        holder.gifImage.setVisibility(View.VISIBLE);
                                        holder.gifImage.setImageDrawable(finalGifDrawable);
                                    }
                                });
                            }
                        });
                        gifDownloader.downloadGif();

                    } else {
                        oneRowHolder.gifImage.setVisibility(View.GONE);
                    }

                    // Posts tagged as milestones show a banner with their upload date. Any other
                    // post hides the banner, which matters for recycled rows.
                    if (photo.getTags() != null && photo.getTags().contains(ClusterPost.ClusterPostTags.MILESTONE.getValue())) {  // Show banner with milestone date
                        oneRowHolder.milestoneBannerContainer.setVisibility(View.VISIBLE);
                        Time time = new Time();
                        // Upload time is stored in seconds and converted to milliseconds. The date
                        // is formatted as the full month name, a two-digit day and a four-digit
                        // year.
                        time.set(photo.getUploadTime() * DateUtils.SECOND_IN_MILLIS);
                        String formattedDate = time.format("%B %d, %Y");
                        oneRowHolder.milestonBannerDate.setText(formattedDate);
                    } else {
                        oneRowHolder.milestoneBannerContainer.setVisibility(View.GONE); // No milestone tag so hide banner
                    }
                    // Hide overlays
                    oneRowHolder.overlayText.setVisibility(View.GONE);

                    // Lay out text posts as text only
                    if (ClusterPostValidator.isTextPost(photo)) {
                        // Text posts drop the image and let the container wrap the text. The
                        // overlay text is shown left-aligned, with five-percent padding on every
                        // side, at the normal-large text size.
                        containerlp = oneRowHolder.photoContainer.getLayoutParams();
                        containerlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        oneRowHolder.photoContainer.setLayoutParams(containerlp);

                        oneRowHolder.mainPhoto.setVisibility(View.GONE);

                        oneRowHolder.overlayText.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams overlaylp = (RelativeLayout.LayoutParams) oneRowHolder.overlayText.getLayoutParams();
                        overlaylp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        oneRowHolder.overlayText.setLayoutParams(overlaylp);

                        oneRowHolder.overlayText.setText(photo.getOverlay().getText());
                        oneRowHolder.overlayText.setGravity(Gravity.LEFT);
                        oneRowHolder.overlayText.setPadding(fivePercentPadding, fivePercentPadding, fivePercentPadding, fivePercentPadding);
                        float fontSize = resources.getDimension(R.dimen.normal_large_text_size);
                        oneRowHolder.overlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    }

                    // On posts with an overlay, the font scales with the row: its size in pixels
                    // is the row height times the overlay's font size. For example, 720 × 0.05
                    // gives 36 pixels.
                    if (ClusterPostValidator.hasOverlay(photo)) {

                        oneRowHolder.overlayText.setVisibility(View.VISIBLE);
                        oneRowHolder.overlayText.setGravity(Gravity.CENTER_HORIZONTAL);

                        float fontSize = getItem(position).getRowHeight() * photo.getOverlay().getFontSize();
                        oneRowHolder.overlayText.setText(photo.getOverlay().getText());
                        oneRowHolder.overlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

                        oneRowHolder.overlayText.setPadding(fivePercentPadding, 0, fivePercentPadding, 0);
                    }

                    // Use custom location static map for location cards
                    if (photo.getKind().equals("l") && photo.getLocation() != null) {
                        // Location posts load a square static map, screenWidth on each side, into
                        // the main image. Picasso drops the earlier request into the same view in
                        // favour of this one.
                        String staticMapUrl = Utils.generateStaticMapImage(photo.getLocation().getLatitude(),
                                photo.getLocation().getLongitude(),
                                screenWidth, screenWidth,
                                photo.getLocation().getAccuracy());
                        Picasso.with(context).load(staticMapUrl).into(oneRowHolder.mainPhoto);
                    }

                    /**
                     * 1.) Show flagged overlay if the photo has been flagged.
                     */
                    boolean isFlagged = false;
                    if (!ClusterPostValidator.isTextPost(photo)
                            && photo.getFlaggedUsers() != null
                            && photo.getFlaggedUsers().size() > 0) {
                        isFlagged = true;
                        // The flag overlay takes the image's layout size and hides the video icon.
                        // Text posts never show it. A non-flagged post of kind "v" shows the video
                        // icon instead.
                        oneRowHolder.flaggedPhoto.setLayoutParams(oneRowHolder.mainPhoto.getLayoutParams());
                        oneRowHolder.flaggedPhoto.setVisibility(View.VISIBLE);
                        oneRowHolder.videoIcon.setVisibility(View.GONE);
                    } else {
                        oneRowHolder.flaggedPhoto.setVisibility(View.GONE);
                        if (photo.getKind().equals("v")) {
                            oneRowHolder.videoIcon.setVisibility(View.VISIBLE);
                        } else {
                            oneRowHolder.videoIcon.setVisibility(View.GONE);
                        }

                    }

                    /**
                     * 2.) Handle photo permissions.
                     */
                    boolean shouldShowLikeAction = photo.getPermissions().contains(ClusterPost.ClusterPhotoPermissions.FAVORITE.getValue());
                    // The like and comment controls appear only when the post's permission list
                    // grants them. The like permission also gates the double-tap like in
                    // GestureListener.
                    final boolean shouldShowCommentAction = photo.getPermissions().contains(ClusterPost.ClusterPhotoPermissions.COMMENT.getValue());

                    if (shouldShowLikeAction) {
                        oneRowHolder.likeAction.setVisibility(View.VISIBLE);
                    } else {
                        oneRowHolder.likeAction.setVisibility(View.GONE);
                    }

                    if (shouldShowCommentAction) {
                        oneRowHolder.commentAction.setVisibility(View.VISIBLE);
                    } else {
                        oneRowHolder.commentAction.setVisibility(View.GONE);
                    }

                    // Seeded from whether the current user appears in favoritedBy, and the heart
                    // icon is set to match.
                    final FavoriteObject hasFavorited = new FavoriteObject();

                    if (photo.getFavoritedBy() != null && photo.getFavoritedBy().contains(currentUserId)) {

                        hasFavorited.setHasFavorited(true);
                        oneRowHolder.likeAction.setImageDrawable(resources.getDrawable(R.drawable.ic_stream_heart_active));
                    } else {
                        hasFavorited.setHasFavorited(false);
                        oneRowHolder.likeAction.setImageDrawable(resources.getDrawable(R.drawable.ic_stream_heart));
                    }

                    final OneRowHolder holder = oneRowHolder;

                    // One detector is created per bind and fed by both the image and the GIF view,
                    // so taps on either act the same. It receives the displayList index, not the
                    // list position.
                    final GestureDetector gestureDetector = new GestureDetector(context, new GestureListener(position,
                            oneRowHolder.likeAction,
                            oneRowHolder.favoriteStarLarge,
                            hasFavorited,
                            isFlagged,
                            shouldShowLikeAction));

                    oneRowHolder.mainPhoto.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return gestureDetector.onTouchEvent(event);
                        }
                    });

                    if (photo.isAnimated() == true) {

                        oneRowHolder.gifImage.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return gestureDetector.onTouchEvent(event);
                            }
                        });

                    } else {
                        // Non-animated rows drop the GIF view's touch listener, so a recycled view
                        // does not keep one from an earlier post.
                        oneRowHolder.gifImage.setOnTouchListener(null);
                    }

                    /**
                     * 3.) Options button - clicking this shows the options dialog
                     */
                    oneRowHolder.optionsAction.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {

                            // Stores the post's id, flag state and URLs for the dialog callbacks,
                            // which then act on whichever post was stored last.
                            boolean hasFlagged = photo.getFlaggedUsers().contains(currentUserId);
                            currentClusterPhotoId = photo.getId();
                            currentHasFlagged = hasFlagged;
                            currentImageUrls = photo.getImageUrls();
                            currentVideoUrls = photo.getVideoUrls();
                            showPhotoOptionsDialog(photo.getPermissions(), hasFlagged, photo.getKind());
                        }
                    });

                    /**
                     * 4.) Comment button - clicking this shows the comments dialog
                     */
                    oneRowHolder.commentAction.setOnClickListener(new View.OnClickListener() {

                        @Override public void onClick(View v) {
                            // true opens the dialog with the keyboard. The "see all" link below
                            // opens it without the keyboard.
                            showCommentsDialog(photo.getId(), true, shouldShowCommentAction);
                        }
                    });

                    /**
                     * 5.) Like button - clicking this favorites photo
                     */
                    holder.likeAction.setOnClickListener(new View.OnClickListener() {

                        @Override public void onClick(View v) {

                            shouldLikeOrUnlike(photo.getId(), hasFavorited, holder.likeAction, holder.favoriteStarLarge);
                        }
                    });

                    final ArrayList<String> viewedBy = photo.getViewedBy();
                    final Comments comments = photo.getComments();
                    final ArrayList<String> likedBy = photo.getFavoritedBy();
                    final ArrayList<String> notViewedBy = photo.getNotViewedBy();


                    // A new strip adapter is built on every bind, from the post's liked, viewed
                    // and not-viewed ids and from the cluster's invited members.
                    LikedSeenAdapter likedSeenAdapter = new LikedSeenAdapter(context, photo.getUserId(), clusterUsers, invitedMembers, likedBy, viewedBy, notViewedBy);
                    oneRowHolder.likedSeenList.setAdapter(likedSeenAdapter);

                    // The comments area is shown only when the post has a Comments object. The
                    // branch without a first comment may hide it again when there are no recent
                    // comments.
                    ViewUtils.setVisibility(oneRowHolder.commentsContainer, comments != null);

                    if (comments != null) {

                        int recentCommentsSize = comments.getRecentComments().size();
                        // With a first comment, the slots are filled as follows: the first
                        // comment, a "see all" link, then up to three recent comments.
                        // renderComment hides any slot that gets no comment.
                        if (comments.getFirstComment() != null) {

                            renderComment(oneRowHolder.firstComment, oneRowHolder.firstCommentContainer, comments.getFirstComment());
                            renderComment(oneRowHolder.thirdComment, null, recentCommentsSize > 0 ? comments.getRecentComments().get(0) : null);
                            renderComment(oneRowHolder.fourthComment, null, recentCommentsSize > 1 ? comments.getRecentComments().get(1) : null);
                            renderComment(oneRowHolder.fifthComment, null, recentCommentsSize > 2 ? comments.getRecentComments().get(2) : null);
                            oneRowHolder.secondComment.setVisibility(View.VISIBLE);
                            oneRowHolder.secondComment.setText(resources.getString(R.string.see_all_comments));
                            oneRowHolder.secondComment.setTextColor(BLUE_COLOR);
                            oneRowHolder.secondComment.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    showCommentsDialog(photo.getId(), false, shouldShowCommentAction);
                                }

                            });

                        } else {
                            // Without a first comment, the second slot is an ordinary comment
                            // slot, so any "see all" listener a recycled row carries is removed.
                            // Up to five recent comments then fill the slots in order.
                            oneRowHolder.secondComment.setOnClickListener(null);
                            boolean hasRecentComments = comments.getRecentComments() != null && recentCommentsSize > 0;
                            ViewUtils.setVisibility(oneRowHolder.commentsContainer, hasRecentComments);

                            if (hasRecentComments) {
                                for (int i = 0; i < MAX_COMMENTS; i++) {
                                    Comment comment = recentCommentsSize > i ? comments.getRecentComments().get(i): null;
                                    renderComment(oneRowHolder.getCommentTextView(i), oneRowHolder.getCommentTextViewContainer(i), comment);
                                }
                            }

                        }

                    }

                    break;
                case HEADER_ROW_TYPE:
                    if (v == null) {
                        v = LayoutInflater.from(context).inflate(R.layout.cluster_group_header_item, null);
                        headerRowHolder = new HeaderRowHolder();
                        headerRowHolder.avatarImage = (ImageView) v.findViewById(R.id.avatar_image);
                        headerRowHolder.avatarInitials = (TextView) v.findViewById(R.id.avatar_initials);
                        headerRowHolder.clusterGroupHeader = (TextView) v.findViewById(R.id.cluster_group_header);
                        headerRowHolder.groupHeaderTime = (TextView) v.findViewById(R.id.group_header_time);
                        v.setTag(headerRowHolder);
                    } else {
                        headerRowHolder = (HeaderRowHolder) v.getTag();
                    }

                    // A header shows the author and time of the post right after it. If no post
                    // follows, the recycled view is returned without being rebound.
                    PhotoRowFeed photoRowFeed = getItem(position + 1);
                    if (photoRowFeed == null) {
                        break;
                    }

                    ClusterPost nextClusterPost = photoRowFeed.getPhoto();
                    if (nextClusterPost == null) {
                        break;
                    }

                    final ClusterUser user = nextClusterPost.getClusterUser();
                    final String fullName = user.getNames().getFullName();
                    final String memberAvatarUrl = user.getAvatarUrls().getSmall();

                    final ViewGroup.LayoutParams lp = v.getLayoutParams();

                    if (sortAction == null) {
                        sortAction = GetClusterPostsRequest.SortAction.UPLOAD_TIME;
                    }

                    String headerTitle = fullName;

                    if (lp != null) {
                        // The height is set only when the view already has layout params, which a
                        // freshly inflated view without a parent does not.
                        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        v.setLayoutParams(lp);
                    }

                    v.setVisibility(View.VISIBLE);
                    // When there is no small avatar, the placeholder image is shown with the
                    // user's initials on top of it.
                    if (memberAvatarUrl != null) {
                        // load image
                        Picasso.with(context).load(memberAvatarUrl).
                                transform(new CropCircleTransformation(memberAvatarUrl)).
                                into(headerRowHolder.avatarImage);
                        headerRowHolder.avatarInitials.setVisibility(View.INVISIBLE);
                    } else {
                        Picasso.with(context).load(R.drawable.ic_empty_avatar).
                                transform(new CropCircleTransformation("ic_empty_avatar"))
                                .into(headerRowHolder.avatarImage);
                        headerRowHolder.avatarInitials.setText(user.getNames().getInitials());
                        headerRowHolder.avatarInitials.setVisibility(View.VISIBLE);
                    }

                    headerRowHolder.clusterGroupHeader.setText(headerTitle);

                    // Shows the next post's upload time as computed by RelativeTimeCalculator.
                    headerRowHolder.groupHeaderTime.setText(String.valueOf(RelativeTimeCalculator.calculateRelativeTime(nextClusterPost.getUploadTime())));

                    headerRowHolder.avatarImage.setOnClickListener(new View.OnClickListener() {

                        @Override public void onClick(final View v) {
                            attachProfilePhotoFragment(user);
                        }
                    });

                    headerRowHolder.clusterGroupHeader.setOnClickListener(new View.OnClickListener() {

                        @Override public void onClick(final View v) {
                            attachProfilePhotoFragment(user);
                        }
                    });

                    break;
                default:
                    // Fallback for any other type, which getItemViewType never returns.
                    v = new View(context);
            }

            return v;
        }

        private void renderComment(TextView textView, View container, Comment comment) {


            ViewUtils.setVisibility(textView, comment != null);
            ViewUtils.setVisibility(container, comment != null);

            if (comment != null) {
                // The author is looked up in clusterUsers by the comment's user id. The result is
                // rendered as the author's bold short name, linked, followed by the comment body.
                ClusterUser user = clusterUsers.get(comment.getUserId());


                String builderString = constructLinkifyComment(user.getId(), user.getNames().getFullName(),
                        user.getNames().getShortName(),
                        user.getAvatarUrls().getLarge(),
                        comment.getBody());

                textView.setTextColor(GREY_COLOR);
                textView.setText(Html.fromHtml(builderString));
                textView.setVisibility(View.VISIBLE);
                // setMovementMethod must come before stripUnderlines. Setting a movement method
                // makes the TextView keep its text as a Spannable, which the cast in
                // stripUnderlines needs.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                stripUnderlines(textView);

                if (container != null) {
                    container.setVisibility(View.VISIBLE);
                }

            }
        }

        private void attachFluidLayout() {
            eventBus.post(new AttachFluidLayoutEvent());
        }

        private String constructLinkifyComment(String userId, String fullName, String shortName, String avatarUrl, String commentBody) {
            // Every value is HTML-escaped, and newlines in the body become <br> so that line
            // breaks survive Html.fromHtml. The href is the app package, plus ".cluster" for the
            // base package, then "://" and a JSON-like object with name, avatar and user id. A
            // space and the body follow the closed anchor.
            String s = htmlEncode(commentBody).replace("\n", "<br>");
            String packageName = context.getPackageName();
            return ATag + packageName +
                    (packageName.equals(CLUSTER_BASE_PACKAGE) ? ".cluster" : "")
                    + JSON_Start + NameEquals + htmlEncode(fullName) +
                    AvatarEquals + htmlEncode(avatarUrl) +
                    UserIdEquals + htmlEncode(userId) +
                    EndATag + htmlEncode(shortName) +
                    CloseATag + " " + s;
        }

        private String htmlEncode(String value) {
            // A null value is returned as null instead of being escaped.
            return value == null ? null : TextUtils.htmlEncode(value);
        }

        private void stripUnderlines(TextView textView) {
            Spannable s = (Spannable)textView.getText();
            // Each link's range is read before its span is removed, and the no-underline span is
            // then set over the same range. Setting the text again makes the view redraw.
            URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
            for (URLSpan span: spans) {
                int start = s.getSpanStart(span);
                int end = s.getSpanEnd(span);
                s.removeSpan(span);
                span = new URLSpanNoUnderline(span.getURL());
                s.setSpan(span, start, end, 0);
            }
            textView.setText(s);
        }

        public class GestureListener extends GestureDetector.SimpleOnGestureListener {

            /**
             * This is the row's displayList index, captured when the row was bound.
             */
            private int position;
            private ImageView likeAction;
            private ImageView favoriteStarLarge;
            private FavoriteObject hasFavorited;
            private boolean shouldShowFavoriteAction;
            private boolean isFlagged;

            public GestureListener(int position, ImageView likeAction, ImageView favoriteStarLarge, FavoriteObject hasFavorited, boolean isFlagged, boolean shouldShowFavoriteAction) {
                this.position = position;
                this.likeAction = likeAction;
                this.favoriteStarLarge = favoriteStarLarge;
                this.hasFavorited = hasFavorited;
                this.isFlagged = isFlagged;
                this.shouldShowFavoriteAction = shouldShowFavoriteAction;
            }


            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down lets the detector go on to report taps and double taps
                // for this touch.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                // Called only once the detector knows no double tap follows, so a double tap likes
                // the post without also opening it.
                if (displayList != null && displayList.size() > 0) {

                    ClusterPost photo = displayList.get(position).getPhoto();
                    // Flagged posts don't open on tap
                    if (isFlagged) {
                        return super.onSingleTapConfirmed(e);
                    }

                    if (photo.getKind().equals("v")) {

                        // Show Fullscreen Video when tap on Video
                        Intent i = new Intent(context, VideoPlayerActivity.class);
                        // Video posts open VideoPlayerActivity with the full-size video URL.
                        i.putExtra("video_path", photo.getVideoUrls().getFullsize());
                        // isAdded prevents starting an activity from a fragment that is no longer
                        // attached.
                        if (isAdded()) {
                            startActivity(i);
                        }
                    } else {

                        String photoId = photo.getId();
                        // The slider receives this post's index in clusterPhotoIds, the whole id
                        // list, and the post itself in a map keyed by its id. indexOf gives -1
                        // when the id is not in the list.
                        int photoIndex = clusterPhotoIds.indexOf(photoId);
                        HashMap<String, ClusterPost> cachedPhotos = new HashMap<String, ClusterPost>();
                        cachedPhotos.put(photoId, photo);

                        Intent i = new Intent(context, PhotoSliderActivity.class);

                        i.putExtra("cluster_id", clusterId);
                        i.putExtra("photo_index", photoIndex);
                        i.putExtra("cluster_owner_id", clusterOwnerId);
                        i.putExtra("cluster_photo_ids", clusterPhotoIds);
                        i.putExtra("cached_photos", cachedPhotos);

                        if (isAdded()) {
                            startActivity(i);
                        }


                    }
                }
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles the like only when the like control is permitted. It always
                // returns true.
                if (shouldShowFavoriteAction) {
                    ClusterPost photo = displayList.get(position).getPhoto();
                    String photoId = photo.getId();
                    shouldLikeOrUnlike(photoId, hasFavorited, likeAction, favoriteStarLarge);
                }
                return true;
            }
        }

        public void shouldLikeOrUnlike(String photoId, FavoriteObject hasFavorited, ImageView likeAction, ImageView favoriteStarLarge) {
            // Flips the shared FavoriteObject first, then animates, sends the API request and
            // patches favoritedBy in displayList. The request's result changes nothing here.
            if (hasFavorited.hasFavorited) { // check to see if user has currently liked
                hasFavorited.setHasFavorited(false);
                unlikePhoto(photoId, likeAction, favoriteStarLarge);
            } else {
                hasFavorited.setHasFavorited(true);
                likePhoto(photoId, likeAction, favoriteStarLarge);
            }
        }

        public void unlikePhoto(String photoId, ImageView likeAction, ImageView favoriteStarLarge) {
            // Plays the scale-down animation on the large star, sends the unfavorite request, then
            // removes the current user from the post's favoritedBy.
            favoriteStarLarge.startAnimation(scaleDown);
            unfavoritePhoto(photoId);
            removeFavorite(photoId);
        }

        public void likePhoto(String photoId, ImageView likeAction, ImageView favoriteStarLarge) {
            // Plays the scale-up animation on the large star, sends the favorite request, then
            // adds the current user to the post's favoritedBy.
            favoriteStarLarge.startAnimation(scaleUp);
            favoritePhoto(photoId);
            addFavorite(photoId);
        }
    }

    /**
     * calculateTotalList builds one flat avatar list per post, and getView shows each avatar with
     * a status badge: a heart for liked, a check for viewed, and faded without a badge for not
     * viewed and invited.
     */
    public class LikedSeenAdapter extends BaseAdapter {

        static final int LIKED_ACTION = 1;
        static final int VIEWED_ACTION = 2;
        static final int NOT_VIEWED_ACTION = 3;
        Context context;
        String uploaderId;
        int totalCount = 0;
        ArrayList<String> likedList;
        ArrayList<String> viewedList;
        ArrayList<String> notViewedList;
        ArrayList<ClusterMember> invitedMembers;

        ArrayList<AvatarAction> totalList = new ArrayList<AvatarAction>();

        LinkedHashMap<String, ClusterUser> clusterUsers;
        public LikedSeenAdapter(Context context, String uploaderId, LinkedHashMap<String, ClusterUser> clusterUsers, ArrayList<ClusterMember> invitedMembers, ArrayList<String> likedList, ArrayList<String> viewedList, ArrayList<String> notViewedList) {
            this.context = context;
            this.uploaderId = uploaderId;
            this.clusterUsers = clusterUsers;
            this.invitedMembers = invitedMembers;
            this.likedList = likedList;
            this.viewedList = viewedList;
            this.notViewedList = notViewedList;
            calculateTotalList();
        }

        private void calculateTotalList() {
            // Example: uploader U, liked [A, U], viewed [B], notViewed [C, U] and invited [M] give
            // A and U with hearts, B with a check, then C and M faded. U is not added again
            // because the liked list already included it.
            totalList.clear();
            boolean consumedUploader = false;
            if (likedList != null) {
                for (String likedId: likedList) {
                    AvatarAction avatarAction = new AvatarAction(clusterUsers.get(likedId), LIKED_ACTION);
                    totalList.add(avatarAction);
                    // Check if user should be included in viewed list
                    if (likedId.equals(uploaderId)) consumedUploader = true;
                }
            }
            if (viewedList != null) {
                for (String viewedId: viewedList) {
                    AvatarAction avatarAction = new AvatarAction(clusterUsers.get(viewedId), VIEWED_ACTION);
                    totalList.add(avatarAction);
                    if (viewedId.equals(uploaderId)) consumedUploader = true;
                }
                // The uploader is added as a viewer when not already listed as a liker or viewer,
                // but only when a viewed list exists.
                if (!consumedUploader) {
                    AvatarAction avatarAction = new AvatarAction(clusterUsers.get(uploaderId), VIEWED_ACTION);
                    totalList.add(avatarAction);
                }
            }

            if (notViewedList != null) {
                for (String notViewedId: notViewedList) {
                    // The uploader is skipped among the not-viewed ids.
                    if (!notViewedId.equals(uploaderId)) {
                        AvatarAction avatarAction = new AvatarAction(clusterUsers.get(notViewedId), NOT_VIEWED_ACTION);
                        totalList.add(avatarAction);
                    }
                }
            }

            if (invitedMembers != null) {
                for (ClusterMember member : invitedMembers) {
                    AvatarAction avatarAction = new AvatarAction(member, NOT_VIEWED_ACTION);
                    totalList.add(avatarAction);
                }
            }
        }

        @Override
        public int getCount() {
            return totalList.size();
        }

        @Override
        public AvatarAction getItem(int position) {
            return totalList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            LikedSeenRowHolder likedSeenRowHolder;
            if (v == null) {
                v = LayoutInflater.from(context).inflate(R.layout.liked_seen_avatar_row_item, parent, false);
                likedSeenRowHolder = new LikedSeenRowHolder(v);
                v.setTag(likedSeenRowHolder);
            } else {
                likedSeenRowHolder = (LikedSeenRowHolder) v.getTag();
            }

            AvatarAction avatarAction = getItem(position);
            // A user id missing from clusterUsers gives a null user, so the entry falls through to
            // the invited-member branch.
            final ClusterUser user = avatarAction.clusterUser;
            if (user != null) {
                if (user.getAvatarUrls() != null && user.getAvatarUrls().getSmall() != null) {
                    // load image
                    Picasso.with(context).load(user.getAvatarUrls().getSmall()).
                            transform(new CropCircleTransformation(user.getAvatarUrls().getSmall())).
                            into(likedSeenRowHolder.avatarImage);
                    likedSeenRowHolder.avatarInitials.setVisibility(View.INVISIBLE);
                } else {
                    Picasso.with(context).load(R.drawable.ic_empty_avatar).
                            transform(new CropCircleTransformation("ic_empty_avatar"))
                            .into(likedSeenRowHolder.avatarImage);
                    likedSeenRowHolder.avatarInitials.setVisibility(View.VISIBLE);
                    likedSeenRowHolder.avatarInitials.setText(user.getNames().getInitials());
                }

                // A reused view may come faded and without its status from a non-viewer.
                likedSeenRowHolder.avatarStatus.setVisibility(View.VISIBLE);
                likedSeenRowHolder.avatarImage.setAlpha(1f);
                switch (avatarAction.actionType) {
                    case LIKED_ACTION:
                        likedSeenRowHolder.avatarStatus.setImageResource(R.drawable.ic_avatar_status_heart);
                        break;
                    case VIEWED_ACTION:
                        likedSeenRowHolder.avatarStatus.setImageResource(R.drawable.ic_avatar_status_check);
                        break;
                    case NOT_VIEWED_ACTION:
                        likedSeenRowHolder.avatarStatus.setVisibility(View.GONE);
                        likedSeenRowHolder.avatarImage.setAlpha(0.3f);
                        break;
                }
            } else {
                ClusterMember member = avatarAction.clusterMember;

                if (member != null) {
                    if (member.getAvatarUrls() != null && member.getAvatarUrls().getSmall() != null) {
                        // load image
                        Picasso.with(context).load(member.getAvatarUrls().getSmall()).
                                transform(new CropCircleTransformation(member.getAvatarUrls().getSmall())).
                                into(likedSeenRowHolder.avatarImage);
                        likedSeenRowHolder.avatarInitials.setVisibility(View.INVISIBLE);
                    } else {
                        Picasso.with(context).load(R.drawable.ic_empty_avatar).
                                transform(new CropCircleTransformation("ic_empty_avatar"))
                                .into(likedSeenRowHolder.avatarImage);
                        likedSeenRowHolder.avatarInitials.setVisibility(View.VISIBLE);
                        likedSeenRowHolder.avatarInitials.setText(member.getNames().getInitials());
                    }

                    // Invited members never show a badge and are always faded.
                    likedSeenRowHolder.avatarStatus.setVisibility(View.GONE);
                    likedSeenRowHolder.avatarImage.setAlpha(0.3f);
                }

            }

            // Tapping any avatar posts a profile event with the entry's cluster user.
            v.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    eventBus.post(new AttachProfilePhotoFragmentEvent(user, true));
                }
            });

            return v;
        }
    }

    class AvatarAction {

        /**
         * Each constructor sets either clusterUser or clusterMember and leaves the other null.
         * getView uses this to tell users from invited members.
         */
        private ClusterUser clusterUser;
        private ClusterMember clusterMember;
        private int actionType;

        public AvatarAction(ClusterUser clusterUser, int actionType) {
            this.clusterUser = clusterUser;
            this.actionType = actionType;
        }

        public AvatarAction(ClusterMember clusterMember, int actionType) {
            this.clusterMember = clusterMember;
            this.actionType = actionType;
        }
    }

    private void favoritePhoto(String clusterPhotoId) {
        // Fires the request without waiting for it; likePhoto has already changed the local state.
        new FavoritePhotoRequest(clusterPhotoId).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Allowing the flow to continue for now
            }

            @Override
            public void onFailure(ApiResponse result) {
                // Allowing the flow to continue for now
            }
        });
    }

    private void unfavoritePhoto(String clusterPhotoId) {
        new UnfavoritePhotoRequest(clusterPhotoId).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Allowing the flow to continue for now
            }

            @Override
            public void onFailure(ApiResponse result) {
                // Allowing the flow to continue for now
            }
        });
    }

    private void removeFavorite(String clusterPhotoId) {
        // Removes the current user from favoritedBy of the matching post. The adapter is then
        // refreshed, so the heart and the avatar strip redraw from the patched data.
        Iterator<PhotoRowFeed> iterator = displayList.iterator();

        while (iterator.hasNext()) {
            PhotoRowFeed photoRow = iterator.next();

            // A null entry is a header and is skipped.
            if (photoRow != null) {
                ClusterPost photo = photoRow.getPhoto();
                if (photo.getId().equals(clusterPhotoId) && photo.getFavoritedBy() != null) {
                    photo.getFavoritedBy().remove(currentUserId);
                }
            }
        }

        photosAdapter.setPhotosDisplayList(displayList);
        photosAdapter.notifyDataSetChanged();

    }

    private void addFavorite(String clusterPhotoId) {

        Iterator<PhotoRowFeed> iterator = displayList.iterator();

        while (iterator.hasNext()) { // loop through all photos

            PhotoRowFeed photoRow = iterator.next();
            if (photoRow != null) {
                ClusterPost photo = photoRow.getPhoto(); // a null row is a header
                if (photo.getId().equals(clusterPhotoId)) {
                    ArrayList<String> favoritedBy = photo.getFavoritedBy();

                    // Creates the list when favoritedBy is null, so the first like on a post is
                    // recorded as well.
                    if (favoritedBy == null) {
                        favoritedBy = new ArrayList<String>();
                        favoritedBy.add(currentUserId);
                        photo.setFavoritedBy(favoritedBy);
                    } else {
                        favoritedBy.add(currentUserId);
                    }
                }
            }
        }

        photosAdapter.setPhotosDisplayList(displayList);
        photosAdapter.notifyDataSetChanged();
    }

    private void removePhotoFromList(){

        // Removes the post from clusterPosts, not from displayList, and then regroups through
        // setupList. Removing the last post leads notifyList to clear the feed and refresh the
        // cluster details.
        Iterator<ClusterPost> iterator = clusterPosts.iterator();

        while (iterator.hasNext()) {

            ClusterPost clusterPost = iterator.next();

            if (clusterPost != null) {

                if (clusterPost.getId().equals(this.currentClusterPhotoId)) {
                    iterator.remove();
                }

            }

        }

        setupList();
    }

    private void unflagPhotoInList() {

        // Removes the current user from the stored post's flaggedUsers, if present, and redraws so
        // that the flag overlay goes away.
        Iterator<PhotoRowFeed> iterator = displayList.iterator();

        while (iterator.hasNext()) { // loop through all photos

            PhotoRowFeed photoRow = iterator.next();
            if (photoRow != null) {
                ClusterPost photo = photoRow.getPhoto();
                if (photo.getId().equals(this.currentClusterPhotoId)) {
                    ArrayList<String> flaggedUsers = photo.getFlaggedUsers();
                    if (flaggedUsers != null && flaggedUsers.contains(currentUserId)) {
                        flaggedUsers.remove(currentUserId);
                    }
                }
            }
        }

        photosAdapter.setPhotosDisplayList(displayList);
        photosAdapter.notifyDataSetChanged();
    }

    private void flagPhotoInList () {

        // Adds the current user to the stored post's flaggedUsers. A post with a null list stays
        // unchanged.
        Iterator<PhotoRowFeed> iterator = displayList.iterator();

        while (iterator.hasNext()) { // loop through all photos

            PhotoRowFeed photoRow = iterator.next();
            if (photoRow != null) {
                ClusterPost photo = photoRow.getPhoto();
                if (photo.getId().equals(this.currentClusterPhotoId)) {
                    ArrayList<String> flaggedUsers = photo.getFlaggedUsers();
                    if (flaggedUsers != null) {
                        flaggedUsers.add(currentUserId);
                    }
                }
            }
        }

        photosAdapter.setPhotosDisplayList(displayList);
        photosAdapter.notifyDataSetChanged();

    }

    private void removeCommentFromList(String photoId, String commentId, String commentText) {

        // The first comment is matched by id. Recent comments are matched by body, and also by id
        // when they have one. Comments added locally by addCommentToList carry no id, so the body
        // alone finds them. Every matching recent comment is removed.
        Iterator<PhotoRowFeed> iterator = displayList.iterator();

        while (iterator.hasNext()) {

            PhotoRowFeed photoRow = iterator.next();
            if (photoRow != null) {
                ClusterPost photo = photoRow.getPhoto();

                if (photo.getId().equals(photoId)) {
                    Comments photoComments = photo.getComments();
                    if (photoComments != null) {

                        Comment firstComment = photoComments.getFirstComment();
                        if (firstComment != null && firstComment.getId().equals(commentId)) {

                            photoComments.setFirstComment(null);
                        } else {
                            Iterator<Comment> recentComments = photoComments.getRecentComments().iterator();

                            while(recentComments.hasNext()) {
                                Comment recentComment = recentComments.next();

                                if (recentComment != null && recentComment.getBody().equals(commentText) &&
                                        (recentComment.getId() == null || recentComment.getId().equals(commentId))) {
                                    recentComments.remove();

                                }

                            }
                        }

                    }
                }
            }
        }

        photosAdapter.setPhotosDisplayList(displayList);
        photosAdapter.notifyDataSetChanged();
    }

    private void addCommentToList(String clusterPhotoId, String comment) {

        // Mirrors the slots getView fills: three recent comments when a first comment exists,
        // otherwise up to five. For example, recent [r1, r2, r3] with a first comment become [r2,
        // r3, new]; five recent and no first comment make r1 the first comment and leave [r4, r5,
        // new]; other sizes just append.
        Iterator<PhotoRowFeed> iterator = displayList.iterator();

        while (iterator.hasNext()) { // loop through all photos

            PhotoRowFeed photoRow = iterator.next();

            if (photoRow != null) {
                ClusterPost photo = photoRow.getPhoto(); // a null row is a header
                if (photo.getId().equals(clusterPhotoId)) {

                    // The local comment gets a body and an author but no id, which
                    // removeCommentFromList allows for.
                    Comment tempComment = new Comment();
                    tempComment.setBody(comment);
                    tempComment.setUserId(currentUserId);

                    Comments photoComments = photo.getComments();

                    if (photoComments == null) {
                        photoComments = new Comments();
                        photo.setComments(photoComments);
                    }

                    ArrayList<Comment> recentComments = photoComments.getRecentComments();
                    Comment firstComment = photoComments.getFirstComment();

                    if (recentComments == null) {
                        recentComments = new ArrayList<Comment>();
                        recentComments.add(tempComment);
                        photoComments.setRecentComments(recentComments);
                    } else if (recentComments.size() == 3) {
                        if (firstComment == null) {
                            recentComments.add(tempComment);
                        } else {
                            ArrayList<Comment> newComments = new ArrayList<Comment>();
                            newComments.add(recentComments.get(1));
                            newComments.add(recentComments.get(2));
                            newComments.add(tempComment);
                            photoComments.setRecentComments(newComments);
                        }
                    } else if (recentComments.size() == 5) {
                        photoComments.setFirstComment(recentComments.get(0));
                        ArrayList<Comment> newComments = new ArrayList<Comment>();
                        newComments.add(recentComments.get(3));
                        newComments.add(recentComments.get(4));
                        newComments.add(tempComment);
                        photoComments.setRecentComments(newComments);
                    } else {
                        recentComments.add(tempComment);
                    }
                }
            }
        }

        photosAdapter.setPhotosDisplayList(displayList);
        photosAdapter.notifyDataSetChanged();
    }
    private void deletePhoto(){
        // Deletes the stored post. It leaves the feed only after the server confirms; a failure
        // changes nothing.
        new DeletePhotoRequest(currentClusterPhotoId).post((new ApiRequest.ApiResponseListener() {

            @Override
            public void onSuccess(ApiResponse response) {
                removePhotoFromList();
            }

            @Override
            public void onFailure(ApiResponse result) {
                // Allowing flow to continue
            }

        }));
    }

    private void flagUnflagPhoto() {
        // currentHasFlagged was set by the options tap and selects the opposite action.
        if (currentHasFlagged) {
            unflagPhoto();
        } else {
            flagPhoto();
        }
    }

    private void flagPhoto () {

        new FlagPhotoRequest(currentClusterPhotoId).post((new ApiRequest.ApiResponseListener() {

            @Override
            public void onSuccess(ApiResponse response) {
                // The local flag state changes only after the server reports success.
                currentHasFlagged = true;
                flagPhotoInList();
            }

            @Override
            public void onFailure(ApiResponse result) {
                // Allowing flow to continue
            }

        }));
    }

    private void unflagPhoto (){

        new UnflagPhotoRequest(currentClusterPhotoId).post((new ApiRequest.ApiResponseListener() {

            @Override
            public void onSuccess(ApiResponse response) {
                currentHasFlagged = false;
                unflagPhotoInList();
            }

            @Override
            public void onFailure(ApiResponse result) {
                // Allowing flow to continue
            }

        }));
    }

    private void sendSetClusterCoverRequest () {

        // Makes the stored post the cluster cover. On success the details are asked to refresh and
        // a toast confirms the change; on failure only a toast is shown.
        new SetClusterBannerRequest(clusterId, currentClusterPhotoId).post((new ApiRequest.ApiResponseListener() {

            @Override
            public void onSuccess(ApiResponse response) {
                ClusterDetailResponse clusterDetailResponse = (ClusterDetailResponse) response.getDeserializedResult();
                setNewBannerImage(clusterDetailResponse.getCluster().getBannerImages().getBanner());
                Toast.makeText(context, resources.getString(R.string.updated_cluster_cover), Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onFailure(ApiResponse result) {
                Toast.makeText(context, "Unable to change the cover. Sorry about that!", Toast.LENGTH_SHORT).show();
            }

        }));
    }

    private void setNewBannerImage(String bannerImage) {
        // Refresh the cluster details so the new cover is shown
        eventBus.post(new RefreshClusterDetailsEvent());
    }

    private void sendSavePhotoRequest (PhotoDownloader.SavePhotoOptions option) {

        // Needs currentImageUrls from the last options tap. option chooses the resolution that
        // PhotoDownloader saves.
        if (currentImageUrls == null) {
            Toast.makeText(context, "Unable to save photo. Please try again.", Toast.LENGTH_SHORT).show();
        } else {

            PhotoDownloader photoDownloader = new PhotoDownloader(context, option, currentImageUrls);
            photoDownloader.downloadPhoto();

        }

    }

    private void sendSaveVideoRequest () {

        // Needs currentVideoUrls from the last options tap.
        if (currentVideoUrls == null) {
            Toast.makeText(context, "Unable to save video. Please try again.", Toast.LENGTH_SHORT).show();
        } else {

            PhotoDownloader photoDownloader = new PhotoDownloader(context, currentVideoUrls);
            photoDownloader.downloadVideo();

        }

    }

    private void confirmDeletePhoto() {

        String message = resources.getString(R.string.confirm_delete_post);
        String positiveButtonText = resources.getString(R.string.delete_post);
        String cancelButtonText = resources.getString(R.string.cancel);

        // Request code 32 comes back in ConfirmationButtonClickedEvent and leads to deletePhoto.
        // If showing the dialog throws, the exception is ignored.
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(message,
                positiveButtonText,
                cancelButtonText,
                32);

        try {

            confirmationDialog.show(fragmentManager, "ConfirmationDialog");

        } catch (Exception e) {}

    }

    private void confirmFlagPhoto () {
        int msg;
        int positiveButton;
        // The message and button switch between flag and unflag wording according to
        // currentHasFlagged. Request code 33 leads to flagUnflagPhoto.
        if (currentHasFlagged) {
            msg = R.string.confirm_unflag_post;
            positiveButton = R.string.unflag_post;
        } else {
            msg = R.string.confirm_flag_post;
            positiveButton = R.string.flag_post;
        }
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(resources.getString(msg),
                resources.getString(positiveButton),
                resources.getString(R.string.cancel),
                33);

        try {
            confirmationDialog.setTargetFragment(this, 0);
            confirmationDialog.show(fragmentManager, "ConfirmationDialog");
        } catch (Exception e) { }
    }

    /**
     * Displays a PhotoOptionsDialog.
     * This PhotoOptionsDialog displays different options for
     * displaying a photo based on the permissions it has.
     * @param permissions An ArrayList of permissions that
     *                    a photo has.
     */
    private void showPhotoOptionsDialog(final ArrayList<String> permissions, boolean hasFlagged, String kind) {

        // The builder gets CALLER_ID and the post's permissions, flag state and kind. The chosen
        // option comes back as an ActionSelectedEvent.
        PhotoOptionsDialogBuilder pob = new PhotoOptionsDialogBuilder(CALLER_ID, permissions, hasFlagged, kind, resources);
        ListDialog photoOptionsDialog = pob.build();

        photoOptionsDialog.show(fragmentManager, "PhotoOptionsDialog");

    }

    /**
     * Shows the CommentCardDialog for the photo represented
     * by photoId.
     * @param clusterPhotoId The id of the cluster photo
     *                       to be commented on.
     * @param shouldShowKeyboard Display the keyboard if true.
     */
    private void showCommentsDialog(final String clusterPhotoId, final boolean shouldShowKeyboard, boolean shouldAllowCommenting) {

        CommentCardDialog commentCardDialog = CommentCardDialog.newInstance(clusterPhotoId, shouldShowKeyboard, shouldAllowCommenting);
        commentCardDialog.show(fragmentManager, "CommentCardDialog");

    }

    /**
     * Displays the various options for saving photos.
     */
    private void showSavePhotoOptions() {

        // A LinkedHashMap keeps the options in the order high, low, cancel for the dialog.
        Map<String, Enum<?>> saveOptions = new LinkedHashMap<String, Enum<?>>();
        saveOptions.put(resources.getString(R.string.save_high_resolution), PhotoDownloader.SavePhotoOptions.HIGH_RESOLUTION);
        saveOptions.put(resources.getString(R.string.save_low_resolution), PhotoDownloader.SavePhotoOptions.LOW_RESOLUTION);
        saveOptions.put(resources.getString(R.string.cancel), PhotoDownloader.SavePhotoOptions.CANCEL);

        ListDialog savePhotoOptionsDialog = ListDialog.newInstance(saveOptions, CALLER_ID, 0);
        savePhotoOptionsDialog.show(fragmentManager, "SavePhotoOptions");

    }

    @Override
    public void onEvent(final ActionSelectedEvent actionSelectedEvent) {

        final Enum<?> genericAction = actionSelectedEvent.getGenericAction();

        // Only events tagged with this fragment's CALLER_ID are handled. Post options and save
        // resolutions arrive as different enum types.
        if (actionSelectedEvent.getCallerId() != null && actionSelectedEvent.getCallerId().equals(CALLER_ID)) {

            if (genericAction instanceof PhotoOptionsDialogBuilder.PhotoOptions) {
                final PhotoOptionsDialogBuilder.PhotoOptions option = (PhotoOptionsDialogBuilder.PhotoOptions) genericAction;

                switch (option) {
                    case DELETE_PHOTO:
                        confirmDeletePhoto();
                        break;
                    case FLAG_PHOTO:
                        confirmFlagPhoto();
                        break;
                    case SAVE_PHOTO:
                        showSavePhotoOptions();
                        break;
                    case SAVE_VIDEO:
                        sendSaveVideoRequest();
                        break;
                    case SET_PHOTO:
                        sendSetClusterCoverRequest();
                        break;
                    default:
                        break;
                }

            } else if (genericAction instanceof PhotoDownloader.SavePhotoOptions) {
                final PhotoDownloader.SavePhotoOptions option = (PhotoDownloader.SavePhotoOptions) genericAction;

                switch (option) {
                    case HIGH_RESOLUTION:
                    case LOW_RESOLUTION:
                        sendSavePhotoRequest(option);
                        break;
                    case CANCEL:
                    default:
                        break;
                }
            }
        }
    }

    public void onEvent(RefreshClusterPhotosEvent refreshClusterPhotosEvent) {
        // Refreshes with the current post count. It does nothing while a request is already in
        // flight.
        refreshClusterPhotos();
    }

    /**
     * Attaches a fragment based on the passed fragmentName.
     * @param fragmentName The fragment to be attached.
     */
    private void attachFragment(ClustersActivity.FRAGMENT_NAME fragmentName) {

        // The enum value itself is posted as the event.
        eventBus.post(fragmentName);
    }

    @Override
    protected int getPaddingMultiplier() {
        return 2;
    }

    public void onEvent(CommentsModifiedEvent commentsModifiedEvent) {
        // Adding uses only the photo id and text. Removal also passes the comment id so that
        // removeCommentFromList can match the first comment.
        if (commentsModifiedEvent.isCommentAdded()) {
            addCommentToList(commentsModifiedEvent.getPhotoId(), commentsModifiedEvent.getCommentText());
        } else {
            removeCommentFromList(commentsModifiedEvent.getPhotoId(), commentsModifiedEvent.getCommentId(), commentsModifiedEvent.getCommentText());
        }
    }


    public void onEvent(ConfirmationButtonClickedEvent confirmationButtonClickedEvent) {
        ConfirmationButtonClickedEvent.SelectedButton selectedButton = confirmationButtonClickedEvent.getSelectedButton();
        // Only the positive button acts, and the request code tells which confirmation was
        // answered.
        if (selectedButton == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON){
            int requestCode = confirmationButtonClickedEvent.getRequestCode();
            switch (requestCode){
                case 32:
                    deletePhoto();
                    break;
                case 33:
                    flagUnflagPhoto();
                    break;
                default:
                    break;
            }
        }
    }

}
