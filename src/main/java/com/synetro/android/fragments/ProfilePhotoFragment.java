/*
 * Shows one person's profile: a circular avatar, their name and four activity stats fetched from
 * the server. A factory stores either a ClusterMember or a ClusterUser in the arguments, plus a
 * cluster id and an attached-directly flag. onCreate turns the flag into the darkening fields.
 * onActivityCreated runs once the view exists: it reads whichever model is present, binds the
 * views, fills photo and name at once, then requests stats asynchronously and fills the stat
 * labels on success. The post button is toggled over the event bus when the sub view is inflated
 * and again when the view is destroyed.
 */
package com.synetro.android.fragments;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synetro.android.R;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterUserStatsRequest;
import com.synetro.android.events.TogglePostButtonEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.UserStats;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterUserStatsResponse;
import com.synetro.android.utils.CropCircleTransformation;
import com.synetro.android.utils.RelativeTimeCalculator;
import com.synetro.android.utils.Utils;
import com.squareup.picasso.Picasso;

public class ProfilePhotoFragment extends TabletFragment {
	
	/**
	 * Argument keys. Each factory stores only one of CLUSTER_MEMBER or CLUSTER_USER, so the two
	 * are alternatives.
	 */
	private static final String CLUSTER_MEMBER 		= "cluster_member";
	private static final String CLUSTER_USER 		= "cluster_user";
	private static final String CLUSTER_ID 			= "cluster_id";
	private static final String ATTACHED_DIRECTLY	= "attached_directly";
	
	private ProgressBar loadingSpinner;
	private ImageView profilePhoto;
	private TextView profileName;
	
	private TextView lastVisitedStat;
	private TextView photosLikedStat;
	private TextView commentsStat;
	private TextView viewedPhotosStat;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean attachedDirectly = false;
		Bundle args = getArguments();
		if (args != null) {
			attachedDirectly = args
					.getBoolean(ATTACHED_DIRECTLY);
		}
		// The two fields are opposites. Attached directly gives shouldDarkenBackground true and
		// hasDarkened false. A missing argument or bundle reads as false and gives the reverse.
		hasDarkened = !attachedDirectly;
		shouldDarkenBackground = attachedDirectly;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Fetch the member's name
		String 	clusterUserId 		= null;
		String 	clusterId			= null;
		String 	name 				= null;
		String 	profilePhotoUrl 	= null;
		Bundle 	args 				= getArguments();
		if (args != null) {
			
			// If receiving directly from ClusterMember
			if (args.containsKey(CLUSTER_MEMBER)) {
				
				ClusterMember clusterMember = (ClusterMember) args
						.getSerializable(CLUSTER_MEMBER);
				
				if (clusterMember != null) {
					
					clusterUserId = clusterMember.getUserId();
					if (clusterMember.getNames() != null) {
						name = clusterMember.getNames().getFullName();
					}
					if (clusterMember.getAvatarUrls() != null) {
						profilePhotoUrl = clusterMember.getAvatarUrls().getLarge();
					}
				}
			}
			// Else if receiving directly from ClusterUser
			else if (args.containsKey(CLUSTER_USER)) {
				
				ClusterUser clusterUser = (ClusterUser) args
						.getSerializable(CLUSTER_USER);
				
				if (clusterUser != null) {
					
					clusterUserId = clusterUser.getId();
					if (clusterUser.getNames() != null) {
						name = clusterUser.getNames().getFullName();
					}
					
					if (clusterUser.getAvatarUrls() != null) {
						profilePhotoUrl = clusterUser.getAvatarUrls().getLarge();
					}
				}
			}
			
			// The cluster id is read whichever model was supplied.
			clusterId = args.getString(CLUSTER_ID);
		}
		
		// This must run before the loaders below, since they write to the view fields it assigns.
		// It also needs getView(), which is why this work happens here and not in onCreate.
		initializeViews();
		
		loadPhoto(profilePhotoUrl);
		loadName(name);
		// This is asynchronous: the stat labels keep their layout text until the response arrives,
		// and keep it for good if the request fails.
		fetchUserStats(clusterUserId, clusterId);
	}
	
	@Override
	protected void setupTabletUI() {
		super.setupTabletUI();
		// In the tablet layout the dialog's own action bar row is hidden.
		getView().findViewById(R.id.dialog_actionbar_container).setVisibility(View.GONE);
	}
	
	@Override
	protected void setupActionbar() {
		// Clearing the container padding and hiding the activity's action bar let the profile fill
		// the whole area.
		getView().findViewById(R.id.child_fragment_container).setPadding(0, 0, 0, 0);
		getActivity().getActionBar().hide();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared first, so no items from the host remain while this fragment is
		// shown.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	// Required empty constructor
	public ProfilePhotoFragment() {
	}
	
	public static ProfilePhotoFragment newInstance(ClusterMember clusterMember,
			String clusterId, boolean attachedDirectly) {
		
		ProfilePhotoFragment profilePhotoFragment = new ProfilePhotoFragment();
		
		Bundle args = new Bundle();
		// The bundle is attached before it is filled. The fragment keeps the same Bundle object,
		// so the puts below still reach it.
		profilePhotoFragment.setArguments(args);
		
		args.putSerializable(CLUSTER_MEMBER, clusterMember);
		args.putString(CLUSTER_ID, clusterId);
		args.putBoolean(ATTACHED_DIRECTLY, attachedDirectly);
		
		return profilePhotoFragment;
	}
	
	public static ProfilePhotoFragment newInstance(ClusterUser clusterUser,
			String clusterId, boolean attachedDirectly) {
		
		ProfilePhotoFragment profilePhotoFragment = new ProfilePhotoFragment();
		
		Bundle args = new Bundle();
		profilePhotoFragment.setArguments(args);
		
		args.putSerializable(CLUSTER_USER, clusterUser);
		args.putString(CLUSTER_ID, clusterId);
		args.putBoolean(ATTACHED_DIRECTLY, attachedDirectly);
		
		return profilePhotoFragment;
	}
	
	private void initializeViews() {
		View v = getView();
		
		// Passing null still marks the root clickable and long-clickable in Android, so touches on
		// empty space are absorbed here instead of reaching views underneath.
		v.setOnClickListener(null);
		v.setOnLongClickListener(null);
		
		loadingSpinner = (ProgressBar) v.findViewById(R.id.loading_spinner);
		profilePhoto = (ImageView) v.findViewById(R.id.profile_photo);
		profileName = (TextView) v.findViewById(R.id.profile_name);
		
		lastVisitedStat = (TextView) v.findViewById(R.id.last_visited_stat);
		photosLikedStat = (TextView) v.findViewById(R.id.photos_liked_stat);
		commentsStat = (TextView) v.findViewById(R.id.comments_stat);
		viewedPhotosStat = (TextView) v.findViewById(R.id.viewed_photos_stat);
	}
	
	@Override
	protected View getSubView() {
		// Pairs with the (false, true) event posted in onDestroyView, so the post button state is
		// restored when this screen goes away.
		eventBus.post(new TogglePostButtonEvent(true));
		return LayoutInflater.from(context).inflate(
				R.layout.fragment_profile_photo, null);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		eventBus.post(new TogglePostButtonEvent(false, true));
	}
	
	private void fetchUserStats(String clusterUserId, String clusterId) {
		GetClusterUserStatsRequest getClusterUserStatsRequest = new GetClusterUserStatsRequest(
				clusterId, clusterUserId);
		getClusterUserStatsRequest.get(new ApiRequest.ApiResponseListener() {
			@Override
			public void onSuccess(ApiResponse response) {
				
				ClusterUserStatsResponse clusterUserStatsResponse = 
						(ClusterUserStatsResponse) response.getDeserializedResult();
				// Only the stats part of the response is used. The cast assumes the request
				// deserializes into ClusterUserStatsResponse.
				loadUserStats(clusterUserStatsResponse.getStats());
			}
			
			@Override
			public void onFailure(ApiResponse result) {
			}
		});
	}
	
	private void loadUserStats(UserStats userStats) {
		// The last visit time becomes relative text. The counts are converted with String.valueOf,
		// so a numeric count is never taken by setText as a resource id.
		lastVisitedStat.setText(RelativeTimeCalculator
				.calculateRelativeTime(userStats.getLastVisitTime()));
		
		photosLikedStat.setText(String.valueOf(userStats.getFavoritesCount()));
		
		commentsStat.setText(String.valueOf(userStats.getCommentsCount()));
		
		viewedPhotosStat.setText(String.valueOf(userStats.getViewedPhotosCount()));
	}
	
	private void loadPhoto(String profilePhotoUrl) {
		
		if (profilePhotoUrl != null) {
			Picasso.with(context)
					.load(profilePhotoUrl)
					.transform(new CropCircleTransformation(profilePhotoUrl))
					.into(profilePhoto);
		}
		else {
			// A null URL falls back to the bundled no-avatar drawable, cropped into the same
			// circle as a real photo.
			Picasso.with(context)
					.load(R.drawable.ic_no_avatar)
					.transform(
							new CropCircleTransformation(
									"ic_no_avatar")).into(profilePhoto);
		}
	}
	
	private void loadName(String name) {
		if (name != null) {
			profileName.setText(name);
		}
		else {
			profileName.setText("Unknown");
		}
	}
	
	/**
	 * Blurs the first bitmap passed to execute() on a background thread, using Utils.fastblur with
	 * 10 as its second argument. onPostExecute only defers to the superclass.
	 */
	class BlurImageTask extends AsyncTask<Bitmap, Bitmap, Bitmap> {
		
		@Override
		protected Bitmap doInBackground(Bitmap... args) {
			return Utils.fastblur(args[0], 10);
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
		}
	}
}
