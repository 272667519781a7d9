/*
 * Shows one cluster's detail screen: a banner, a name-and-counts line, a tab bar whose tabs swap
 * child fragments into one container, a post button and an upload progress bar. Arguments supply
 * an initial name, counts and banner. onResume then restores a per-cluster cache file written by
 * onPause, going straight to content when the cache is usable, and fetches fresh details that
 * choose between content and an access screen for non-members. Content is either the current tab's
 * fragment or an empty state listing the other members. Between onCreate and onDestroy the
 * fragment is registered on the default EventBus, reacting to upload, refresh, scroll and
 * invitation events and posting its own for the host activity. The fields cluster, clusterMembers
 * and currentTab are shared by all these paths. checkShouldAttachPhotoLayout and the photo refresh
 * handler read cluster without a null check, so the cache or a fetch must set it first.
 */
package com.synetro.android.fragments;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.api.AddPendingMembersRequest;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterDetailRequest;
import com.synetro.android.api.MarkVisitForClusterRequest;
import com.synetro.android.application.ApplicationConstants;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.SendInvitationsDialog;
import com.synetro.android.events.AttachProfilePhotoFragmentEvent;
import com.synetro.android.events.CheckShowInviteNowDialogEvent;
import com.synetro.android.events.ClosePostOptionsEvent;
import com.synetro.android.events.ClusterSettingsUpdatedEvent;
import com.synetro.android.events.ContentScrollEvent;
import com.synetro.android.events.InvalidateOptionsMenuEvent;
import com.synetro.android.events.PhotoUploadProgressEvent;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.events.RefreshClusterPhotosEvent;
import com.synetro.android.events.ScrollEvent;
import com.synetro.android.events.SendInvitationsEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.events.UpdateClusterDetailActionbarEvent;
import com.synetro.android.events.UploadsCompletedEvent;
import com.synetro.android.events.VideoUploadProgressEvent;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.utils.AssetUploadTask;
import com.synetro.android.utils.CropCircleTransformation;
import com.synetro.android.utils.Utils;
import com.synetro.android.utils.ViewUtils;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Declares itself as the access fragment's listener, but its onAccessRequested does nothing.
 */
public class ClusterDetailFragment extends Fragment implements ClusterAccessFragment.AccessRequestedListener {
    /**
     * These are keys for the arguments Bundle. CLUSTER is also the key under which onPause caches
     * the Cluster object.
     */
    public static final String CLUSTER = "cluster";
    public static final String CLUSTER_ID = "cluster_id";
    public static final String CLUSTER_OWNER_ID = "cluster_owner_id";
    public static final String BANNER_IMAGE_URL = "banner_image_url";
    public static final String FROM_CLUSTERS = "from_clusters";

    /**
     * These private keys serve three stores: the arguments, the saved instance state and the cache
     * map. The cache keys must match between onPause, which writes them, and checkCache, which
     * reads them back by the same names.
     */
    private static final String ARE_NEW_ACTIVITIES = "are_new_activities";
    private static final String CACHED_PHOTO_LAYOUT = "cached_photo_layout";
    private static final String CACHED_PERMISSION_SETTINGS = "cached_permissions_settings";
    private static final String HAS_SHOWN_INVITE_DIALOG = "has_shown_invite_dialog";
    private static final String STATE_ACTIVE_TAB = "state_active_tab";
    private static final String CLUSTER_NAME = "cluster_name";
    private static final String CLUSTER_MEMBERS_COUNT = "cluster_members_count";
    private static final String CLUSTER_PHOTOS_COUNT = "cluster_photos_count";
    /**
     * Maps the view id of each tab container to its position so that onTabClicked can turn a click
     * into a TabPosition. An id missing from this map yields null, which attachTabFragment treats
     * as the first tab.
     */
    private static final SparseArray<TabPosition> TAB_ID_POSITION_MAP = new SparseArray<TabPosition>() {
        {
            put(R.id.first_tab, TabPosition.FIRST_TAB);
            put(R.id.second_tab, TabPosition.SECOND_TAB);
            put(R.id.third_tab, TabPosition.THIRD_TAB);
            put(R.id.fourth_tab, TabPosition.FOURTH_TAB);
        }
    };
    /**
     * These tags identify child fragments in the child FragmentManager. The milestones tab uses
     * the same class as the feed, so it adds a suffix to get its own tag. The photo map tag uses
     * the full class name, and the others use the simple name.
     */
    private static final String SEND_INVITATIONS_DIALOG_TAG = SendInvitationsDialog.class.getSimpleName();
    private static final String PHOTO_MAP_FRAGMENT_TAG = PhotoMapFragment.class.getName();
    private static final String PHOTO_FEED_LAYOUT_FRAGMENT_TAG = PhotoFeedLayoutFragment.class.getSimpleName();
    private static final String PHOTO_FLUID_LAYOUT_FRAGMENT_TAG = PhotoFluidLayoutFragment.class.getSimpleName();
    private static final String ACTIVITY_FEED_FRAGMENT_TAG = ActivityFeedFragment.class.getSimpleName();
    private static final String MILESTONES_FRAGMENT_TAG = PhotoFeedLayoutFragment.class.getSimpleName().concat("Milestones");
    private static final String MEMBERS_FRAGMENT_TAG = ClusterMembersFragment.class.getSimpleName().concat("Detail");
    private static final String CACHE_MEMBERS = "cache_members";
    /**
     * Both fields are static and are filled in onActivityCreated. Every instance of this class
     * therefore sees the values from the most recent call, including the tab views captured in
     * TAB_INFO_MAP.
     */
    private static Resources resources;
    private static Map<TabPosition, TabInfo> TAB_INFO_MAP;
    /**
     * Rotates the post button back from 135 degrees to 0 degrees around its own centre. Duration
     * and fill-after are applied in initializeRotationAnimations, which runs from onCreate.
     */
    private static RotateAnimation rotateAnimationShowPlus =
            new RotateAnimation(135f, 0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
    /**
     * The reverse turn, from 0 degrees to 135 degrees around the centre, used to show the button
     * as an X while post options are open.
     */
    private static RotateAnimation rotateAnimationShowX =
            new RotateAnimation(0f, 135f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
    private Context context;
    //ActionBar
    private ActionBar actionBar;
    private TextView actionbarTitleView;
    private TextView rightActionbarTitle;
    /**
     * Starts as an empty list so that the shared-with rows and the pending-member check have
     * something to iterate before data arrives. A fetch or the cache replaces the whole list
     * rather than adding to it.
     */
    private ArrayList<ClusterMember> clusterMembers = new ArrayList<>();
    private ArrayList<String> clusterPermissionSettings = new ArrayList<>();
    private Cluster cluster;
    /**
     * The injected view fields are set in onCreateView and nulled by the injector's reset.
     * downArrow is the only one that may be null while the view exists.
     */
    @InjectView(R.id.post_content_button)
    View postContentButton;
    @InjectView(R.id.photo_layout_container)
    View photoLayoutContainer;
    @InjectView(R.id.cluster_banner_container)
    View clusterBannerContainer;
    @InjectView(R.id.down_arrow)
    @Optional
    View downArrow;
    @InjectView(R.id.empty_cluster_detail_container)
    View emptyClusterDetailContainer;
    @InjectView(R.id.navigation_bar)
    View navigationBar;
    @InjectView(R.id.share_with_container)
    LinearLayout shareWithContainer;
    @InjectView(R.id.cluster_name)
    TextView clusterName;
    @InjectView(R.id.cluster_info)
    TextView clusterInfo;
    @InjectView(R.id.upload_photos_text)
    View uploadPhotosText;
    @InjectView(R.id.banner_image)
    ImageView bannerImage;
    private String clusterId;
    private String bannerImageUrl;
    private String currentUserId;
    private EventBus eventBus = EventBus.getDefault();
    //Tabs
    @InjectView(R.id.fourth_tab)
    View fourthTab;
    @InjectView(R.id.first_tab_icon)
    ImageView firstTabIcon;
    @InjectView(R.id.second_tab_icon)
    ImageView secondTabIcon;
    @InjectView(R.id.third_tab_icon)
    ImageView thirdTabIcon;
    @InjectView(R.id.fourth_tab_icon)
    ImageView fourthTabIcon;
    @InjectView(R.id.first_tab_selector)
    View firstTabSelector;
    @InjectView(R.id.second_tab_selector)
    View secondTabSelector;
    @InjectView(R.id.third_tab_selector)
    View thirdTabSelector;
    @InjectView(R.id.fourth_tab_selector)
    View fourthTabSelector;
    @InjectView(R.id.upload_progress_bar_container)
    View uploadProgressBarContainer;
    @InjectView(R.id.upload_progress_bar)
    ProgressBar uploadProgressBar;
    @InjectView(R.id.upload_progress_bar_text)
    TextView uploadProgressBarText;
    private FragmentManager childFragmentManager;
    /**
     * Read from the arguments; it decides whether a visit is posted. It is cleared only once the
     * visit request succeeds.
     */
    private boolean cameFromClusterList = false;
    private boolean hasHiddenNavigation = false;
    private float actionBarTextAlpha = 0;
    /**
     * Ensures the post-permission check changes the button only once per fragment instance. Later
     * fetches do not re-evaluate it, even if permissions change.
     */
    private boolean hasCheckedPostButtonPermissionOnce = false;
    /**
     * Read by onCreateOptionsMenu. It is set to true when the access screen is attached and back
     * to false when content is attached.
     */
    private boolean shouldHideActionBar;
    /**
     * Stays null until a tab is first attached or one is restored from saved state.
     * attachTabFragment reads null as the first tab.
     */
    private TabPosition currentTab = null;
    /**
     * Run by postVisitDelayed after its delay to record the visit on the server.
     */
    Runnable postVisitRunnable = new Runnable() {
        @Override
        public void run() {
            postVisit();
        }
    };
    /**
     * Runs 500 ms after uploads finish. The null check covers the case where the injected fields
     * have already been reset by that time.
     */
    private Runnable hideProgressBarRunnable = new Runnable() {
        @Override
        public void run() {
            if (uploadProgressBarContainer != null) {
                uploadProgressBarContainer.setVisibility(View.GONE);
            }
        }
    };
    private String clusterNameText;
    private int clusterMembersCount;
    private int clusterPhotosCount;
    private String clusterOwnerId;
    private boolean areNewActivities;
    private int currentPhotoLayout;
    /**
     * Set when the invite dialog is shown and cleared when it is dismissed. It is saved in the
     * instance state so that a recreated fragment does not show the dialog again.
     */
    private boolean hasShownInviteNowDialog = false;
    /**
     * Tracks whether the post button currently shows the X, as set by TogglePostButtonEvent.
     * onPostContent uses it to choose between closing and opening the post options.
     */
    private boolean isPostOptionsOpen;
    private boolean isBigTablet;

    /**
     * This short form stores no owner id, name or counts. onActivityCreated then reads those as
     * null and 0, which are the Bundle defaults, until the cache or a fetch fills them in.
     */
    public static ClusterDetailFragment newInstance(String clusterId, boolean fromClusterActivity,
                                                    String bannerAssetUrl, boolean areNewActivities) {
        ClusterDetailFragment detailFragment = new ClusterDetailFragment();
        Bundle args = new Bundle();
        // The arguments are attached before they are filled. This works because the fragment keeps
        // a reference to this same Bundle, so the later puts are still seen.
        detailFragment.setArguments(args);
        args.putString(CLUSTER_ID, clusterId);
        args.putBoolean(FROM_CLUSTERS, fromClusterActivity);
        args.putString(BANNER_IMAGE_URL, bannerAssetUrl);
        args.putBoolean(ARE_NEW_ACTIVITIES, areNewActivities);

        return detailFragment;
    }

    /**
     * This full form also carries the name and counts, so the screen can show them in onResume
     * before any cache read or fetch completes.
     */
    public static ClusterDetailFragment newInstance(String clusterId, String clusterOwnerId,
                                                    boolean cameFromClusterList, String bannerImageUrl,
                                                    boolean areNewActivities, String clusterName,
                                                    int cluster_members_count, int cluster_photos_count) {

        ClusterDetailFragment detailFragment = new ClusterDetailFragment();
        Bundle args = new Bundle();
        detailFragment.setArguments(args);
        args.putString(CLUSTER_ID, clusterId);
        args.putString(CLUSTER_OWNER_ID, clusterOwnerId);
        args.putBoolean(FROM_CLUSTERS, cameFromClusterList);
        args.putString(BANNER_IMAGE_URL, bannerImageUrl);
        args.putBoolean(ARE_NEW_ACTIVITIES, areNewActivities);
        args.putString(CLUSTER_NAME, clusterName);
        args.putInt(CLUSTER_MEMBERS_COUNT, cluster_members_count);
        args.putInt(CLUSTER_PHOTOS_COUNT, cluster_photos_count);

        return detailFragment;
    }

    /**
     * The order of steps matters here. context and resources must be set before the tab map,
     * banner margin and pulse animation use them, and the views were injected earlier in
     * onCreateView. setActionbarInfo runs before the arguments are read, while cluster is still
     * null, so it sets up the title view without filling it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        context = getActivity();
        resources = getResources();

        if (savedInstanceState == null) {
            hasShownInviteNowDialog = false;
        } else {
            hasShownInviteNowDialog = savedInstanceState.getBoolean(HAS_SHOWN_INVITE_DIALOG, false);
            // The modulo keeps the saved ordinal inside the enum. An ordinal of 3 gives 3 % 4 = 3
            // (FOURTH_TAB). A state saved before any tab was chosen has no key and restores none,
            // so the first content still attaches a tab.
            if (savedInstanceState.containsKey(STATE_ACTIVE_TAB)) {
                int tabPosition = savedInstanceState.getInt(STATE_ACTIVE_TAB) % TabPosition.values().length;
                currentTab = TabPosition.values()[tabPosition];
            }
        }

        // A bool resource, so its value can differ by device configuration. It selects the
        // big-tablet title handling here and in later scroll and dialog logic.
        isBigTablet = resources.getBoolean(R.bool.isBigTablet);
        // If no user id is stored, this stays null, and setupSharedWithContainer then excludes no
        // member from the list.
        currentUserId = ClusterApplication.getInstance().getApplicationPreferences()
                .getString("cluster_user_id", null);
        initializeTabInfoMap();
        initializeBannerMargin();
        //Don't hide the navigation bar by default
        navigationBar.setVisibility(View.VISIBLE);
        animatePostButton();


        // On big tablets the title goes into the activity's right_title view instead of a custom
        // action bar view, so actionbarTitleView stays null.
        if (isBigTablet) {
            rightActionbarTitle = ButterKnife.findById(getActivity(), R.id.right_title);
        } else {
            setActionbarInfo();
        }

        childFragmentManager = getChildFragmentManager();
        Bundle args = getArguments();
        clusterId = args.getString(CLUSTER_ID);
        cameFromClusterList = args.getBoolean(FROM_CLUSTERS);
        bannerImageUrl = args.getString(BANNER_IMAGE_URL, null);
        clusterNameText = args.getString(CLUSTER_NAME);
        clusterMembersCount = args.getInt(CLUSTER_MEMBERS_COUNT);
        clusterPhotosCount = args.getInt(CLUSTER_PHOTOS_COUNT);
        clusterOwnerId = args.getString(CLUSTER_OWNER_ID);
        areNewActivities = args.getBoolean(ARE_NEW_ACTIVITIES);

        initializeTabIcons();

        // The visit is posted only on a fresh creation from the cluster list, not when the
        // fragment is restored from saved state.
        if (cameFromClusterList) {
            if (savedInstanceState == null) {
                postVisitDelayed();
            }
        }
    }

    /**
     * Builds the map from tab position to that tab's icon, selector and fragment type, taken from
     * TabFragmentSet. It must run after injection because it captures the view references.
     * TabFragmentSet must have at least three entries. With exactly three, FOURTH_TAB has no
     * entry, and setTabVisibility ignores it.
     */
    private void initializeTabInfoMap() {

        TAB_INFO_MAP = Collections.unmodifiableMap(new HashMap<TabPosition, TabInfo>() {
            {
                put(TabPosition.FIRST_TAB, new TabInfo(firstTabIcon, firstTabSelector, ApplicationConstants.TabFragmentSet[0]));
                put(TabPosition.SECOND_TAB, new TabInfo(secondTabIcon, secondTabSelector, ApplicationConstants.TabFragmentSet[1]));
                put(TabPosition.THIRD_TAB, new TabInfo(thirdTabIcon, thirdTabSelector, ApplicationConstants.TabFragmentSet[2]));
                //The tab set may have fewer than 4 tabs, so add the fourth one conditionally
                if (ApplicationConstants.TabFragmentSet.length > 3) {
                    put(TabPosition.FOURTH_TAB, new TabInfo(fourthTabIcon, fourthTabSelector, ApplicationConstants.TabFragmentSet[3]));
                }
            }
        });
    }

    /**
     * Starts a pulse on the post button. The pulse is cleared when posting is not permitted or
     * when a toggle event arrives.
     */
    private void animatePostButton() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.pulse_anim);
        postContentButton.startAnimation(animation);
    }

    /**
     * Registering in onCreate and unregistering in onDestroy means events are delivered for the
     * whole life of the fragment instance, not just while it is resumed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        eventBus.register(this);
        // The animations are static, so each onCreate reapplies the same duration and fill values
        // to the shared objects.
        initializeRotationAnimations();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
    }

    /**
     * Injecting here leaves every view field ready before onActivityCreated uses them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_cluster_detail, container, false);

        ButterKnife.inject(this, v);

        return v;
    }

    /**
     * First shows the argument name and counts and any banner URL already known. If the cache
     * yields a cluster and members, content is attached from the cached data right away. The fetch
     * that follows repeats the decision with fresh data once it returns.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadBannerImageUrlIntoView();
        setupClusterDetail(clusterNameText, clusterMembersCount, clusterPhotosCount);
        if (checkCache()) {
            checkShouldAttachPhotoLayout();
        }
        fetchClusterDetails();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(HAS_SHOWN_INVITE_DIALOG, hasShownInviteNowDialog);
        // With no tab chosen yet, nothing is written, and onActivityCreated then restores no tab.
        if (null != currentTab) {
            outState.putInt(STATE_ACTIVE_TAB, currentTab.ordinal());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The flags show only the custom view and the up arrow, with no default title. This also runs
     * from UpdateClusterDetailActionbarEvent, even on big tablets, and after that
     * actionbarTitleView takes precedence over rightActionbarTitle in setupClusterDetail.
     */
    private void setActionbarInfo() {
        actionBar = getActivity().getActionBar();
        actionBar.show();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP);

        View v = LayoutInflater.from(context).inflate(R.layout.actionbar_cluster_detail, null);
        actionbarTitleView = ButterKnife.findById(v, R.id.actionbar_title);

        //Apply the custom view
        actionBar.setCustomView(v);

        setupClusterDetails();
    }

    /**
     * Places the banner below both the action bar and the tab bar. For example, an action bar
     * height of 168 px and a normal_height of 144 px give a top margin of 312 px. The cast
     * requires the banner's parent to be a RelativeLayout.
     */
    private void initializeBannerMargin() {
        int actionbarHeight = getActivity().getActionBar().getHeight();
        int tabBarHeight = (int) resources.getDimension(R.dimen.normal_height);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) clusterBannerContainer.getLayoutParams();
        lp.setMargins(0, actionbarHeight + tabBarHeight, 0, 0);
        clusterBannerContainer.setLayoutParams(lp);
    }

    /**
     * TabIcons maps each fragment type to a drawable id, which is unboxed here. A type missing
     * from TabIcons would fail on unboxing. When only three tabs are configured, the fourth tab
     * container is hidden.
     */
    private void initializeTabIcons() {

        ClusterApplication.TAB_FRAGMENTS tab = ApplicationConstants.TabFragmentSet[0];
        int firstTabDrawable = ApplicationConstants.TabIcons.get(tab);
        firstTabIcon.setImageResource(firstTabDrawable);

        tab = ApplicationConstants.TabFragmentSet[1];
        int secondTabDrawable = ApplicationConstants.TabIcons.get(tab);
        secondTabIcon.setImageResource(secondTabDrawable);

        tab = ApplicationConstants.TabFragmentSet[2];
        int thirdTabDrawable = ApplicationConstants.TabIcons.get(tab);
        thirdTabIcon.setImageResource(thirdTabDrawable);

        //If the fourth tab exists, show it, otherwise remove it from the tab navigation container
        int totalTabSize = ApplicationConstants.TabFragmentSet.length;
        if (totalTabSize > 3) {
            tab = ApplicationConstants.TabFragmentSet[3];
            int fourthTabDrawable = ApplicationConstants.TabIcons.get(tab);
            fourthTabIcon.setImageResource(fourthTabDrawable);
        } else {
            fourthTab.setVisibility(View.GONE);
        }
    }

    @OnClick({R.id.first_tab, R.id.second_tab, R.id.third_tab, R.id.fourth_tab})
    protected void onTabClicked(View view) {
        // Unknown ids give null, which attachTabFragment turns into the first tab.
        attachTabFragment(TAB_ID_POSITION_MAP.get(view.getId()));
    }

    /**
     * Opening the options posts the FRAGMENT_NAME value itself as an event for the host to handle.
     * When posting is not permitted, checkShouldShowPostButton replaces this click handler with a
     * toast.
     */
    @OnClick(R.id.post_content_button)
    protected void onPostContent() {
        if (isPostOptionsOpen) {
            eventBus.post(new ClosePostOptionsEvent());
        } else {
            eventBus.post(ClustersActivity.FRAGMENT_NAME.POST_OPTIONS_FRAGMENT);
        }
    }

    /**
     * Tapping the tab that is already current only refreshes its highlight, with no new fragment
     * and no transaction. A null position, from restored state without a tab or an unknown id,
     * becomes FIRST_TAB. currentTab is updated only after the child is attached. For example, with
     * currentTab SECOND_TAB, tapping the second tab returns early, while tapping the third
     * switches the container and sets currentTab to THIRD_TAB.
     */
    private void attachTabFragment(TabPosition tabPosition) {
        if (null != currentTab && (currentTab == tabPosition)) {
            setTabVisibility(tabPosition);
            return;
        }
        if (null == tabPosition) {
            tabPosition = TabPosition.FIRST_TAB;
        }
        setTabVisibility(tabPosition);

        TabInfo info = TAB_INFO_MAP.get(tabPosition);

        // The fragment type picks which child to attach.
        ClusterApplication.TAB_FRAGMENTS tabFragment = info.getTabFragment();

        // Each case builds a new child instance and replaces the contents of the container. An
        // unlisted type attaches nothing but still becomes the current tab.
        switch (tabFragment) {
            case FEED_FRAGMENT:
                attachPhotoFeedLayoutFragment();
                break;
            case GRID_FRAGMENT:
                attachPhotoFluidLayoutFragment();
                break;
            case MAP_FRAGMENT:
                attachPhotoMapFragment();
                break;
            case ACTIVITY_FRAGMENT:
                attachActivityFeedFragment();
                break;
            case MILESTONE_FRAGMENT:
                attachMilestonesFragment();
                break;
            case MEMBERS_FRAGMENT:
                attachMembersFragment();
                break;
            default:
                break;
        }
        currentTab = tabPosition;
    }

    /**
     * Ignores positions that have no map entry. Otherwise it dims every tab, highlights the chosen
     * one, and shows the banner only when that tab's type is the feed.
     */
    private void setTabVisibility(TabPosition tabPosition) {
        if (null == tabPosition || !TAB_INFO_MAP.containsKey(tabPosition)) {
            return;
        }

        unselectTabs();

        TabInfo info = TAB_INFO_MAP.get(tabPosition);

        selectTab(info.getTabIconView(), info.getTabSelectorView());

        ViewUtils.setVisibility(clusterBannerContainer, info.isBannerVisible());

    }

    private void selectTab(ImageView tabIcon, View tabSelector) {
        // 255 is full opacity for the selected icon. Unselected icons get 204, which is 204/255,
        // or 80%.
        ViewUtils.setImageAlpha(255, tabIcon);
        tabSelector.setVisibility(View.VISIBLE);
    }

    private void unselectTabs() {
        ViewUtils.setImageAlpha(204, firstTabIcon, secondTabIcon, thirdTabIcon, fourthTabIcon);
        ViewUtils.setVisibility(View.GONE, firstTabSelector, secondTabSelector, thirdTabSelector, fourthTabSelector);
    }

    private void attachPhotoFeedLayoutFragment() {
        Fragment fragment = PhotoFeedLayoutFragment.newInstance(clusterId, clusterOwnerId, clusterNameText);
        attachChildFragment(fragment, PHOTO_FEED_LAYOUT_FRAGMENT_TAG, true);
    }

    private void attachPhotoFluidLayoutFragment() {
        // The fluid layout receives null where the feed layout receives the cluster name.
        Fragment fragment = PhotoFluidLayoutFragment.newInstance(clusterId, clusterOwnerId, null);
        attachChildFragment(fragment, PHOTO_FLUID_LAYOUT_FRAGMENT_TAG, true);
    }

    private void attachPhotoMapFragment() {
        // The map receives the photo count from the arguments, not from the fetched cluster.
        Fragment fragment = PhotoMapFragment.newInstance(clusterId, clusterPhotosCount, clusterOwnerId);
        attachChildFragment(fragment, PHOTO_MAP_FRAGMENT_TAG, true);
    }

    private void attachActivityFeedFragment() {
        // The mute flag falls back to false until a cluster has been loaded.
        boolean isMuted = (null != cluster) && cluster.isMuted();
        Fragment fragment = ActivityFeedFragment.newInstance(clusterId, clusterOwnerId, isMuted);
        attachChildFragment(fragment, ACTIVITY_FEED_FRAGMENT_TAG, true);
    }

    private void attachMilestonesFragment() {
        // Uses the same fragment class as the feed, with an extra true flag, and is stored under
        // its own tag.
        Fragment fragment = PhotoFeedLayoutFragment.newInstance(clusterId, clusterOwnerId, clusterNameText, true);
        attachChildFragment(fragment, MILESTONES_FRAGMENT_TAG, true);
    }

    private void attachMembersFragment() {
        // Passes the current member list. A later fetch replaces the field, not the list already
        // handed to this fragment.
        Fragment fragment = ClusterMembersFragment.newInstance(clusterId, clusterMembers, true, true);
        attachChildFragment(fragment, MEMBERS_FRAGMENT_TAG, true);
    }

    /**
     * The Handler binds to the looper of the calling thread, which is the main thread when called
     * from onActivityCreated. postVisit runs 5000 ms later.
     */
    private void postVisitDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(postVisitRunnable, 5000L);
    }

    /**
     * Sets shouldHideActionBar and then posts InvalidateOptionsMenuEvent, so the rebuilt menu
     * comes out empty. A commit that throws, as commit does after the state has been saved, is
     * reported through trackEvent instead of propagating.
     */
    private void attachClusterAccessFragment(boolean hasRequestedAccess) {
        shouldHideActionBar = true;
        eventBus.post(new InvalidateOptionsMenuEvent());
        Fragment fragment = ClusterAccessFragment.newInstance(clusterId, hasRequestedAccess);
        FragmentTransaction ft = childFragmentManager.beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_left);
        try {
            ft.replace(R.id.photo_layout_container, fragment, "ClusterAccessFragment").commit();
        } catch (Exception e) {
            Map<String, String> events = new HashMap<>();
            events.put("exception", e.getMessage());
            ClusterApplication.getInstance().trackEvent("AttachClusterAccessException", events);
        }
    }

    /**
     * replace leaves one child in the container at a time. Every caller passes true, so the fade
     * animations are always applied. A failed commit is tracked with the tag rather than thrown.
     */
    private void attachChildFragment(Fragment fragment, String fragmentTag, boolean shouldAnimate) {
        FragmentTransaction ft = childFragmentManager.beginTransaction();
        if (shouldAnimate) {
            ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        }

        try {
            ft.replace(R.id.photo_layout_container, fragment, fragmentTag).commit();
        } catch (Exception e) {
            Map<String, String> events = new HashMap<>();
            events.put("exception", e.getMessage());
            events.put("fragmentTag", fragmentTag);
            events.put("fragmentName", fragmentTag);
            ClusterApplication.getInstance().trackEvent("AttachChildFragment CDF", events);
        }
    }

    /**
     * Adds a delta to the cached count, for example 5 + 3 = 8. It requires cluster to be non-null.
     */
    public void updateClusterPhotosCount(int photosSize) {
        int currentPhotosCount = cluster.getPhotosCount();
        int newPhotosCount = currentPhotosCount + photosSize;
        cluster.setPhotosCount(newPhotosCount);
    }

    /**
     * The request is asynchronous. On success, a null response keeps whatever cluster and members
     * the cache or an earlier fetch set. The steps then run in order: banner, post permission,
     * membership (which attaches content or the access screen), and finally the settings
     * broadcast. Failures are ignored, so cached state stays on screen.
     */
    private void fetchClusterDetails() {
        new GetClusterDetailRequest(clusterId).get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                ClusterDetailResponse clusterDetailResponse = (ClusterDetailResponse) result.getDeserializedResult();
                if (null != clusterDetailResponse) {
                    clusterMembers = clusterDetailResponse.getMembers();
                    cluster = clusterDetailResponse.getCluster();
                    clusterPermissionSettings = clusterDetailResponse.getPermissionSettings();
                }

                setupBannerImage();
                checkShouldShowPostButton();
                checkIfMember();

                updateClusterSettings();
            }

            @Override
            public void onFailure(ApiResponse result) {
            }
        });
    }

    /**
     * Runs only once the cluster and its permissions are known. Without the POST permission, the
     * pulse is cleared, the button is faded to half alpha, and its click handler is replaced by a
     * toast.
     */
    private void checkShouldShowPostButton() {
        //See if the user has Post Permission. If not, grey out the button
        if (null != cluster && null != cluster.getPermissions() && !hasCheckedPostButtonPermissionOnce) {
            //Check permission
            if (cluster.getPermissions().contains(Cluster.ClusterPermissions.POST.getValue())) {
                //If the user has permission to post, the button stays fully visible
                postContentButton.setAlpha(1f);
            } else {
                //If not, fade out the button
                postContentButton.clearAnimation();
                postContentButton.setAlpha(0.5f);
                postContentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(context, "Sorry! The administrator has disabled posting for this group.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            hasCheckedPostButtonPermissionOnce = true;
        }
    }

    /**
     * A fetch that yields no cluster and no cached one shows a generic error toast and attaches
     * nothing.
     */
    private void checkIfMember() {
        //Check if the user is a member of the cluster
        if (null == cluster) {
            Toast.makeText(context, R.string.whoops_problem, Toast.LENGTH_SHORT).show();
        } else {
            boolean isMember = cluster.isMember();
            if (isMember) {
                checkShouldAttachPhotoLayout();
            } else {
                //If the user is NOT a member, show the access screen along with whether they have requested to join
                attachClusterAccessFragment(cluster.isHasRequestedToJoin());
            }
        }
    }

    /**
     * Broadcasts the current state, which may include a null cluster, so that listeners receive
     * the same data this fragment holds.
     */
    private void updateClusterSettings() {
        eventBus.post(new ClusterSettingsUpdatedEvent(cluster, clusterMembers, clusterPermissionSettings));
    }

    /**
     * Shows the empty state when there are no photos and no video upload is in progress; otherwise
     * it attaches the current tab, or the first tab if none is set. The cast requires the host to
     * be a ClustersActivity. This is also the path the cache takes, which skips the membership
     * check.
     */
    private void checkShouldAttachPhotoLayout() {
        shouldHideActionBar = false;
        setupClusterDetails();

        if (cluster.getPhotosCount() <= 0 && !ClusterApplication.getInstance().isVideoUploadInProgress()) {
            showFirstPostText();
        } else {
            hideFirstPostText();
            attachTabFragment(currentTab);

            ClustersActivity activity = ((ClustersActivity) context);
            int backStackCount = activity.getPrimaryFragmentManager().getBackStackEntryCount();
            //Only check on big tablets or when this is the only entry on the back stack
            if (isBigTablet || backStackCount == 1) {
                checkShouldShowInviteNowDialog();
            }
        }
    }

    /**
     * Marks the dialog as shown before displaying it, so a second check during the same session
     * does not offer it again.
     */
    private void checkShouldShowInviteNowDialog() {
        boolean arePendingMembers = arePendingMembers();
        //Don't want to show the dialog if there are no pending members
        //Also, don't want to show the dialog if we know it's been shown already
        if (arePendingMembers && !hasShownInviteNowDialog) {
            //Only want to show it when in detail view of cluster with content
            if (cluster.getPhotosCount() > 0 || ClusterApplication.getInstance().isVideoUploadInProgress()) {
                hasShownInviteNowDialog = true;
                showInviteNowDialog();
            }
        }
    }

    /**
     * Returns true at the first pending member found, and false for a null or empty list.
     */
    private boolean arePendingMembers() {
        if (null == clusterMembers) {
            return false;
        }

        for (ClusterMember member : clusterMembers) {
            if (member.isPending()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looking up the tag first avoids stacking a second dialog. Any exception from show is
     * swallowed, and hasShownInviteNowDialog stays true even if the dialog did not appear.
     */
    private void showInviteNowDialog() {
        Fragment fragment = childFragmentManager.findFragmentByTag(SEND_INVITATIONS_DIALOG_TAG);
        //Only want to show the dialog if it isn't already showing
        if (null == fragment) {
            SendInvitationsDialog sendInvitationsDialog = SendInvitationsDialog.newInstance(cluster.getName(),
                    cluster.getBannerImages().getBanner(), cluster.getBannerPhotoOriginalAssetUrl(),
                    cluster.getBannerPhotoId(), clusterMembers);
            try {
                sendInvitationsDialog.show(childFragmentManager, SEND_INVITATIONS_DIALOG_TAG);
            } catch (Exception e) {

            }
        }
    }

    private void hideFirstPostText() {
        //Hide first post text
        photoLayoutContainer.setVisibility(View.VISIBLE);
        clusterBannerContainer.setVisibility(View.VISIBLE);
        emptyClusterDetailContainer.setVisibility(View.GONE);
        uploadPhotosText.setVisibility(View.GONE);
        if (null != downArrow) {
            downArrow.clearAnimation();
            downArrow.setVisibility(View.GONE);
        }
    }

    /**
     * Used when the cluster has no posts: it hides the content and banner and shows the list of
     * members the cluster is shared with.
     */
    private void showFirstPostText() {
        //Show first post text
        photoLayoutContainer.setVisibility(View.GONE);
        clusterBannerContainer.setVisibility(View.GONE);

        // Clearing before rebuilding keeps repeated calls from stacking duplicate rows.
        shareWithContainer.removeAllViews();

        //Set the actionbar alpha to 1 if we are actually showing it
        if (null != actionbarTitleView) {
            actionBarTextAlpha = 1f;
            actionbarTitleView.setAlpha(actionBarTextAlpha);
        }

        //Load contributors
        setupSharedWithContainer();

        emptyClusterDetailContainer.setVisibility(View.VISIBLE);
        if (null != downArrow) {
            downArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the Shared With container with the other members of the cluster, two per row
     */
    private void setupSharedWithContainer() {

        // Because currentUserId may be null, every member is kept in that case, and members
        // without a user id are always kept.
        ArrayList<ClusterMember> others = new ArrayList<>();

        /**Make sure we don't add the current user to the list*/
        for (ClusterMember member : clusterMembers) {
            if (null == member.getUserId() || !member.getUserId().equals(currentUserId)) {
                others.add(member);
            }
        }
        // Builds one row per pair of members. For example, 5 others give rows at i = 0, 2 and 4;
        // the last row fills only the left side, and its right avatar and name are hidden.
        for (int i = 0; i < others.size(); i += 2) {
            View v = LayoutInflater.from(context).inflate(R.layout.shared_with_row_item, shareWithContainer, false);
            TextView leftName = ButterKnife.findById(v, R.id.left_name);
            TextView rightName = ButterKnife.findById(v, R.id.right_name);
            TextView leftAvatarInitials = ButterKnife.findById(v, R.id.left_avatar_initials);
            TextView rightAvatarInitials = ButterKnife.findById(v, R.id.right_avatar_initials);
            ImageView leftAvatar = ButterKnife.findById(v, R.id.left_avatar);
            ImageView rightAvatar = ButterKnife.findById(v, R.id.right_avatar);

            ClusterMember leftMember = others.get(i);
            loadSharedWithMember(leftMember, leftName, leftAvatarInitials, leftAvatar);

            if (i + 1 < others.size()) {
                ClusterMember rightMember = others.get(i + 1);
                loadSharedWithMember(rightMember, rightName, rightAvatarInitials, rightAvatar);
            } else {
                rightAvatar.setVisibility(View.GONE);
                rightName.setVisibility(View.GONE);
            }

            shareWithContainer.addView(v);
        }

    }

    /**
     * A null member, or one without names, leaves the row's views as inflated with no click
     * handler. Otherwise it loads the small avatar, or a placeholder with the member's initials,
     * and tapping the avatar posts a profile event for that member.
     */
    private void loadSharedWithMember(final ClusterMember member, TextView memberName, TextView avatarInitials, ImageView avatar) {
        if (null != member && member.getNames() != null) {
            memberName.setText(member.getNames().getShortName());
            if (member.getAvatarUrls() != null && null != member.getAvatarUrls().getSmall()) {
                Picasso.with(context).load(member.getAvatarUrls().getSmall())
                        .transform(new CropCircleTransformation(member.getAvatarUrls().getSmall())).into(avatar);
                avatarInitials.setVisibility(View.INVISIBLE);
            } else {
                Picasso.with(context).load(R.drawable.ic_empty_avatar)
                        .transform(new CropCircleTransformation("ic_empty_avatar")).into(avatar);
                avatarInitials.setText(member.getNames().getInitials());
                avatarInitials.setVisibility(View.VISIBLE);
            }

            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eventBus.post(new AttachProfilePhotoFragmentEvent(member, true));
                }
            });
        }
    }

    private void setupClusterDetails() {
        if (null != cluster) {
            setupClusterDetail(cluster.getName(), cluster.getMembersCount(), cluster.getPhotosCount());
        }
    }

    /**
     * The name label fades out and stays hidden because of setFillAfter; the name is shown in
     * whichever action bar title exists instead. The info line formats the member and photo counts
     * into a string resource.
     */
    private void setupClusterDetail(String name, int membersCount, int photosCount) {

        Animation fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        fadeOut.setFillAfter(true);
        clusterName.startAnimation(fadeOut);
        clusterInfo.setText(resources.getString(R.string.cluster_row_info_string, membersCount, photosCount));
        if (null != actionbarTitleView) {
            actionbarTitleView.setText(name);
        } else if (null != rightActionbarTitle) {
            rightActionbarTitle.setText(name);
        }
    }

    /**
     * When no URL came from the arguments and a local banner file exists, that file is loaded and
     * the method stops there. Otherwise it takes the server banner if the cluster has one and
     * loads the URL. bannerAssetUrlExists loads the file as a side effect, not just as a check.
     */
    private void setupBannerImage() {
        if (null != cluster) {
            if (bannerImageUrl == null && bannerAssetUrlExists()) {
                return;
            }

            setBannerImageUrl();
            loadBannerImageUrlIntoView();
        }
    }

    /**
     * Without a non-empty banner photo id and banner images, the existing URL, possibly null, is
     * kept.
     */
    private void setBannerImageUrl() {
        if (null != cluster.getBannerPhotoId() && !cluster.getBannerPhotoId().isEmpty()
                && null != cluster.getBannerImages()) {
            bannerImageUrl = cluster.getBannerImages().getBanner();
        }
    }

    private boolean bannerAssetUrlExists() {
        //Check to see if an asset URL exists first
        String bannerAssetUrl = cluster.getBannerPhotoOriginalAssetUrl();
        if (null != bannerAssetUrl) {
            File bannerImageFile = new File(bannerAssetUrl);
            if (bannerImageFile.exists()) {
                loadBannerFromAssetUrl(bannerImageFile);

                return true;
            }
        }

        return false;
    }

    /**
     * The height is 180 times the value from getNumberPxInDp. For example, a factor of 3.0 gives
     * 540 px, with the image cropped to the screen width.
     */
    private void loadBannerFromAssetUrl(File bannerImageFile) {
        //Load the local banner image file, cropped to the screen width and 180dp high
        int displayWidth = Utils.getScreenWidth(context);
        float pxInDp = Utils.getNumberPxInDp(context);
        int displayHeight = (int) (pxInDp * 180);

        Picasso.with(context).load(bannerImageFile)
                .centerCrop()
                .resize(displayWidth, displayHeight).into(bannerImage);
    }

    /**
     * Does nothing while bannerImageUrl is null, so onResume is safe to call before any URL is
     * known.
     */
    public void loadBannerImageUrlIntoView() {
        if (bannerImageUrl != null) {
            Picasso.with(context).load(bannerImageUrl).into(bannerImage);
        }
    }

    /**
     * Returns true only if the file was read and, afterwards, both cluster and clusterMembers are
     * non-null. The check reads the fields rather than the cached values, so a cluster kept in
     * memory from an earlier fetch also counts, and clusterMembers starts as a non-null empty
     * list.
     */
    private boolean checkCache() {
        //attempt to read from saved map
        if (null != clusterId) {
            // One file per cluster in the app cache directory, written by onPause. A first visit
            // has no file, which ends in the FileNotFoundException branch. The file is closed
            // however the read ends.
            File file = new File(context.getCacheDir(), "CD".concat(clusterId));
            try (FileInputStream fis = new FileInputStream(file)) {
                ObjectInputStream ois = new ObjectInputStream(fis);
                // These unchecked casts rely on onPause having written these exact types under
                // these keys.
                Map<String, Object> cacheMap = (Map<String, Object>) ois.readObject();
                ois.close();

                if (null != cacheMap) {
                    ArrayList<ClusterMember> cachedClusterMembers = (ArrayList<ClusterMember>)
                            cacheMap.get(CACHE_MEMBERS);
                    Cluster cachedCluster = (Cluster) cacheMap.get(CLUSTER);
                    Integer cachedCurrentPhotoLayout = (Integer) cacheMap.get(CACHED_PHOTO_LAYOUT);
                    ArrayList<String> cachedPermissionsSettings = (ArrayList<String>)
                            cacheMap.get(CACHED_PERMISSION_SETTINGS);

                    if (null != cachedClusterMembers) {
                        clusterMembers = cachedClusterMembers;
                    }

                    if (null != cachedCluster) {
                        cluster = cachedCluster;
                    }

                    if (null != cachedPermissionsSettings) {
                        clusterPermissionSettings = cachedPermissionsSettings;
                    }

                    if (null != cachedCurrentPhotoLayout) {
                        currentPhotoLayout = cachedCurrentPhotoLayout;
                    }

                    // Broadcasts the cached state so that listeners have data before the fetch
                    // returns.
                    if (cluster != null && clusterMembers != null) {
                        eventBus.post(new ClusterSettingsUpdatedEvent(cluster, clusterMembers,
                                clusterPermissionSettings));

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
        }

        //Nothing usable in the cache
        return false;
    }

    /**
     * Overwrites the cluster's cache file on every pause. Null values are written as null. Every
     * object in the map must be Serializable; otherwise ObjectOutputStream throws an IOException,
     * which is caught and logged, and no usable cache is written.
     */
    @Override
    public void onPause() {
        Map<String, Object> cacheMap = new HashMap<>();
        if (null != clusterId) {
            cacheMap.put(CACHE_MEMBERS, clusterMembers);
            cacheMap.put(CLUSTER, cluster);
            cacheMap.put(CACHED_PHOTO_LAYOUT, currentPhotoLayout);
            cacheMap.put(CACHED_PERMISSION_SETTINGS, clusterPermissionSettings);

            try {
                File file = new File(context.getCacheDir(), "CD".concat(clusterId));
                FileOutputStream fos = new FileOutputStream(file);
                ObjectOutputStream os = new ObjectOutputStream(fos);
                os.writeObject(cacheMap);
                os.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu. While the access screen is shown, the menu is
        // left empty.
        menu.clear();

        if (!shouldHideActionBar) {
            inflater.inflate(R.menu.menu_cluster_detail, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up navigates back through the activity. Settings posts SPACE_SETTINGS_FRAGMENT on the
        // bus for the host activity to open.
        switch (item.getItemId()) {
            case android.R.id.home:
                ((Activity) context).onBackPressed();
                return true;

            case R.id.action_settings:
                attachFragment(ClustersActivity.FRAGMENT_NAME.SPACE_SETTINGS_FRAGMENT);
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void attachFragment(ClustersActivity.FRAGMENT_NAME spaceSettingsFragment) {
        eventBus.post(spaceSettingsFragment);
    }

    @Override
    public void onAccessRequested() {
    }

    /**
     * On success, cameFromClusterList is cleared. On failure it stays true, and nothing retries
     * the visit.
     */
    private void postVisit() {
        new MarkVisitForClusterRequest(clusterId).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                cameFromClusterList = false;
            }

            @Override
            public void onFailure(ApiResponse result) {
            }
        });
    }

    /**
     * Uses the loaded cluster's id, not the clusterId argument, and does nothing while cluster is
     * null.
     */
    private void sendPendingInvitations(String invitationMessage) {
        if (cluster != null) {
            new AddPendingMembersRequest(cluster.getId(), invitationMessage).post(new ApiRequest.ApiResponseListener() {
                @Override
                public void onSuccess(ApiResponse result) {
                    Toast.makeText(context, "Invitations Sent!", Toast.LENGTH_SHORT).show();
                    HashMap<String, String> params = new HashMap<>();
                    ClusterApplication.getInstance().trackEvent("Sent Pending Invitations", params);
                }

                @Override
                public void onFailure(ApiResponse result) {

                }
            });
        }
    }

    /**
     * Clears the pending flag on every local member, so arePendingMembers returns false and the
     * dialog is not offered again. This happens before the request's result is known and is not
     * undone if the request fails.
     */
    private void updatePendingMembers() {
        for (ClusterMember member : clusterMembers) {
            if (null != member) {
                member.setPending(false);
            }
        }
    }

    private void setHasShownInviteNowDialog(boolean hasShownInviteNowDialog) {
        this.hasShownInviteNowDialog = hasShownInviteNowDialog;
    }

    /**
     * The text is the resource string, a space, the number and a percent sign, so 42 gives "<text>
     * 42%". The animation and view updates run through runOnUiThread because EventBus calls
     * onEvent on the posting thread. The bar animates to the new value over 500 ms.
     */
    private void updateProgress(final int progress, int textResourceId) {
        if (null != uploadProgressBar) {
            final ObjectAnimator animation = ObjectAnimator.ofInt(uploadProgressBar, "progress", progress);
            animation.setDuration(500);
            animation.setInterpolator(new DecelerateInterpolator());
            final StringBuilder builder = new StringBuilder();
            builder.append(resources.getString(textResourceId));
            builder.append(" ");
            builder.append(progress);
            builder.append("%");


            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadProgressBarContainer.setVisibility(View.VISIBLE);
                    animation.start();
                    uploadProgressBarText.setText(builder.toString());
                }
            });
        }
    }

    private void updateProgress(int progress) {
        updateProgress(progress, R.string.uploading);
    }

    /**
     * Events for other clusters, or arriving before a cluster is loaded, are ignored. Thumbnail
     * and video uploads each compute overall progress through Utils. Other upload types do not
     * update the bar.
     */
    public void onEvent(PhotoUploadProgressEvent photoUploadProgressEvent) {
        String clusterId = photoUploadProgressEvent.getClusterId();
        if (null != cluster && null != clusterId
                && null != cluster.getId() && clusterId.equals(cluster.getId())) {
            int photoNumber = photoUploadProgressEvent.getPhotoNumber();
            int totalPhotosSize = photoUploadProgressEvent.getPhotosCount();
            double singleProgress = photoUploadProgressEvent.getProgress();
            AssetUploadTask.UPLOAD_TYPE upload_type = photoUploadProgressEvent.getUpload_type();
            PhotoUploadProgressEvent.STEP step = photoUploadProgressEvent.getStep();
            if (upload_type == AssetUploadTask.UPLOAD_TYPE.PHOTO_THUMBNAIL) {
                int progress = Utils.calculatePhotoUploadProgress(totalPhotosSize, photoNumber, step, singleProgress);
                updateProgress(progress);
            } else if (upload_type == AssetUploadTask.UPLOAD_TYPE.VIDEO) {
                int progress = Utils.calculateVideoUploadProgress(totalPhotosSize, photoNumber, step);
                updateProgress(progress);
            }
        }
    }

    public void onEvent(VideoUploadProgressEvent videoUploadProgressEvent) {
        String clusterId = videoUploadProgressEvent.getClusterId();
        if (null != cluster && null != clusterId
                && null != cluster.getId() && clusterId.equals(cluster.getId())) {
            double progressPercentage = videoUploadProgressEvent.getProgressPercentage();
            // Scales the fraction onto 0 to 80. For example, 0.5 gives 40, and the cast truncates
            // 0.999 to 79.
            int progress = (int) (80 * progressPercentage);

            updateProgress(progress, R.string.preparing_video);
        }
    }

    public void onEvent(UploadsCompletedEvent uploadsCompletedEvent) {
        AssetUploadTask.UPLOAD_TYPE upload_type = uploadsCompletedEvent.getUpload_type();

        // Hides the bar 500 ms later, the same time the progress animation runs. A completed
        // PHOTO_FULLSIZE upload leaves the bar showing.
        if (upload_type != AssetUploadTask.UPLOAD_TYPE.PHOTO_FULLSIZE) {
            Handler handler = new Handler();
            handler.postDelayed(hideProgressBarRunnable, 500L);
        }
    }

    public void onEvent(RefreshClusterDetailsEvent refreshClusterDetailsEvent) {
        fetchClusterDetails();
    }

    public void onEvent(UpdateClusterDetailActionbarEvent updateClusterDetailActionbarEvent) {
        setActionbarInfo();
    }

    /**
     * Negative sizes are ignored. If the cluster had no photos before, for example 0 + 3, the
     * empty state is replaced with content right away, and a fetch then refreshes the counts from
     * the server.
     */
    public void onEvent(RefreshClusterPhotosEvent refreshClusterPhotosEvent) {
        if (refreshClusterPhotosEvent.getPhotosSize() >= 0) {
            boolean wasEmpty = cluster.getPhotosCount() == 0;
            updateClusterPhotosCount(refreshClusterPhotosEvent.getPhotosSize());
            if (true == wasEmpty) {
                checkShouldAttachPhotoLayout();
            }
            fetchClusterDetails();
        }
    }

    public void onEvent(CheckShowInviteNowDialogEvent checkShowInviteNowDialogEvent) {
        checkShouldShowInviteNowDialog();
    }

    /**
     * hasHiddenNavigation keeps repeated events in the same direction from replaying the slide.
     * The action bar is toggled only on devices that are not big tablets. The navigation bar
     * becomes GONE at the end of the slide up and VISIBLE at the start of the slide down.
     */
    public void onEvent(ScrollEvent scrollEvent) {
        Animation slideDown = AnimationUtils.loadAnimation(context, R.anim.navigation_slide_in_down);
        Animation slideUp = AnimationUtils.loadAnimation(context, R.anim.navigation_slide_out_up);

        if (scrollEvent.isShouldHide()) {
            if (!isBigTablet) {
                ((Activity) context).getActionBar().hide();
            }

            slideUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    navigationBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            if (!hasHiddenNavigation) {
                navigationBar.startAnimation(slideUp);
                hasHiddenNavigation = true;
            }

        } else {
            if (!isBigTablet) {
                ((Activity) context).getActionBar().show();
            }

            final View v = getView().findViewById(R.id.navigation_bar);
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    v.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            if (hasHiddenNavigation) {
                v.startAnimation(slideDown);
                hasHiddenNavigation = false;
            }
        }
    }

    public void onEvent(ContentScrollEvent contentScrollEvent) {
        int top = contentScrollEvent.getTop();

        // Moves the banner half as far as the content. For example, a top of -200 places the
        // banner at -100.
        bannerImage.setTop(top / 2);
    }

    /**
     * Sending clears the local pending flags and then posts the invitations. Dismissing resets the
     * shown flag so that a later check can offer the dialog again.
     */
    public void onEvent(SendInvitationsEvent sendInvitationsEvent) {
        switch (sendInvitationsEvent.getAction()) {
            case SEND_INVITATIONS:
                updatePendingMembers();
                sendPendingInvitations(sendInvitationsEvent.getInvitationMessage());
                break;

            case DISMISSED:
                setHasShownInviteNowDialog(false);
                break;

            default:
                break;
        }

    }

    /**
     * Either hides the button, or shows it and rotates it to a plus or an X. isPostOptionsOpen
     * records which one, and onPostContent reads it.
     */
    public void onEvent(TogglePostButtonEvent togglePostButtonEvent) {
        boolean shouldHidePostButton = togglePostButtonEvent.isShouldHidePostButton();

        if (shouldHidePostButton) {
            postContentButton.clearAnimation();
            postContentButton.setVisibility(View.GONE);
        } else {
            boolean shouldShowPlusButton = togglePostButtonEvent.isShouldShowPlusButton();

            postContentButton.clearAnimation();
            postContentButton.setVisibility(View.VISIBLE);

            if (shouldShowPlusButton) {
                rotateShowPlusButton();
                isPostOptionsOpen = false;
            } else {
                //Show X
                rotateShowXButton();
                isPostOptionsOpen = true;
            }
        }
    }

    private void rotateShowPlusButton() {
        // Below Lollipop no rotation plays, but the caller still updates isPostOptionsOpen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postContentButton.startAnimation(rotateAnimationShowPlus);
        }
    }

    private void rotateShowXButton() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postContentButton.startAnimation(rotateAnimationShowX);
        }
    }

    private void initializeRotationAnimations() {
        rotateAnimationShowPlus.setDuration(200);
        rotateAnimationShowPlus.setFillAfter(true);
        rotateAnimationShowX.setDuration(200);
        rotateAnimationShowX.setFillAfter(true);
    }

    /**
     * The ordinal is saved in the instance state, so reordering these values changes which tab a
     * saved ordinal restores.
     */
    public enum TabPosition {FIRST_TAB, SECOND_TAB, THIRD_TAB, FOURTH_TAB}

    static class PaddingRowHolder {
    }

    /**
     * Ties one tab's icon and selector views to the fragment type it opens. Banner visibility is
     * derived from that type, not stored.
     */
    private static class TabInfo {

        ImageView mTabIconView;
        View mTabSelectorView;
        ClusterApplication.TAB_FRAGMENTS mTabFragment;
        boolean mIsBannerVisible;

        public TabInfo(ImageView tabIconView, View tabSelectorView, ClusterApplication.TAB_FRAGMENTS tabFragment) {
            mTabIconView = tabIconView;
            mTabSelectorView = tabSelectorView;
            mTabFragment = tabFragment;
        }

        public ImageView getTabIconView() {
            return mTabIconView;
        }

        public View getTabSelectorView() {
            return mTabSelectorView;
        }

        public ClusterApplication.TAB_FRAGMENTS getTabFragment() {
            return mTabFragment;
        }

        public boolean isBannerVisible() {
            // Only the feed type shows the banner; every other tab hides it in setTabVisibility.
            return mTabFragment == ClusterApplication.TAB_FRAGMENTS.FEED_FRAGMENT;
        }
    }
}
