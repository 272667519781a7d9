package com.synetro.android.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.CreateClusterRequest;
import com.synetro.android.api.InviteContactsRequest;
import com.synetro.android.api.SendNoteRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.events.AttachCreateClusterChooseFragmentEvent;
import com.synetro.android.events.AttachProfilePhotoFragmentEvent;
import com.synetro.android.events.CheckShowInviteNowDialogEvent;
import com.synetro.android.events.ClosePostOptionsEvent;
import com.synetro.android.events.ClusterSelectedEvent;
import com.synetro.android.events.ClusterSettingsUpdatedEvent;
import com.synetro.android.events.ContactsInvitedEvent;
import com.synetro.android.events.InvalidateOptionsMenuEvent;
import com.synetro.android.events.NotePostedEvent;
import com.synetro.android.events.PhotosSelectedEvent;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.events.RefreshClusterPhotosEvent;
import com.synetro.android.events.RefreshClustersListEvent;
import com.synetro.android.events.SetupEmptyClusterDetailEvent;
import com.synetro.android.events.UpdateClusterDetailActionbarEvent;
import com.synetro.android.events.UpdateClustersListActionbarEvent;
import com.synetro.android.events.UploadsCompletedEvent;
import com.synetro.android.fragments.AddMembersFragment;
import com.synetro.android.fragments.ClusterDetailFragment;
import com.synetro.android.fragments.ClusterMembersFragment;
import com.synetro.android.fragments.ClustersFragment;
import com.synetro.android.fragments.PostNoteFragment;
import com.synetro.android.fragments.ProfilePhotoFragment;
import com.synetro.android.models.AvatarUrls;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.Contact;
import com.synetro.android.models.Names;
import com.synetro.android.models.validators.ClusterValidator;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterDetailResponse;
import com.synetro.android.utils.AssetUploadTask;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Map;

/**
 * The launcher activity and the EventBus hub of the fragments: it shows the clusters list and
 * opens, on the fragments' events, a cluster, the note screen, the members screen, profiles and
 * the add-people screen, and sends what those screens collect to the server.
 * It is registered from onCreate to onDestroy, so uploads and requests that end while another
 * screen is in front are still answered.
 */
public class ClustersActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener {

    private static final String TAG = "ClustersActivity";
    private static final String CLUSTERS_FRAGMENT_TAG = ClustersFragment.class.getSimpleName();
    /**
     * Back-stack names; each sub-screen uses its tag as its back-stack entry name.
     */
    private static final String CLUSTER_DETAIL_TAG = ClusterDetailFragment.class.getSimpleName();
    private static final String POST_NOTE_TAG = PostNoteFragment.class.getSimpleName();
    private static final String ADD_MEMBERS_TAG = AddMembersFragment.class.getSimpleName();
    private static final String PROFILE_PHOTO_TAG = ProfilePhotoFragment.class.getSimpleName();
    private static final String SPACE_SETTINGS_TAG = ClusterMembersFragment.class.getSimpleName().concat("Settings");
    private static final String STATE_CURRENT_CLUSTER = "current_cluster";
    private static final String JSON_START = "://";
    private static final String JSON_NAME = "name";
    private static final String JSON_AVATAR = "avatar";
    private static final String JSON_USER_ID = "userid";

    /**
     * The screens that the fragments ask for by posting a constant. The constants have no bodies,
     * so the posted event's class is this enum.
     */
    public enum FRAGMENT_NAME {
        SETTINGS_FRAGMENT, POST_OPTIONS_FRAGMENT, SPACE_SETTINGS_FRAGMENT
    }

    private EventBus eventBus = EventBus.getDefault();
    /**
     * The open cluster: set when one is selected and refreshed by each ClusterSettingsUpdatedEvent;
     * null while the list is in front.
     */
    private Cluster currentCluster;
    /**
     * The open cluster's members from the last ClusterSettingsUpdatedEvent.
     */
    private ArrayList<ClusterMember> currentClusterMembers;
    private int lastBackStackCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clusters);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // The feed and grid tabs set a custom view without enabling it.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        FragmentManager fragmentManager = getPrimaryFragmentManager();
        fragmentManager.addOnBackStackChangedListener(this);
        lastBackStackCount = fragmentManager.getBackStackEntryCount();

        eventBus.register(this);

        // After a recreation the fragments come back by themselves, and so does the open cluster.
        if (savedInstanceState != null) {
            currentCluster = (Cluster) savedInstanceState.getSerializable(STATE_CURRENT_CLUSTER);
        } else {
            fragmentManager.beginTransaction()
                    .add(R.id.primary_fragment_container, new ClustersFragment(), CLUSTERS_FRAGMENT_TAG)
                    .commit();

            handleViewIntent(getIntent());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_CURRENT_CLUSTER, currentCluster);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleViewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        eventBus.unregister(this);
        getPrimaryFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    /**
     * @return the manager of the activity's main fragment stack (the list, a cluster, sub-screens)
     */
    public FragmentManager getPrimaryFragmentManager() {
        return getSupportFragmentManager();
    }

    /**
     * @return the open cluster, or null while the list is in front
     */
    public Cluster getCurrentCluster() {
        return currentCluster;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow of a cluster or a sub-screen goes back one screen.
        if (item.getItemId() == android.R.id.home && getPrimaryFragmentManager().getBackStackEntryCount() > 0) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restores the action bar of the screen that a back step returns to.
     */
    @Override
    public void onBackStackChanged() {
        FragmentManager fragmentManager = getPrimaryFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();

        if (count < lastBackStackCount) {
            if (count == 0) {
                currentCluster = null;
                currentClusterMembers = null;
                eventBus.post(new UpdateClustersListActionbarEvent());
            } else {
                String name = fragmentManager.getBackStackEntryAt(count - 1).getName();
                // The members screen of SPACE_SETTINGS sits over the cluster and shares its bar.
                if (CLUSTER_DETAIL_TAG.equals(name) || SPACE_SETTINGS_TAG.equals(name)) {
                    eventBus.post(new UpdateClusterDetailActionbarEvent());
                }
            }
        }
        lastBackStackCount = count;
    }

    private String getCurrentClusterId() {
        return currentCluster != null ? currentCluster.getId() : null;
    }

    /**
     * Opens a cluster in place of the list, on the back stack.
     */
    private void openCluster(Cluster cluster) {
        currentCluster = cluster;
        currentClusterMembers = null;

        String bannerUrl = cluster.getBannerImages() != null ? cluster.getBannerImages().getBanner() : null;
        Fragment fragment = ClusterDetailFragment.newInstance(cluster.getId(), cluster.getOwnerId(), true, bannerUrl,
                ClusterValidator.hasUnreadUpdates(cluster), cluster.getName(), cluster.getMembersCount(),
                cluster.getPhotosCount());

        getPrimaryFragmentManager().beginTransaction()
                .replace(R.id.primary_fragment_container, fragment, CLUSTER_DETAIL_TAG)
                .addToBackStack(CLUSTER_DETAIL_TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Lays a sub-screen over what is shown, on the back stack. The screen below keeps running.
     */
    public void attachSubScreen(Fragment fragment, String tag) {
        getPrimaryFragmentManager().beginTransaction()
                .add(R.id.primary_fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    /**
     * Closes the sub-screen with this tag (and anything above it) if it is open.
     */
    private void closeSubScreen(String tag) {
        FragmentManager fragmentManager = getPrimaryFragmentManager();
        if (fragmentManager.findFragmentByTag(tag) == null) {
            return;
        }
        try {
            fragmentManager.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (IllegalStateException e) {
            // After onSaveInstanceState the screen stays until the user goes back.
            Log.w(TAG, "Unable to close " + tag, e);
        }
    }

    private boolean isSubScreenOpen(String tag) {
        Fragment fragment = getPrimaryFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.isAdded();
    }

    /**
     * A comment-author link: {@code <package>.cluster://{"name":…, "avatar":…, "userid":…}} opens
     * that user's profile.
     */
    private void handleViewIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getDataString() == null) {
            return;
        }

        String data = intent.getDataString();
        int start = data.indexOf(JSON_START);
        if (start < 0) {
            return;
        }
        String json = data.substring(start + JSON_START.length());
        if (!json.trim().startsWith("{")) {
            json = Uri.decode(json);
        }

        try {
            Map<?, ?> values = ClusterApplication.getInstance().getMapper().readValue(json, Map.class);
            String userId = stringValue(values.get(JSON_USER_ID));
            if (userId == null) {
                return;
            }

            ClusterUser user = new ClusterUser();
            user.setId(userId);

            String name = stringValue(values.get(JSON_NAME));
            if (name != null) {
                Names names = new Names();
                names.setFullName(name);
                names.setShortName(name.split(" ")[0]);
                user.setNames(names);
            }

            String avatar = stringValue(values.get(JSON_AVATAR));
            if (avatar != null) {
                AvatarUrls avatarUrls = new AvatarUrls();
                avatarUrls.setSmall(avatar);
                avatarUrls.setLarge(avatar);
                user.setAvatarUrls(avatarUrls);
            }

            attachSubScreen(ProfilePhotoFragment.newInstance(user, getCurrentClusterId(), true), PROFILE_PHOTO_TAG);
        } catch (Exception e) {
            Log.w(TAG, "Unreadable profile link " + data, e);
        }
    }

    /**
     * @return the value as a string, or null when it is missing, empty or "null"
     */
    private static String stringValue(Object value) {
        if (value == null) {
            return null;
        }
        String text = value.toString().trim();
        return (text.length() == 0 || "null".equals(text)) ? null : text;
    }

    public void onEvent(ClusterSelectedEvent clusterSelectedEvent) {
        Cluster cluster = clusterSelectedEvent.getCluster();
        if (cluster == null) {
            return;
        }

        // A second selection of the cluster already open (for example a double tap) is ignored.
        Fragment shown = getPrimaryFragmentManager().findFragmentByTag(CLUSTER_DETAIL_TAG);
        if (shown != null && shown.isAdded() && cluster.getId() != null && cluster.getId().equals(getCurrentClusterId())) {
            return;
        }

        openCluster(cluster);
    }

    /**
     * Big tablets only (an empty list in the two-pane layout); phones have no detail pane.
     */
    public void onEvent(SetupEmptyClusterDetailEvent setupEmptyClusterDetailEvent) {
    }

    public void onEvent(ClusterSettingsUpdatedEvent clusterSettingsUpdatedEvent) {
        // Only for the open cluster: a detail answer that arrives after the user went back opens none.
        if (clusterSettingsUpdatedEvent.getCluster() != null
                && clusterSettingsUpdatedEvent.getCluster().getId().equals(getCurrentClusterId())) {
            currentCluster = clusterSettingsUpdatedEvent.getCluster();
            currentClusterMembers = clusterSettingsUpdatedEvent.getMembers();
        }
    }

    public void onEvent(FRAGMENT_NAME fragmentName) {
        switch (fragmentName) {
            case SETTINGS_FRAGMENT:
                ClusterUser user = ClusterApplication.getInstance().getCurrentUser();
                if (user != null) {
                    attachSubScreen(ProfilePhotoFragment.newInstance(user, getCurrentClusterId(), true),
                            PROFILE_PHOTO_TAG);
                }
                break;

            case POST_OPTIONS_FRAGMENT:
                if (currentCluster != null && !isSubScreenOpen(POST_NOTE_TAG)) {
                    // The note screen starts the photo chooser, so it sits in this activity's own
                    // manager, where onActivityResult reaches it.
                    attachSubScreen(PostNoteFragment.newInstance(currentCluster.getName(), true), POST_NOTE_TAG);
                }
                break;

            case SPACE_SETTINGS_FRAGMENT:
                if (currentCluster != null && !isSubScreenOpen(SPACE_SETTINGS_TAG)) {
                    ArrayList<ClusterMember> members = currentClusterMembers != null
                            ? currentClusterMembers : new ArrayList<ClusterMember>();
                    attachSubScreen(ClusterMembersFragment.newInstance(currentCluster.getId(), members, true, false),
                            SPACE_SETTINGS_TAG);
                }
                break;

            default:
                break;
        }
    }

    public void onEvent(AttachProfilePhotoFragmentEvent attachProfilePhotoFragmentEvent) {
        ProfilePhotoFragment fragment;
        if (attachProfilePhotoFragmentEvent.getClusterMember() != null) {
            fragment = ProfilePhotoFragment.newInstance(attachProfilePhotoFragmentEvent.getClusterMember(),
                    getCurrentClusterId(), attachProfilePhotoFragmentEvent.isAttachedDirectly());
        } else if (attachProfilePhotoFragmentEvent.getClusterUser() != null) {
            fragment = ProfilePhotoFragment.newInstance(attachProfilePhotoFragmentEvent.getClusterUser(),
                    getCurrentClusterId(), attachProfilePhotoFragmentEvent.isAttachedDirectly());
        } else {
            return;
        }
        attachSubScreen(fragment, PROFILE_PHOTO_TAG);
    }

    public void onEvent(AttachCreateClusterChooseFragmentEvent attachCreateClusterChooseFragmentEvent) {
        if (!isSubScreenOpen(ADD_MEMBERS_TAG)) {
            // No arguments: the create-cluster mode.
            attachSubScreen(new AddMembersFragment(), ADD_MEMBERS_TAG);
        }
    }

    public void onEvent(ClosePostOptionsEvent closePostOptionsEvent) {
        closeSubScreen(POST_NOTE_TAG);
    }

    public void onEvent(InvalidateOptionsMenuEvent invalidateOptionsMenuEvent) {
        invalidateOptionsMenu();
    }

    public void onEvent(NotePostedEvent notePostedEvent) {
        String clusterId = getCurrentClusterId();
        if (clusterId == null) {
            return;
        }

        new SendNoteRequest(clusterId, notePostedEvent.getNote(), notePostedEvent.getFontSize())
                .post(new ApiRequest.ApiResponseListener() {
                    @Override
                    public void onSuccess(ApiResponse result) {
                        closeSubScreen(POST_NOTE_TAG);
                        // The open cluster reloads, and now has content for the invite prompt.
                        eventBus.post(new RefreshClusterPhotosEvent(1));
                        eventBus.post(new CheckShowInviteNowDialogEvent());
                    }

                    @Override
                    public void onFailure(ApiResponse result) {
                        Toast.makeText(ClustersActivity.this, R.string.screens_note_failed, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public void onEvent(PhotosSelectedEvent photosSelectedEvent) {
        String clusterId = getCurrentClusterId();
        if (clusterId == null || photosSelectedEvent.getPhotos() == null) {
            return;
        }

        // The task posts the progress, the completions and RefreshClusterPhotosEvent itself.
        new AssetUploadTask(this, clusterId, photosSelectedEvent.getPhotos()).start();
        closeSubScreen(POST_NOTE_TAG);
    }

    public void onEventMainThread(UploadsCompletedEvent uploadsCompletedEvent) {
        if (uploadsCompletedEvent.getUpload_type() == AssetUploadTask.UPLOAD_TYPE.PHOTO_THUMBNAIL) {
            eventBus.post(new CheckShowInviteNowDialogEvent());
        }
    }

    public void onEvent(ContactsInvitedEvent contactsInvitedEvent) {
        if (contactsInvitedEvent.isCreatingCluster()) {
            createCluster(contactsInvitedEvent.getContacts(), contactsInvitedEvent.getMessage());
        } else if (contactsInvitedEvent.isSkipped()) {
            closeSubScreen(ADD_MEMBERS_TAG);
        } else {
            inviteContacts(contactsInvitedEvent.getContacts(), contactsInvitedEvent.getMessage());
        }
    }

    /**
     * Invites the contacts to the open cluster, then closes the add-people screen and has the
     * cluster reload its members.
     */
    private void inviteContacts(ArrayList<Contact> contacts, String message) {
        String clusterId = getCurrentClusterId();
        if (clusterId == null || contacts == null) {
            return;
        }

        new InviteContactsRequest(clusterId, contacts, message).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                closeSubScreen(ADD_MEMBERS_TAG);
                eventBus.post(new RefreshClusterDetailsEvent());
            }

            @Override
            public void onFailure(ApiResponse result) {
                Toast.makeText(ClustersActivity.this, R.string.screens_invite_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Creates a cluster for the signed-in user with these contacts (none when skipped), then closes
     * the add-people screen, reloads the list and opens the new cluster.
     */
    private void createCluster(ArrayList<Contact> contacts, String message) {
        ArrayList<Contact> invited = contacts != null ? contacts : new ArrayList<Contact>();
        String invitationMessage = message != null ? message : "";

        new CreateClusterRequest(invited, invitationMessage).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                closeSubScreen(ADD_MEMBERS_TAG);
                eventBus.post(new RefreshClustersListEvent());

                ClusterDetailResponse response = (ClusterDetailResponse) result.getDeserializedResult();
                if (response != null && response.getCluster() != null) {
                    eventBus.post(new ClusterSelectedEvent(response.getCluster(), false));
                }
            }

            @Override
            public void onFailure(ApiResponse result) {
                Toast.makeText(ClustersActivity.this, R.string.screens_create_cluster_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
