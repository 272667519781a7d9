/*
 * Shows a join request for a cluster. onCreate takes the cluster id and the requested flag from
 * the arguments, and a saved state overrides the flag; onCreateView then shows either the button
 * or the requested message based on that flag. A tap disables the button and shows progress while
 * RequestClusterAccessRequest posts. Success sets the flag, updates the views if they still exist
 * and calls the parent fragment's listener, while failure re-enables the button and shows a toast.
 * onSaveInstanceState keeps the flag across recreation.
 */
package com.synetro.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.RequestClusterAccessRequest;
import com.synetro.android.responses.ApiResponse;

/**
 * Shown by ClusterDetailFragment for a cluster the user is not a member of: a message and a
 * "Request to join" button. After a request it shows the requested state and tells its parent.
 */
public class ClusterAccessFragment extends Fragment {

    private static final String CLUSTER_ID = "cluster_id";
    private static final String HAS_REQUESTED_ACCESS = "has_requested_access";

    /**
     * Told once the request to join was sent (ClusterDetailFragment implements it).
     */
    public interface AccessRequestedListener {
        /**
         * Called only after a successful request, and only when the parent fragment implements
         * this interface; a host activity that implements it is not told.
         */
        void onAccessRequested();
    }

    private String clusterId;
    private boolean hasRequestedAccess;
    private Button requestAccessButton;
    private View accessRequested;
    private View accessProgress;

    public static ClusterAccessFragment newInstance(String clusterId, boolean hasRequestedAccess) {
        ClusterAccessFragment fragment = new ClusterAccessFragment();
        Bundle args = new Bundle();
        args.putString(CLUSTER_ID, clusterId);
        args.putBoolean(HAS_REQUESTED_ACCESS, hasRequestedAccess);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            clusterId = args.getString(CLUSTER_ID);
            hasRequestedAccess = args.getBoolean(HAS_REQUESTED_ACCESS);
        }
        if (savedInstanceState != null) {
            // The saved value wins because the argument still holds the state from before any
            // request made here; the argument value is the fallback when the key is missing.
            hasRequestedAccess = savedInstanceState.getBoolean(HAS_REQUESTED_ACCESS, hasRequestedAccess);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cluster_access, container, false);
        requestAccessButton = (Button) view.findViewById(R.id.request_access_button);
        accessRequested = view.findViewById(R.id.access_requested);
        accessProgress = view.findViewById(R.id.access_progress);

        requestAccessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAccess();
            }
        });

        // Applied on every view creation, so a view rebuilt after a successful request shows the
        // requested message rather than the button.
        showRequestedState(hasRequestedAccess);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(HAS_REQUESTED_ACCESS, hasRequestedAccess);
    }

    private void showRequestedState(boolean requested) {
        requestAccessButton.setVisibility(requested ? View.GONE : View.VISIBLE);
        accessRequested.setVisibility(requested ? View.VISIBLE : View.GONE);
    }

    private void requestAccess() {
        // Disabled first so that repeated taps cannot send several requests while one is still
        // running.
        requestAccessButton.setEnabled(false);
        accessProgress.setVisibility(View.VISIBLE);

        new RequestClusterAccessRequest(clusterId).post(new ApiRequest.ApiResponseListener() {
            @Override
            public void onSuccess(ApiResponse result) {
                // Set before the view check so that a later onCreateView or onSaveInstanceState
                // sees the requested state even if the views were gone.
                hasRequestedAccess = true;
                // The views are gone if the user left while the request ran.
                if (getView() != null) {
                    accessProgress.setVisibility(View.GONE);
                    showRequestedState(true);
                }
                // getParentFragment returns null for a fragment hosted directly by an activity,
                // and instanceof is false for null, so the callback is skipped in that case.
                if (getParentFragment() instanceof AccessRequestedListener) {
                    ((AccessRequestedListener) getParentFragment()).onAccessRequested();
                }
            }

            @Override
            public void onFailure(ApiResponse result) {
                // On failure the button stays visible, and re-enabling it lets the user try again.
                if (getView() != null) {
                    accessProgress.setVisibility(View.GONE);
                    requestAccessButton.setEnabled(true);
                }
                // A detached fragment has no activity to build a toast with, so the message is
                // dropped.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.screens_request_access_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
