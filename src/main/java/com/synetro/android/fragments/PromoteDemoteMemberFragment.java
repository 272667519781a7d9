/*
 * Settings screen for one cluster member: it shows their name, marks them as admin or member, and
 * offers removal. The role comes from the member's permission strings. Holding DEMOTE_ADMIN means
 * they are an admin now, and holding PROMOTE_ADMIN means they can be promoted. Taps on the two
 * role rows send promote or demote requests and move the check marks right away. On success the
 * permission string is swapped, so later taps and checks see the new role. Removal goes through a
 * ConfirmationDialog tagged 40. The positive click comes back through onEvent, sends the removal
 * request, then posts a refresh and navigates back.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.DemoteAdminRequest;
import com.synetro.android.api.PromoteAdminRequest;
import com.synetro.android.api.RemoveMemberRequest;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.RefreshClusterDetailsEvent;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.responses.ApiResponse;

import java.util.ArrayList;

public class PromoteDemoteMemberFragment extends TabletFragment {
	
	private static final String CLUSTER_ID		 	= "cluster_id";	
	private static final String CLUSTER_MEMBER		= "cluster_member";
	
	private TextView memberName;
	
	private View adminCheckMark;
	private View adminSelection;
	private View memberSelection;
	private View memberCheckMark;
	private View removeMember;
	
	private String clusterId;
	private ClusterMember clusterMember;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered from onCreate to onDestroy, so onEvent can receive the dialog's button click
		// even when no view exists.
		eventBus.register(this);
		actionbarTitleResource = R.string.settings;
		hasDarkened = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		eventBus.unregister(this);
	}
	
	// Required empty constructor
	public PromoteDemoteMemberFragment() {
	}
	
	public static PromoteDemoteMemberFragment newInstance(
			String clusterId, ClusterMember clusterMember) {
		PromoteDemoteMemberFragment promoteDemoteMemberFragment = new PromoteDemoteMemberFragment();
		
		Bundle args = new Bundle();
		args.putString(CLUSTER_ID, clusterId);
		args.putSerializable(CLUSTER_MEMBER, clusterMember);
		// Unlike ProfilePhotoFragment, the bundle is filled before it is attached.
		promoteDemoteMemberFragment.setArguments(args);
		return promoteDemoteMemberFragment;
	}
	
	@Override
	protected View getSubView() {
		eventBus.post(new TogglePostButtonEvent(true));
		return LayoutInflater.from(context).inflate(
				R.layout.fragment_promote_demote_member, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Deserialize the member to display
		Bundle args = getArguments();
		if (args != null) {
			clusterMember = (ClusterMember) args.getSerializable(CLUSTER_MEMBER);
			clusterId = args
					.getString(CLUSTER_ID);
		}
		
		// Load the member's views
		initializeViews();
		setupListeners();
		setupDetails();
	}
	
	private void initializeViews() {
		View v = getView();
		
		memberName = (TextView) v.findViewById(R.id.member_name);
		adminCheckMark = v.findViewById(R.id.admin_check);
		adminSelection = v.findViewById(R.id.admin_selection);
		memberSelection = v.findViewById(R.id.member_selection);
		memberCheckMark = v.findViewById(R.id.member_check);
		removeMember = v.findViewById(R.id.remove_member);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		eventBus.post(new TogglePostButtonEvent(false, true));
	}
	
	private void setupListeners() {
		adminSelection.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				promoteAdmin();
			}
		});
		
		memberSelection.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				demoteAdmin();
			}
		});
		
		removeMember.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				confirmRemoveMember();
			}
		});
	}
	
	private void setupDetails() {
		
		// The name is set only when both the member and its names exist. Otherwise the layout's
		// text stays.
		if (clusterMember != null && clusterMember.getNames() != null) {
			memberName.setText(clusterMember.getNames().getFullName());
		}
		
		ArrayList<String> permissions = clusterMember.getPermissions();
		if (permissions != null) {
			// Example: a list holding DEMOTE_ADMIN and REMOVE shows the admin check and the remove
			// row. A list holding only PROMOTE_ADMIN shows the member check and hides remove. With
			// a null list, the check marks and the remove row keep their layout defaults.
			if (permissions.contains(ClusterMember.ClusterMemberPermissions.DEMOTE_ADMIN.getValue())) {
				setAsAdmin();
			}
			else {
				setAsMember();
			}
			
			if (permissions.contains(ClusterMember.ClusterMemberPermissions.REMOVE.getValue())) {
				removeMember.setVisibility(View.VISIBLE);
			}
			else {
				removeMember.setVisibility(View.GONE);
			}
		}
	}
	
	private void setAsAdmin() {
		// INVISIBLE rather than GONE keeps the check mark's space, so the rows do not shift when
		// the role flips.
		adminCheckMark.setVisibility(View.VISIBLE);
		memberCheckMark.setVisibility(View.INVISIBLE);
	}
	
	private void setAsMember() {
		adminCheckMark.setVisibility(View.INVISIBLE);
		memberCheckMark.setVisibility(View.VISIBLE);
	}
	
	private void promoteAdmin() {
		// The request is sent only while PROMOTE_ADMIN is held. After a success the permission is
		// swapped, so repeated taps send nothing more. The check mark moves when the request is
		// sent, and moves back when it fails.
		if (clusterMember.getPermissions() != null && clusterMember.getPermissions().contains(ClusterMember.ClusterMemberPermissions.PROMOTE_ADMIN.getValue())) {
			setAsAdmin();
			
			PromoteAdminRequest promoteAdminRequest = new PromoteAdminRequest(
					clusterId, clusterMember.getUserId());
			promoteAdminRequest.post(new ApiRequest.ApiResponseListener() {
				
				@Override
				public void onSuccess(ApiResponse response) {
					removePromotePermission();
				}
				
				@Override
				public void onFailure(ApiResponse result) {
					setAsMember();
					Toast.makeText(
							context,
							"We ran into an issue promoting this member. Please try again.",
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	private void demoteAdmin() {
		// Mirrors promoteAdmin: a request goes out only while DEMOTE_ADMIN is held. The member
		// check shows immediately, and the admin check returns if the request fails.
		if (clusterMember.getPermissions() != null && clusterMember.getPermissions().contains(ClusterMember.ClusterMemberPermissions.DEMOTE_ADMIN.getValue())) {
			setAsMember();
			
			DemoteAdminRequest demoteAdminRequest = new DemoteAdminRequest(
					clusterId, clusterMember.getUserId());
			demoteAdminRequest.post(new ApiRequest.ApiResponseListener() {
				
				@Override
				public void onSuccess(ApiResponse response) {
					removeDemotePermission();
				}
				
				@Override
				public void onFailure(ApiResponse result) {
					setAsAdmin();
					Toast.makeText(
							context,
							"We ran into an issue demoting this member. Please try again.",
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * Edits the member's own list in place. remove drops the first matching entry and add appends.
	 * For example, [PROMOTE_ADMIN, REMOVE] becomes [REMOVE, DEMOTE_ADMIN], so the next tap on the
	 * member row passes demoteAdmin's check.
	 */
	private void removePromotePermission() {
		ArrayList<String> permissions = clusterMember.getPermissions();
		if (permissions != null && permissions.contains(ClusterMember.ClusterMemberPermissions.PROMOTE_ADMIN.getValue())) {
			permissions.remove(ClusterMember.ClusterMemberPermissions.PROMOTE_ADMIN.getValue());
			permissions.add(ClusterMember.ClusterMemberPermissions.DEMOTE_ADMIN.getValue());
		}
	}
	
	/**
	 * The reverse swap. For example, [DEMOTE_ADMIN] becomes [PROMOTE_ADMIN], which re-enables
	 * promotion.
	 */
	private void removeDemotePermission() {
		ArrayList<String> permissions = clusterMember.getPermissions();
		if (permissions != null && permissions.contains(ClusterMember.ClusterMemberPermissions.DEMOTE_ADMIN.getValue())) {
			permissions.remove(ClusterMember.ClusterMemberPermissions.DEMOTE_ADMIN.getValue());
			permissions.add(ClusterMember.ClusterMemberPermissions.PROMOTE_ADMIN.getValue());
		}
	}
	
	private void confirmRemoveMember() {
		// The 40 passed here comes back as the event's request code and must match the case in
		// onEvent, or confirming does nothing.
		ConfirmationDialog dialog = ConfirmationDialog.newInstance(
				resources.getString(R.string.remove_x_member,
						clusterMember.getNames().getFullName()), resources
						.getString(R.string.remove), resources
						.getString(R.string.cancel),
				40);
		// If the dialog cannot be shown, the tap simply has no effect and no removal is sent.
		try {
			dialog.show(getFragmentManager(), "ConfirmationDialog");
		} catch (Exception e) {
			// Ignored
		}
	}
	
	private void removeMemberRequest() {
		
		RemoveMemberRequest removeMemberRequest = new RemoveMemberRequest(
				clusterId, clusterMember.getUserId(), null);
		removeMemberRequest.post(new ApiRequest.ApiResponseListener() {
			
			@Override
			public void onSuccess(ApiResponse response) {
				removeMember();
			}
			
			@Override
			public void onFailure(ApiResponse result) {
				Toast.makeText(
						context,
						"We ran into an issue removing this member. Please try again.",
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public void onEvent(
			ConfirmationButtonClickedEvent confirmationButtonClickedEvent) {
		
		ConfirmationButtonClickedEvent.SelectedButton selectedButton = confirmationButtonClickedEvent.getSelectedButton();
		// Every registered subscriber may receive this event, so both the positive button and
		// request code 40 are required. Clicks from other dialogs or the negative button are
		// ignored.
		if (selectedButton == ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON) {
			int requestCode = confirmationButtonClickedEvent.getRequestCode();
			switch (requestCode) {
				case 40:
					removeMemberRequest();
					break;
			}
		}
	}
	
	private void removeMember() {
		// The refresh is posted before going back, so the screen underneath can reload its member
		// list. The null check skips navigation when the fragment has no context, and the context
		// is cast to Activity for onBackPressed.
		eventBus.post(new RefreshClusterDetailsEvent());
		
		if (context != null) {
			((Activity) context).onBackPressed();
		}
	}
}
