/*
 * Base fragment for a cluster's photo list: it loads shared resources and the current user id on
 * create, then watches scrolling of photosList to hide or show navigation, report content offsets
 * over EventBus, ask for more photos when the last row shows, and mark the resting top photo as
 * viewed after a delay. Posts in clusterPosts are filtered by shouldShowPhoto and grouped into
 * sections in three ways, each appending visible ids to clusterPhotoIds, whose last id is the
 * paging cursor. Subclasses fill in the hooks getIdAtPosition, showBottomLoading, getClusterPhotos
 * and onSortActionChanged, which do nothing here, and must set photosList before setupListeners is
 * called. Sort changes arrive as ActionSelectedEvent through the bus registration made in
 * onCreate.
 */
package com.synetro.android.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.MarkPhotoViewedRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.ListDialog;
import com.synetro.android.events.ActionSelectedEvent;
import com.synetro.android.events.ContentScrollEvent;
import com.synetro.android.events.ScrollEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.utils.RelativeTimeCalculator;
import com.synetro.android.utils.Utils;
import com.synetro.android.views.UntappableListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PhotoLayoutFragment extends Fragment {

    public final static String CLUSTER_OWNER_ID = "cluster_owner_id";
    public final static String CLUSTER_ID = "cluster_id";
    public final static String CLUSTER_MEMBERS = "cluster_members";
    public final static String CACHE_SORT = "cache_sort";
    public final static String CACHE_PHOTO_IDS = "cache_photo_ids";
    public static final int PORTRAIT = 1;
    public static final int LANDSCAPE = 2;

    private final static int TIME_INTERVAL = 60; //upload time gap within which photos from the same user are grouped

    /**
     * Static, so every instance shares the Resources set by the latest initialize; orientation,
     * width and sort dialog code read it, which relies on onCreate having run first.
     */
    protected static Resources resources;
    protected Context context;
    protected EventBus eventBus = EventBus.getDefault();

    protected View loadingSpinner;
    protected UntappableListView photosList;

    protected boolean loadingMore = false;
    protected int lastOrientation;
    protected int currentOrientation;
    protected boolean isFreshStart;
    /**
     * Stays false until the first scroll state change, so onScroll calls from the list's first
     * layout post no ContentScrollEvent.
     */
    private boolean hasScrollStarted = false;

    protected GetClusterPostsRequest.SortAction sortAction;
    protected String currentUserId;
    protected String clusterId;
    protected String clusterOwnerId;

    protected LinkedHashMap<String, ClusterUser> clusterUsers;
    protected ArrayList<ClusterMember> clusterMembers;
    /**
     * Ids of posts that passed shouldShowPhoto, appended by the grouping methods; its last entry
     * is the start id for the next page.
     */
    protected ArrayList<String> clusterPhotoIds;
    protected ArrayList<ClusterMember> invitedMembers;
    protected ArrayList<ClusterPost> clusterPosts;
    protected View loadingMorePosts;
    private Timer timer;

    private String previousStartPhotoId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        context = getActivity();
        // This reads resources, which initialize set in onCreate; the fragment lifecycle runs
        // onCreate before onActivityCreated.
        currentOrientation = resources.getBoolean(R.bool.isLandscape) ? LANDSCAPE : PORTRAIT;

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here is what lets EventBus deliver ActionSelectedEvent to onEvent; onDestroy
        // undoes it.
        eventBus.register(this);
        setHasOptionsMenu(true);

        initialize();
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        // A pending view mark would keep its Timer thread, and this fragment, alive.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    protected int getPaddingMultiplier() {
        return 1;
    }

    /**
     * Width left for the photo list in pixels. On big tablets only the detail pane's share counts:
     * with a 1200 px screen, feed weight 2 and list weight 1 it is 2*1200/3 = 800, and one 16 px
     * padding then leaves 784. Multiplying before the integer divide keeps the fraction from being
     * lost.
     */
    protected int calculateScreenWidth() {
        int screenWidth = Utils.getScreenWidth(context);

        int paddingMultiplier = getPaddingMultiplier();
        int layoutPadding = resources.getDimensionPixelSize(R.dimen.photo_layout_padding) * paddingMultiplier;

        if (resources.getBoolean(R.bool.isBigTablet)) {
            int listWeight = (resources.getInteger(R.integer.clusters_list_weight));
            int feedWeight = (resources.getInteger(R.integer.cluster_detail_weight));

            screenWidth = (feedWeight * screenWidth) / (feedWeight + listWeight);
        }

        screenWidth -= layoutPadding;
        return screenWidth;
    }

    private void initialize() {

        resources = getResources();
        clusterPhotoIds = new ArrayList<>();
        clusterUsers = new LinkedHashMap();
        clusterPosts = new ArrayList();
        clusterMembers = new ArrayList<ClusterMember>();
        invitedMembers = new ArrayList<ClusterMember>();

        currentUserId = ClusterApplication.getInstance().getApplicationPreferences().getString("cluster_user_id", "");
    }

    // ---- LISTENER METHODS ----
    private void postVisit(String photoId) {
        // Both callbacks are empty, so a failed mark is ignored and not retried. It is called from
        // PostVisitTask on the Timer's thread.
        MarkPhotoViewedRequest markPhotoViewedRequest = new MarkPhotoViewedRequest(photoId);

        markPhotoViewedRequest.post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {

            }

            @Override
            public void onFailure(ApiResponse result) {

            }
        });
    }

    /**
     * Hook mapping a list position to a photo id; here it returns null, so the view-mark task
     * receives null unless a subclass overrides it.
     */
    protected String getIdAtPosition(int position) {
        return null;
    }

    private void notifyFragmentScroll(int top) {
        ContentScrollEvent contentScrollEvent = new ContentScrollEvent(top);
        eventBus.post(contentScrollEvent);
    }

    private void hideNavigation(boolean shouldHide) {
        ScrollEvent scrollEvent = new ScrollEvent(shouldHide);
        eventBus.post(scrollEvent);
    }

    // Setup specific listeners
    protected void setupListeners() {

        photosList.setOnScrollListener(new AbsListView.OnScrollListener() {

            int mLastFirstVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                hasScrollStarted = true;

                if (scrollState == SCROLL_STATE_IDLE) {
                    int firstPosition = view.getFirstVisiblePosition();

                    String photoId = getIdAtPosition(firstPosition);

                    // Marks the top photo as viewed only after the list has rested for 750 ms. The
                    // task runs on the Timer's background thread. One Timer serves every rest until
                    // a touch drag cancels it.
                    if (timer == null) {
                        timer = new Timer();
                    }
                    timer.schedule(new PostVisitTask(photoId), 750);

                }
                // A finger drag cancels the Timer, dropping every pending mark, so a photo counts
                // as viewed only if the list rests 750 ms; a fling does not cancel. The field is
                // nulled so the next rest builds a new Timer, since a cancelled Timer cannot
                // schedule again.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL && timer != null) {
                    timer.cancel();
                    timer = null;
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Direction decides navigation: the top row going from 3 to 4 hides it, from 4
                // back to 3 shows it, and an unchanged top row posts nothing.
                if (view.getId() == photosList.getId()) {
                    final int currentFirstVisibleItem = photosList.getFirstVisiblePosition();

                    if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                        hideNavigation(true);
                    } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                        hideNavigation(false);
                    }

                    mLastFirstVisibleItem = currentFirstVisibleItem;
                }

                // While the first row is on top, its bottom edge is handed to the list and its top
                // edge, negative once partly scrolled off, is posted as ContentScrollEvent after
                // the first user scroll.
                if (firstVisibleItem > 0) {
                    photosList.setFirstVisibleItem(firstVisibleItem);
                } else {
                    View childView = photosList.getChildAt(0);

                    if (childView != null) {
                        photosList.setBottomOffset(childView.getBottom());
                        if (hasScrollStarted) notifyFragmentScroll(childView.getTop());
                    }
                }

                photosList.setFirstVisibleItem(firstVisibleItem);

                //Check if list is filled
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // Fires when the last row is on screen: first 8 plus 4 visible is 12, equal to a
                // total of 12, while lists of zero or one row never page. loadingMore is set
                // before anything else, so later onScroll calls do nothing while it stays true,
                // even when the id check below skips the request.
                if (totalItemCount > 1 && (lastInScreen == totalItemCount) && !loadingMore) {

                    loadingMore = true;

                    if (clusterPhotoIds != null && clusterPhotoIds.size() > 0) {

                        String nextStartPhotoId = clusterPhotoIds.get(clusterPhotoIds.size() - 1);

                        // If the last id is the one already used as a start, the previous page
                        // added nothing new, so that page is not asked for again.
                        if ((previousStartPhotoId == null) || (!previousStartPhotoId.equals(nextStartPhotoId))) {
                            //Load more posts
                            loadMorePhotos(nextStartPhotoId);
                        }
                    }

                }
            }
        });

    }

    /**
     * The spinner is shown, the request goes through the getClusterPhotos hook with a limit of 0,
     * and only then is the start id recorded for the duplicate check.
     */
    private void loadMorePhotos(String startPhotoId) {
        showBottomLoading();

        int limit = 0;
        getClusterPhotos(startPhotoId, limit);
        previousStartPhotoId = startPhotoId;
    }

    protected void showBottomLoading() {
    }

    protected void getClusterPhotos(String startPhotoId, int limit) {
    }

    // ---- UI METHODS ----

    protected boolean shouldShowPhoto(ClusterPost photo) {
        // A post is hidden only when others flagged it and the viewer is not a flagger, not its
        // uploader and not the cluster owner: a post by B flagged by C is hidden from A but shown
        // to B, C and the owner. A null post counts as visible.
        return photo == null || currentUserId.equals(photo.getUserId()) || photo.getFlaggedUsers() == null || photo.getFlaggedUsers().size() <= 0 || photo.getFlaggedUsers().contains(currentUserId) || currentUserId.equals(clusterOwnerId);
    }

    protected ArrayList<ArrayList<ClusterPost>> groupPhotosByTimeAndUser() {

        // Sorts clusterPosts in place by ClusterPost's natural order, so the shared list stays
        // reordered for every later reader.
        Collections.sort(clusterPosts);
        ArrayList<ArrayList<ClusterPost>> photoGroups = new ArrayList<>();
        ArrayList<ClusterPost> memberPhotos;

        // Maps each uploader to that user's latest group, which stays open while other users'
        // groups are added between its posts.
        Map<String, ArrayList<ClusterPost>> photosGroupMap = new HashMap();

        for (ClusterPost eachPost : clusterPosts) {

            eachPost.setClusterUser(clusterUsers.get(eachPost.getUserId()));

            if (shouldShowPhoto(eachPost)) {
                clusterPhotoIds.add(eachPost.getId());

                String userId = eachPost.getUserId();
                ArrayList<ClusterPost> photosArray = photosGroupMap.get(userId);

                if (photosArray != null) {
                    int size = photosArray.size();
                    ClusterPost clusterPost = photosArray.get(size - 1);

                    // Joins when the gap from the group's last post is under TIME_INTERVAL: with
                    // upload times 1000, 950, 880 for one user, 950 joins (gap 50) and 880 starts
                    // a new group (gap 70), which then replaces the old one in the map.
                    if (clusterPost.getUploadTime() - eachPost.getUploadTime() < TIME_INTERVAL) {
                        photosArray.add(eachPost);
                    } else {
                        memberPhotos = new ArrayList<ClusterPost>();
                        photosGroupMap.put(userId, memberPhotos);

                        memberPhotos.add(eachPost);
                        photoGroups.add(memberPhotos);
                    }


                } else {
                    memberPhotos = new ArrayList<ClusterPost>();
                    photosGroupMap.put(userId, memberPhotos);

                    memberPhotos.add(eachPost);
                    photoGroups.add(memberPhotos);
                }
            }
        }
        return photoGroups;
    }

    /**
     * Groups consecutive runs by uploader without sorting: visible posts by A, A, B, A give [A,
     * A], [B], [A]. Hidden posts are skipped without breaking a run, and like the other grouping
     * methods it appends to clusterPhotoIds without clearing it.
     */
    protected ArrayList<ArrayList<ClusterPost>> groupPhotosByUser() {

        ArrayList<ArrayList<ClusterPost>> photoGroups = new ArrayList<>();
        ArrayList<ClusterPost> memberPhotos = new ArrayList<>();
        String uploaderId = "";

        for (ClusterPost eachPost : clusterPosts) {

            eachPost.setClusterUser(clusterUsers.get(eachPost.getUserId()));

            if (shouldShowPhoto(eachPost)) {
                clusterPhotoIds.add(eachPost.getId());
                if (uploaderId.equals(eachPost.getUserId())) {
                    memberPhotos.add(eachPost);
                } else {
                    uploaderId = eachPost.getUserId();
                    memberPhotos = new ArrayList<>();
                    memberPhotos.add(eachPost);
                    photoGroups.add(memberPhotos);
                }
            }

        }
        return photoGroups;
    }

    /**
     * Returns a single section that is clusterPosts itself, hidden posts included; shouldShowPhoto
     * only decides which ids reach clusterPhotoIds, and edits to the section change clusterPosts.
     */
    protected ArrayList<ArrayList<ClusterPost>> groupSortedSectionsForDisplay() {

        for (ClusterPost clusterPost : clusterPosts) {

            clusterPost.setClusterUser(clusterUsers.get(clusterPost.getUserId()));

            if (shouldShowPhoto(clusterPost)) {
                clusterPhotoIds.add(clusterPost.getId());
            }
        }

        ArrayList<ArrayList<ClusterPost>> photoGroups = new ArrayList<>();
        photoGroups.add(clusterPosts);
        return photoGroups;
    }

    protected String buildUploadTimeHeader(String firstName, long photoTime) {

        return firstName + " — " + RelativeTimeCalculator.calculateRelativeTime(photoTime);
    }

    protected void showSortDialog() {

        // LinkedHashMap keeps insertion order, so the dialog gets the options in this order with
        // cancel last.
        Map<String, Enum<?>> options = new LinkedHashMap<String, Enum<?>>();
        options.put(resources.getString(R.string.upload_time), GetClusterPostsRequest.SortAction.UPLOAD_TIME);
        options.put(resources.getString(R.string.photographer), GetClusterPostsRequest.SortAction.PHOTOGRAPHER);
        options.put(resources.getString(R.string.time_taken), GetClusterPostsRequest.SortAction.TIME_TAKEN);
        options.put(resources.getString(R.string.favorites), GetClusterPostsRequest.SortAction.FAVORITES);
        options.put(resources.getString(R.string.cancel), GetClusterPostsRequest.SortAction.CANCEL);


        String currentOption = null;

        // Marks the active sort in the dialog; CANCEL has no case and leaves currentOption null.
        switch (sortAction) {
            case UPLOAD_TIME:
                currentOption = resources.getString(R.string.upload_time);
                break;
            case PHOTOGRAPHER:
                currentOption = resources.getString(R.string.photographer);
                break;
            case TIME_TAKEN:
                currentOption = resources.getString(R.string.time_taken);
                break;
            case FAVORITES:
                currentOption = resources.getString(R.string.favorites);
                break;
        }

        ListDialog listDialog = ListDialog.newInstance(options, currentOption);
        listDialog.show(getFragmentManager(), "ListDialog");
    }

    protected void onSortActionChanged() {
    }

    /**
     * Receives every ActionSelectedEvent on the default bus; enums of other types are ignored, and
     * a sort choice is stored before onSortActionChanged runs so the hook sees the new value.
     */
    public void onEvent(ActionSelectedEvent actionSelectedEvent) {


        Enum genericAction = actionSelectedEvent.getGenericAction();

        if (genericAction instanceof GetClusterPostsRequest.SortAction) {

            // CANCEL keeps the current sort and triggers no reload.
            if (genericAction != GetClusterPostsRequest.SortAction.CANCEL) {

                sortAction = (GetClusterPostsRequest.SortAction) genericAction;
                onSortActionChanged();
            }
        }
    }

    /**
     * Non-static so it can call postVisit; it holds the fragment until the Timer runs or cancels
     * it.
     */
    class PostVisitTask extends TimerTask {

        private String photoId;

        public PostVisitTask(String photoId) {
            this.photoId = photoId;
        }

        @Override
        public void run() {
            postVisit(photoId);
        }
    }

    static class BannerRowHolder {
        View untappableView;
    }

    static class HeaderRowHolder {
        ImageView avatarImage;
        TextView avatarInitials;
        TextView clusterGroupHeader;
        TextView groupHeaderTime;
    }

    static class PaddingRowHolder {

    }

}
