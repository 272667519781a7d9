/*
 * Shows the user's clusters in a list. A serialized copy is read from the cache directory first,
 * then the server's list replaces it and is written back to the cache. The fragment registers on
 * the EventBus in onCreate, binds views in onCreateView, and sets up the action bar, tab bar,
 * button listener and adapter in onActivityCreated; onResume then loads the list. Clicking an
 * unverified row opens a confirmation dialog whose positive answer returns as a
 * ConfirmationButtonClickedEvent with request code 20 and resends the email. Clicking a cluster
 * posts a ClusterSelectedEvent, directly on big tablets and after a slide animation elsewhere.
 */
package com.synetro.android.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.adapters.ClusterAdapter;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterListRequest;
import com.synetro.android.api.ResendEmailVerification;
import com.synetro.android.application.ApplicationConstants;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.ConfirmationDialog;
import com.synetro.android.events.AttachCreateClusterChooseFragmentEvent;
import com.synetro.android.events.ClusterSelectedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent;
import com.synetro.android.events.RefreshClustersListEvent;
import com.synetro.android.events.SetupEmptyClusterDetailEvent;
import com.synetro.android.events.UpdateClustersListActionbarEvent;
import com.synetro.android.models.Cluster;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterListReponse;
import com.synetro.android.utils.StringUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ClustersFragment extends Fragment {
	
	/**
	 * Registration in onCreate and unregistration in onDestroy bound the period in which the
	 * onEvent methods below receive posts.
	 */
	private EventBus eventBus = EventBus.getDefault();
	
	@InjectView(R.id.clusters_list) ListView clustersList;
	@InjectView(R.id.create_new_space_container) 	View createNewSpaceContainer;
	@InjectView(R.id.loading_spinner) 				ProgressBar loadingSpinner;
	@InjectView(R.id.empty_clusters_container) 		RelativeLayout emptyClustersContainer;
    @InjectView(R.id.create_new_space) 				View createNewSpaceButton;
    @InjectView(R.id.navigation_bar) 				View navigationBar;
    @InjectView(R.id.fourth_tab) 					View fourthTab;
    @InjectView(R.id.first_tab_icon) 				ImageView firstTabIcon;
    @InjectView(R.id.second_tab_icon) 				ImageView secondTabIcon;
    @InjectView(R.id.third_tab_icon) 				ImageView thirdTabIcon;
    @InjectView(R.id.fourth_tab_icon) 				ImageView fourthTabIcon;
    
    private Context context;
	private ClusterAdapter clusterAdapter;
	/**
	 * Starts empty rather than null, so loadClusters can check its size before any load. Cache
	 * reads and server answers replace the whole list.
	 */
	private ArrayList<Cluster> clusters = new ArrayList<Cluster>();
	/**
	 * Keyed by the email address to verify, as the click handler reads the keys.
	 */
	private LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters = new LinkedHashMap<String, ArrayList<Cluster>>();
	/**
	 * First visible row, saved in onPause and restored in onResume and loadClusters; getClusters
	 * resets it to 0 when the server list grows.
	 */
	private int listIndex = 0;
	private final static String CLUSTER_LIST="clusterList";
	/**
	 * Static and assigned in onActivityCreated, so every method that reads it depends on that
	 * having run at least once.
	 */
	private static Resources resources;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		context = getActivity();
		resources = getResources();
		
		// The custom action bar title is set only on devices where the isBigTablet resource is
		// false.
		if (!resources.getBoolean(R.bool.isBigTablet)) {
			
			setActionbarInfo();
		}
		
		// The tab bar stays hidden until animateTabBar shows it during a cluster transition.
		navigationBar.setVisibility(View.GONE);
		
		initializeTransitionNavBar();
		
		setupListeners();

		initializeClustersList();
	}
	
	/**
	 * Reads the first three entries of TabFragmentSet unconditionally, so it needs at least three.
	 * A fourth icon is set only when a fourth entry exists; otherwise the whole fourth tab is
	 * hidden.
	 */
	private void initializeTransitionNavBar() {
		int firstTabDrawable = ApplicationConstants.TabIcons.get(ApplicationConstants.TabFragmentSet[0]);
		firstTabIcon.setImageResource(firstTabDrawable);
		
		int secondTabDrawable = ApplicationConstants.TabIcons.get(ApplicationConstants.TabFragmentSet[1]);
		secondTabIcon.setImageResource(secondTabDrawable);
		
		int thirdTabDrawable = ApplicationConstants.TabIcons.get(ApplicationConstants.TabFragmentSet[2]);
		thirdTabIcon.setImageResource(thirdTabDrawable);
		
		int totalTabSize = ApplicationConstants.TabFragmentSet.length;
		
		if(totalTabSize > 3) {
			int fourthTabDrawable = ApplicationConstants.TabIcons.get(ApplicationConstants.TabFragmentSet[3]);
			fourthTabIcon.setImageResource(fourthTabDrawable);
		} else {
			fourthTab.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		eventBus.register(this);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onDestroy() {
		
		eventBus.unregister(this);
		
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
	}
	
	/**
	 * Sets the action bar information for this view
	 */
	private void setActionbarInfo() {
		
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.show();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		// context can still be null when UpdateClustersListActionbarEvent arrives before
		// onActivityCreated has run.
		if (context == null) {
			
			context = getActivity();
		}
		
		View v = LayoutInflater.from(context).inflate(R.layout.actionbar_cluster_detail, null);
		
		TextView actionbarTitleView = (TextView)v.findViewById(R.id.actionbar_title);
		actionbarTitleView.setAlpha(1);
		actionBar.setCustomView(v);
		actionbarTitleView.setText(R.string.your_spaces);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_clusters, container, false);
		
		ButterKnife.inject(this, view);
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
	    // Clearing first removes items already in the menu, so only the items from R.menu.main are
	    // shown.
	    menu.clear();
	    inflater.inflate(R.menu.main, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch(item.getItemId()) {
			
			case R.id.action_profile:
				
				// Posts nothing while getCurrentUser returns null.
				if(ClusterApplication.getInstance().getCurrentUser() != null) {
					attachSettingsFragment(ClustersActivity.FRAGMENT_NAME.SETTINGS_FRAGMENT);
				}
				
				break;
		}
		
		// The super result is returned even after the profile item is handled, so this method
		// never reports the item as consumed itself.
		return super.onOptionsItemSelected(item);
	}
	
	private void attachSettingsFragment(ClustersActivity.FRAGMENT_NAME fragmentName) {
		
		// The enum constant itself is posted as the event.
		eventBus.post(fragmentName);
	}
	
	private void setupListeners() {
		
		createNewSpaceButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				attachCreateClusterFragment();
			}
		});
	}
	
	private void attachCreateClusterFragment() {
		
		// Only verified clusters count here, so a user with nothing but unverified clusters still
		// gets noClusters true.
		boolean noClusters = clusters == null || clusters.size() == 0;
		eventBus.post(new AttachCreateClusterChooseFragmentEvent(noClusters));
	}
	
	
	/**
	 * Initializes the clusters list and adapter.
	 * Adapter is initialized first, then a header and footer cell are inflated and added.
	 */
	private void initializeClustersList() {
		
		// The adapter starts with the same list and map objects; later loads hand it new
		// references through its setters.
		clusterAdapter = new ClusterAdapter(context, clusters, unverifiedClusters);
		
		// Header view
		View header = LayoutInflater.from(context).inflate(R.layout.actionbar_list_cell, clustersList, false);
		
		// Footer view
		View footer = LayoutInflater.from(context).inflate(R.layout.clusters_list_bottom_cell, clustersList, false);
		
		// The header and footer are added before setAdapter, as older ListView versions require.
		clustersList.addHeaderView(header);
		clustersList.addFooterView(footer);
		
		clustersList.setAdapter(clusterAdapter);
	}
	
	/**
	 * Handles click event for the list item at position.
	 * An unverified cell (view type 0) offers to resend the verification email,
	 * a cluster cell (view type 1) opens that cluster.
	 * 
	 * @param position
	 * @param view
	 */
	@OnItemClick(R.id.clusters_list)
	public void onClustersListItemClicked(AdapterView<?> parent, View view, int position, long id) {
		
		// Shifts the position so it indexes the adapter: with one header, a tap on list row 1
		// becomes adapter position 0.
		position = position - clustersList.getHeaderViewsCount();
		
		int viewcode = clusterAdapter.getItemViewType(position);
		
		switch (viewcode) {
		case ClusterAdapter.UNVERIFIED_CELL:
			
			String emailToVerify = null;
			
			// The last unverified email wins
			for (String email : unverifiedClusters.keySet()) {
				
				emailToVerify = email;
			}
			
			if (!StringUtils.isNullOrEmpty(emailToVerify)) {
				
				ConfirmationDialog verifyEmailDialog = ConfirmationDialog.newInstance(emailToVerify, 
																					  resources.getString(R.string.verify_email_description), 
																					  resources.getString(R.string.send_email), 
																					  resources.getString(R.string.cancel), 
																					  20);
				verifyEmailDialog.show(getFragmentManager(), "VerifyEmailDialog");
			}
			
			break;

		case ClusterAdapter.CLUSTER_CELL:
			
			Cluster cluster = clusterAdapter.getItem(position);
			
			beginClusterTransition(view, cluster);
			
			break;

		default:
			
			break;
		}
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// The cached list is shown first so rows appear before the network answer; the server
		// request is sent in either case.
		if (checkCache()) {
				
			loadClusters();
		}
		
		getClusters();
		clustersList.setSelectionFromTop(listIndex, 0);
	}
	
	@Override
	public void onPause() {
		
		listIndex = clustersList.getFirstVisiblePosition();
		
		super.onPause();
	}
	
	/**
	 * Reads the cached clusters list into clusters.
	 * 
	 * @return true if a cached list was read
	 */
	private boolean checkCache() {
		
		// The file is closed however the read ends.
		try (FileInputStream fis = new FileInputStream (new File(context.getCacheDir(),CLUSTER_LIST))) {
		    
		    ObjectInputStream  ois = new ObjectInputStream(fis);
		    
		    clusters=(ArrayList<Cluster>)ois.readObject();
		    
		    // The object stream is closed only on a successful read; try-with-resources still
		    // closes the file stream.
		    ois.close();
		    
		    if (clusters != null) {
		    	
		    	return true;
		    }
		} catch (Exception e) {
			return false;
		}
		
		return false;
	}

	/**
	 * Serializes the current clusters list over the same cache file, silently ignoring any
	 * failure, so the next checkCache reads this list.
	 */
	private void writeToCache(){

		try{
		    
			FileOutputStream fos = new FileOutputStream(new File(context.getCacheDir(),CLUSTER_LIST));
		    
		    ObjectOutputStream  os = new ObjectOutputStream(fos);
		    
		    os.writeObject(clusters);
		    
		    os.close();
		}
		catch(Exception e){}
	}
	
	/**
	 * Uses a new GetClusterListRequest object to send a GET request to the server for the current
	 * list of clusters. If the request is successful, the list is loaded and cached.
	 */
	private void getClusters() {
		
		new GetClusterListRequest().get(new ApiRequest.ApiResponseListener() {
			
			@Override
			public void onSuccess(ApiResponse result) {
				
				ClusterListReponse response = (ClusterListReponse)result.getDeserializedResult();
				
				// Resets the scroll only when a non-empty list grows. For example, 3 cached and 5
				// from the server scrolls back to the top, while an empty current list keeps
				// listIndex.
				if(response.getClusters() != null && clusters != null &&
				   clusters.size() > 0 && response.getClusters().size() > clusters.size()) {
					listIndex = 0;
				}
				
				// An answer without a list holds no clusters.
				clusters = response.getClusters() != null ? response.getClusters() : new ArrayList<Cluster>();
				// May be null; loadClusters checks for null before using the map.
				unverifiedClusters = response.getUnverifiedClusters();
				
				// The list is shown before the cache write, so a failed write does not delay the
				// display.
				loadClusters();
				writeToCache();
			}
			
			@Override
			public void onFailure(ApiResponse result) {}
		});
	}
	
	/**
	 * Loads the clusters into the list.
	 */
	private void loadClusters() {
		
		// Before onCreateView binds the views, a response is only stored, and onResume shows it
		// later.
		if (emptyClustersContainer == null || clustersList == null) {
			
			return;
		}
		
		// The list is shown when there is at least one verified or one unverified cluster.
		if (clusters.size() > 0 || (unverifiedClusters != null && unverifiedClusters.size() > 0)) {
			
			emptyClustersContainer.setVisibility(View.GONE);
			clustersList.setVisibility(View.VISIBLE);
			
			clusterAdapter.setClusters(clusters);
			clusterAdapter.setUnverifiedClusters(unverifiedClusters);
			
			clusterAdapter.notifyDataSetChanged();
			
			clustersList.setSelectionFromTop(listIndex, 0);
			
			// On big tablets the first verified cluster is selected on every load. The size check
			// matters because the list may hold only unverified entries.
			if (resources.getBoolean(R.bool.isBigTablet) && clusters != null && clusters.size() > 0) {
				
				attachFirstClusterDetail(null, clusters.get(0));
			}
		} else {
			
			// Clears earlier content so that repeated empty loads do not stack layouts.
			emptyClustersContainer.removeAllViews();
			
			clustersList.setVisibility(View.GONE);
			emptyClustersContainer.setVisibility(View.VISIBLE);
			
			View v = LayoutInflater.from(context).inflate(R.layout.empty_clusters_layout, emptyClustersContainer, false);
			
			View downArrow = v.findViewById(R.id.down_arrow);
			
			if (resources.getBoolean(R.bool.isBigTablet)) {
				
				setupEmptyClusterDetail();
			}
			
			// The empty layout is added only when it contains a down_arrow view; otherwise the
			// container stays empty.
			if (downArrow != null) {
				
				Animation scaleAnim = AnimationUtils.loadAnimation(context, R.anim.bounce_down_arrow);
				
				downArrow.startAnimation(scaleAnim);
				
				emptyClustersContainer.addView(v);
				
			}
		}
	}
	
	/**
	 * Posts a SetupEmptyClusterDetailEvent
	 */
	private void setupEmptyClusterDetail() {
		
		eventBus.post(new SetupEmptyClusterDetailEvent());
	}
	
	private void attachFirstClusterDetail(View v, Cluster cluster) {
		
		// Posts the flag true here and false in attachClusterDetailFragment, so receivers can tell
		// an automatic first selection from a user's click.
		eventBus.post(new ClusterSelectedEvent(cluster, true));
	}
	
	private void attachClusterDetailFragment(Cluster cluster) {
		
		// A null cluster posts nothing.
		if (cluster != null) {
			
			eventBus.post(new ClusterSelectedEvent(cluster, false));
		}
	}
	
	
	/**
	 * On big tablets selects the cluster directly, otherwise animates the cell into the detail view.
	 * @param v
	 * @param cluster
	 */
	private void beginClusterTransition(View v, Cluster cluster) {
		
		if (resources.getBoolean(R.bool.isBigTablet)) {
			
			// Records the selection in the adapter so the highlighted row redraws.
			clusterAdapter.setSelectedClusterId(cluster.getId());
			clusterAdapter.notifyDataSetChanged();
			
			attachClusterDetailFragment(cluster);
		} else {
			
			beginClusterTransitionAnimation(v, cluster);
		}
	}
	
	private void beginClusterTransitionAnimation(View v, final Cluster cluster) {
		
		String clusterId = cluster.getId();
		
		// Marks every other cluster invisible, leaving only the tapped one; this class never sets
		// these flags back to true.
		for (Cluster tempCluster : clusters) {
			
			if (!clusterId.equals(tempCluster.getId())) {
				tempCluster.setVisible(false);
			}
		}
		
		clusterAdapter.setClusters(clusters);
		clusterAdapter.notifyDataSetChanged();
		
		int actionbarHeight = ((Activity)context).getActionBar().getHeight();
		int tabBarHeight = (int)resources.getDimension(R.dimen.normal_height);
		
		// Moves the cell from its y to just below the action bar and tab bar. For example, with y
		// 500, action bar 112 and tab bar 96, the result is -500 + 208 = -292, an upward move of
		// 292 px.
		float translateAmount = -1 * v.getY() + (actionbarHeight + tabBarHeight);
		
		TranslateAnimation cellAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, 
																  TranslateAnimation.ABSOLUTE, 0, 
																  TranslateAnimation.ABSOLUTE, 0, 
																  TranslateAnimation.ABSOLUTE, translateAmount);
		
		// The fast_out_slow_in interpolator resource exists only from API 21, so older versions
		// use accelerate_decelerate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			
			cellAnimation.setInterpolator(context, android.R.interpolator.fast_out_slow_in);
		} else {
			
			cellAnimation.setInterpolator(context, android.R.interpolator.accelerate_decelerate);
		}
		
		/** 
		 * Sets the duration, sets fill after for the animation, and adds a listener
		 */
		cellAnimation.setDuration(400);
		// Fill-after keeps the cell at its end position; the selection is posted only when the 400
		// ms animation ends.
		cellAnimation.setFillAfter(true);
		cellAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				attachClusterDetailFragment(cluster);
			}
		});
		
		int clustersRowVerticalTranslation = resources.getInteger(R.integer.cluster_row_vertical_translation);
		View clusterContentContainer = v.findViewById(R.id.cluster_content_container);
		TranslateAnimation contentAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, clustersRowVerticalTranslation);
		contentAnimation.setInterpolator(context, android.R.anim.accelerate_decelerate_interpolator);
		contentAnimation.setDuration(200);
		contentAnimation.setFillAfter(true);
		View clusterName = v.findViewById(R.id.cluster_name);
		Animation fadeOutAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		fadeOutAnimation.setFillAfter(true);
		Animation slideUpAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_up_far);
		slideUpAnimation.setDuration(100);
		slideUpAnimation.setStartOffset(100);
		slideUpAnimation.setFillAfter(true);
		Animation slideDownAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_down);
		slideDownAnimation.setFillAfter(true);
		slideDownAnimation.setDuration(200);
		
		// All animations start together, and the detail opens only when the cell animation
		// finishes.
		v.startAnimation(cellAnimation);
		clusterName.startAnimation(fadeOutAnimation);
		createNewSpaceContainer.startAnimation(slideDownAnimation);
		clusterContentContainer.startAnimation(contentAnimation);
		animateTabBar();
		
	}
	
	
	
	private void animateTabBar() {
		
		// Made visible before animating because onActivityCreated hid it.
		navigationBar.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_down);
		navigationBar.startAnimation(animation);
	}
	
	private void sendVerifyEmailRequest() {
		
		new ResendEmailVerification().post(new ApiRequest.ApiResponseListener() {
			
			@Override
			public void onSuccess(ApiResponse result) {
				
				// Only a success shows a message; a failure is silent.
				Toast.makeText(context, "Verification email sent!", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFailure(ApiResponse result) {}
		});
	}
	
	/**
	 * Re-requests the list from the server; the answer replaces clusters and the cache.
	 */
	public void onEvent(RefreshClustersListEvent refreshClustersListEvent) {
		
		getClusters();
	}
	
	public void onEvent(UpdateClustersListActionbarEvent updateClustersListActionbarEvent) {
		
		setActionbarInfo();
	}
	
	public void onEvent(ConfirmationButtonClickedEvent confirmationButtonClickedEvent) {
		
		ConfirmationButtonClickedEvent.SelectedButton selectedButton = confirmationButtonClickedEvent.getSelectedButton();
		
		// Only a positive answer to the dialog with request code 20 resends the email; other
		// dialogs' answers are ignored.
		if (selectedButton.equals(ConfirmationButtonClickedEvent.SelectedButton.POSITIVE_BUTTON) && 
			confirmationButtonClickedEvent.getRequestCode() == 20) {
			
			sendVerifyEmailRequest();
		}
	}
}
