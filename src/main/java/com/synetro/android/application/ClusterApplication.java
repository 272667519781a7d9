package com.synetro.android.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetCurrentUserRequest;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.responses.ApiResponse;

import java.util.Map;

/**
 * The application singleton. It holds the JSON mapper and the app's preferences, and knows the
 * signed-in user: the preference {@code cluster_user_id}, seeded from
 * {@code R.string.default_user_id} when empty.
 */
public class ClusterApplication extends Application {

    private static final String TAG = "ClusterApplication";
    private static final String PREFERENCES_NAME = "cluster_preferences";
    private static final String PREF_CLUSTER_USER_ID = "cluster_user_id";

    /**
     * The tabs a cluster can show. {@link ApplicationConstants#TabFragmentSet} picks the ones
     * shown and their order.
     */
    public enum TAB_FRAGMENTS {
        FEED_FRAGMENT, GRID_FRAGMENT, MAP_FRAGMENT, ACTIVITY_FRAGMENT, MILESTONE_FRAGMENT, MEMBERS_FRAGMENT
    }

    /**
     * The build flavors. Only the presence of one is read (PostNoteFragment).
     */
    public enum PRODUCT_FLAVOR {
        DEFAULT
    }

    private static ClusterApplication instance;

    private ObjectMapper mapper;
    /**
     * The signed-in user as the server knows it, once loaded.
     */
    private ClusterUser user;

    public static ClusterApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        SharedPreferences preferences = getApplicationPreferences();
        String userId = preferences.getString(PREF_CLUSTER_USER_ID, null);
        if (userId == null || userId.length() == 0) {
            preferences.edit().putString(PREF_CLUSTER_USER_ID, getString(R.string.default_user_id)).commit();
        }

        new GetCurrentUserRequest().get(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                user = (ClusterUser) result.getDeserializedResult();
            }

            @Override
            public void onFailure(ApiResponse result) {
            }
        });
    }

    /**
     * The JSON mapper. Unknown properties are ignored.
     */
    public synchronized ObjectMapper getMapper() {
        if (mapper == null) {
            mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return mapper;
    }

    public SharedPreferences getApplicationPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The signed-in user, or null when the preference {@code cluster_user_id} is empty. Until the
     * server has answered, only the id is known.
     */
    public ClusterUser getCurrentUser() {
        String userId = getApplicationPreferences().getString(PREF_CLUSTER_USER_ID, null);
        if (userId == null || userId.length() == 0) {
            return null;
        }
        if (this.user != null && userId.equals(this.user.getId())) {
            return this.user;
        }
        ClusterUser user = new ClusterUser();
        user.setId(userId);
        return user;
    }

    /**
     * Records an analytics event. Here it is written to the log.
     */
    public void trackEvent(String name, Map<String, String> properties) {
        Log.i(TAG, "Event: " + name + (properties != null ? " " + properties : ""));
    }

    /**
     * True while a video upload runs. The app uploads photos only (AssetUploadTask), so no
     * video upload is ever in progress.
     */
    public boolean isVideoUploadInProgress() {
        return false;
    }
}
