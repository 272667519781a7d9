/*
 * Shows a cluster's posts as a justified grid: posts are packed into rows whose photos share one
 * height, scaled so each row spans the screen width. onActivityCreated restores posts, users and
 * sort order from a cache file; onResume shows them, then requests fresh or refreshed posts from
 * the API. Each successful reply runs GroupPhotosTask, which lays rows out in the background and
 * swaps them into displayList, the list PhotosAdapter reads, only when compareOldNewDisplayList
 * finds a change. onPause writes the held state back to the cache, and tapping a photo opens
 * PhotoSliderActivity.
 */
package com.synetro.android.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.synetro.android.R;
import com.synetro.android.activities.ClustersActivity;
import com.synetro.android.activities.PhotoSliderActivity;
import com.synetro.android.api.ApiRequest;
import com.synetro.android.api.GetClusterPostsRequest;
import com.synetro.android.api.GetClusterPostsRequest.SortAction;
import com.synetro.android.events.AttachFeedLayoutEvent;
import com.synetro.android.events.RefreshClusterPhotosEvent;
import com.synetro.android.events.StubEvent;
import com.synetro.android.models.ClusterMember;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.PhotoRowFluid;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterPostsResponse;
import com.synetro.android.utils.ImageResizer;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PhotoFluidLayoutFragment extends
		PhotoLayoutFragment {
	
	/**
	 * Keys of the serialized map kept in the cache file; a third key, "cache_sort", holds the sort
	 * order. checkCache and onPause must use the same keys, or restored values come back null and
	 * are ignored.
	 */
	private final static String CACHE_FLUID_CLUSTER_PHOTOS= "cache_fluid_cluster_photos";
	private final static String CACHE_FLUID_USERS= "cache_fluid_users";

	/**
	 * Target height in pixels that rows are packed against before each row is scaled to fill the
	 * width; onCreate replaces this starting value with 340 or 200 depending on the device.
	 */
	private int idealRowHeight = 200;
	/**
	 * True from the moment a posts request is issued until its success or failure callback runs;
	 * getClusterPhotos ignores calls while it is set, so overlapping requests are dropped rather
	 * than queued.
	 */
	private boolean isLoading = false;

	/**
	 * Rows currently shown. initialize hands this same list object to PhotosAdapter and
	 * GroupPhotosTask clears and refills it in place, so the adapter sees new rows without a new
	 * reference; notifyList passes it to the adapter again before notifying.
	 */
	private ArrayList<PhotoRowFluid> displayList;

	private PhotosAdapter photosAdapter;

	/**
	 * Reads the cluster arguments first because checkCache names its file after clusterId, and
	 * runs the cache read before initialize so restored posts are already in clusterPosts when
	 * onResume shows them. isFreshStart makes the first onResume fetch from scratch rather than
	 * refresh. Without arguments the three fields keep whatever values they already hold.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			clusterId = args.getString("cluster_id");
			clusterOwnerId = args.getString("cluster_owner_id");
			clusterMembers = (ArrayList<ClusterMember>) args.getSerializable("cluster_members");
		}
		setupActionbarTitle();
		isFreshStart = true;
		checkCache();
		initialize();
		setupListeners();
	}

	/**
	 * Inflates the title layout with no parent and installs it as the action bar's custom view
	 * before setting the fixed title text; the activity must have an action bar, since
	 * getActionBar() is dereferenced directly.
	 */
	private void setupActionbarTitle() {
		View v = LayoutInflater.from(context).inflate(R.layout.actionbar_cluster_detail, null);
		TextView actionbarTitleView = (TextView) v.findViewById(R.id.actionbar_title);
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.setCustomView(v);
		actionbarTitleView.setText("Photos & Videos");
	}
	
	/**
	 * Chooses the ideal row height before any layout runs: 340 px on big or small tablets and on
	 * 480 dpi screens, otherwise 200 px. GroupPhotosTask reads it for every row, so a larger value
	 * makes each photo wider at the ideal height and fewer posts fit in a row.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		resources = getResources();

		boolean isBigTablet = resources.getBoolean(R.bool.isBigTablet);
		boolean isSmallTablet = resources.getBoolean(R.bool.isSmallTablet);
		int densityDpi = resources.getDisplayMetrics().densityDpi;
		// DENSITY_XXHIGH is the platform's 480 dpi bucket; only an exact match counts, so every
		// other density keeps the 200 px height unless the device is a tablet.
		boolean is480DpiDevice = densityDpi == DisplayMetrics.DENSITY_XXHIGH;

		// Taller rows on tablets and 480dpi screens
		if (isBigTablet || isSmallTablet || is480DpiDevice) {
			idealRowHeight = 340;
		} else {
			idealRowHeight = 200;
		}
	}

	/**
	 * Clears items already in the menu before inflating the grid menu, so the menu holds only the
	 * grid menu's items while this fragment is active.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		inflater.inflate(R.menu.menu_photo_grid, menu);
		
	}

	/**
	 * Only the sort item is handled here, by opening the inherited sort dialog; every item,
	 * handled or not, is still passed to the superclass, whose result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.action_sort:
				showSortDialog();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_photo_layout, container,
				false);
	}
	

	/**
	 * Packs the cluster id, owner id and member list under the same three keys onActivityCreated
	 * reads back; a key changed on one side only leaves the matching field unset.
	 */
	public static PhotoFluidLayoutFragment newInstance(String clusterId,
			String clusterOwnerId, ArrayList<ClusterMember> members) {
		PhotoFluidLayoutFragment photoFluidLayoutFragment = new PhotoFluidLayoutFragment();
		Bundle args = new Bundle();
		// The Bundle is attached before it is filled; the fragment keeps the same Bundle object,
		// so the puts that follow still reach it.
		photoFluidLayoutFragment.setArguments(args);
		args.putString("cluster_id", clusterId);
		args.putString("cluster_owner_id", clusterOwnerId);
		args.putSerializable("cluster_members", members);
		return photoFluidLayoutFragment;
	}
	
	/**
	 * Shows cached or previously loaded posts right away, then asks the server for new data: the
	 * first resume after onActivityCreated fetches from scratch and clears isFreshStart, and every
	 * later resume refreshes as many posts as are held now.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (clusterPosts != null) {
			setupList();
		}
		if (isFreshStart) {
			getFreshClusterPhotos();
			isFreshStart = false;
		} else {
			refreshClusterPhotos();	
		}
	}
	
	/**
	 * Restores posts, users and sort order from a serialized map in the cache directory, in a file
	 * named "CDG" plus the cluster id. A missing file or a read or class failure is only logged and
	 * leaves the fields as they were; the file is closed either way. Returns true only when posts
	 * and users were found.
	 */
	private boolean checkCache() {
		// One cache file per cluster in the app cache directory; onPause writes it under the same
		// name, so both must build the name the same way.
		try (FileInputStream fis = new FileInputStream(new File(context.getCacheDir(), "CDG".concat(clusterId)))) {
			ObjectInputStream ois = new ObjectInputStream(fis);
			@SuppressWarnings("unchecked")
			Map<String, Object> cacheMap = (Map<String, Object>) ois.readObject();
			ois.close();
			if (cacheMap != null) {
				@SuppressWarnings("unchecked")
				ArrayList<ClusterPost> cachedClusterPosts = (ArrayList<ClusterPost>) cacheMap.get(CACHE_FLUID_CLUSTER_PHOTOS);
				@SuppressWarnings("unchecked")
				LinkedHashMap<String, ClusterUser> cachedClusterUsers = (LinkedHashMap<String, ClusterUser>) cacheMap.get(CACHE_FLUID_USERS);
				// A value of another type under any of these keys throws ClassCastException, which
				// none of the catch clauses below handles.
				GetClusterPostsRequest.SortAction cachedSortAction = (GetClusterPostsRequest.SortAction) cacheMap.get("cache_sort");
				// Each value is applied on its own, so a map holding only some entries still
				// restores whatever it has and leaves the rest untouched.
				if (cachedClusterPosts != null) {
					clusterPosts = cachedClusterPosts;
				}
				if (cachedClusterUsers != null) {
					clusterUsers = cachedClusterUsers;
				}
				if (cachedSortAction != null) {
					sortAction = cachedSortAction;
				}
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
	 * Saves posts, users and sort order under the keys checkCache reads, replacing the previous
	 * file; null fields are stored as null and ignored on the next read. Write failures are only
	 * logged, and super.onPause runs last either way.
	 */
	@Override
	public void onPause() {
		Map<String, Object> cacheMap = new HashMap<String, Object>();
		cacheMap.put(CACHE_FLUID_CLUSTER_PHOTOS, clusterPosts);
		cacheMap.put(CACHE_FLUID_USERS, clusterUsers);
		cacheMap.put("cache_sort", sortAction);
		
		try (FileOutputStream fos = new FileOutputStream(new File(context.getCacheDir(), "CDG".concat(clusterId))))
		{
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(cacheMap);
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		super.onPause();
	}

	/**
	 * Must run after onCreateView, since it reads the inflated view. The adapter gets the new,
	 * empty displayList, so the grid shows no rows until GroupPhotosTask or notifyList fills it.
	 */
	private void initialize() {
		View v = getView();

		displayList = new ArrayList<PhotoRowFluid>();
		photosAdapter = new PhotosAdapter(context, displayList);

		photosList = (UntappableListView) v.findViewById(R.id.photos_grid);
		loadingSpinner = v.findViewById(R.id.loading_spinner);
		loadingMorePosts = v.findViewById(R.id.loading_more_posts);


		photosList.setBackgroundColor(resources.getColor(R.color.White));

		// The padding header is added only when the list has none, so running initialize again
		// does not stack headers. It occupies list position 0, which is why onSortActionChanged
		// scrolls to position 1, and it is added before setAdapter, which older platform versions
		// require.
		if (photosList.getHeaderViewsCount() == 0) {
			View headerView = LayoutInflater.from(context).inflate(R.layout.navigation_bar_padding_row_item, photosList, false);
			photosList.addHeaderView(headerView);
		}

		photosList.setAdapter(photosAdapter);
	}

	/**
	 * Requests with no start id and a limit of 0; the null start id makes the success path replace
	 * clusterPosts instead of appending to it.
	 */
	public void getFreshClusterPhotos() {
		String startPhotoId = null;
		int limit = 0;
		getClusterPhotos(startPhotoId, limit);
	}
	
	/**
	 * Re-requests from the top with the limit set to the number of posts held, so 45 held posts
	 * pass limit 45; null clusterPosts gives 0, the same call a fresh fetch makes.
	 */
	public void refreshClusterPhotos() {
		String startPhotoId = null;
		int limit = clusterPosts == null ? 0 : clusterPosts.size();
		getClusterPhotos(startPhotoId, limit);
	}
	
	/**
	 * Defaults sortAction to UPLOAD_TIME, sends one GRID_REQUEST and sets isLoading right after
	 * issuing it; both callbacks clear the flag. A non-null startPhotoId appends the reply's
	 * posts, a null one replaces them.
	 */
	@Override
	protected void getClusterPhotos(String startPhotoId, int limit) {
		if (!isLoading) {
			if (sortAction == null) {
				sortAction = GetClusterPostsRequest.SortAction.UPLOAD_TIME;
			}
			GetClusterPostsRequest getClusterPostsRequest = new GetClusterPostsRequest(
					clusterId, sortAction, startPhotoId, limit, GetClusterPostsRequest.REQUEST_TYPE.GRID_REQUEST);
			// startPhotoId is captured by this listener, so the parameter must stay effectively
			// final.
			getClusterPostsRequest.get(new ApiRequest.ApiResponseListener() {
				@Override
				public void onSuccess(ApiResponse result) {
					isLoading = false;
					ClusterPostsResponse response = (ClusterPostsResponse) result.getDeserializedResult();
					// Users are merged by key, so entries from earlier pages stay and repeated ids
					// are overwritten; clusterUsers must already be non-null here.
					clusterUsers.putAll(response.getUsers());
					// An empty reply leaves clusterPosts and clusterPhotoIds as they were, but
					// setupList still runs so the view is updated.
					if (response.getPosts().size() > 0) {
						if (startPhotoId == null) {
							clusterPosts.clear();
						}
						// The id list is emptied whenever new posts arrive, whether they replace
						// or are appended to the held posts.
						clusterPhotoIds.clear();
						clusterPosts.addAll(response.getPosts());
					}
					setupList();
				}
				@Override
				public void onFailure(ApiResponse result) {
					isLoading = false;
					// Hides the spinners and shows whatever rows are held.
					notifyList();
				}
			});
			isLoading = true;
		}
	}
	
	@Override
	protected void showBottomLoading() {
		loadingMorePosts.setVisibility(View.VISIBLE);
	}

	/**
	 * The rows are built off the main thread. With no posts it goes straight to notifyList, so the
	 * spinners still hide.
	 */
	private void setupList() {
		if (clusterPosts != null && clusterPosts.size() > 0) {
			new GroupPhotosTask().execute();
		} else {
			notifyList();
		}
	}
	
	/**
	 * Resets all held data before fetching in the new order: scrolls to position 1, the first row
	 * after the padding header, empties the rows and notifies at once so old rows vanish, then
	 * clears users and posts. getFreshClusterPhotos passes a null start id, so its reply replaces
	 * rather than appends.
	 */
	@Override
	protected void onSortActionChanged() {
		photosList.setSelection(1);
		clusterPhotoIds.clear();
		displayList.clear();
		photosAdapter.notifyDataSetChanged();
		clusterUsers.clear();
		clusterPosts.clear();
		getFreshClusterPhotos();
	}


	/**
	 * Hides both spinners, shows the list and rebinds every row; the second notifyDataSetChanged
	 * follows setSortAction so header rows redraw with the current order. It also marks the
	 * pending load finished by clearing loadingMore.
	 */
	private void notifyList() {
		loadingSpinner.setVisibility(View.GONE);
		loadingMorePosts.setVisibility(View.GONE);
		photosList.setVisibility(View.VISIBLE);
		photosAdapter.setPhotosDisplayList(displayList);
		photosAdapter.notifyDataSetChanged();
		photosAdapter.setSortAction(sortAction);
		photosAdapter.notifyDataSetChanged();

		loadingMore = false;
		lastOrientation = currentOrientation;
	}

	/**
	 * Returns true when the rebuilt rows differ from displayList and should replace it. Rows match
	 * when they hold the same number of posts and, post by post, the same null-ness, thumbnail
	 * URL, comment and favourite counts and flagged-user count; row heights are not compared.
	 * Example: one post gaining a comment gives true, while rows differing only in height give
	 * false.
	 */
	private boolean compareOldNewDisplayList(
			ArrayList<PhotoRowFluid> tempDisplayList) {
		// Nothing shown yet counts as a change, even when the new list is empty too, so the first
		// build always reaches notifyList and hides the spinners.
		if (displayList == null || displayList.size() == 0) {
			return true;
		}
		// An empty rebuild never replaces rows already shown.
		if (tempDisplayList == null || tempDisplayList.size() == 0) {
			return false;
		}
		int tempSize = tempDisplayList.size();
		int displaySize = displayList.size();
		if (tempSize != displaySize) {
			return true;
		}
		for (int i = 0; i < tempSize; i++) {
			if ((tempDisplayList.get(i) == null) != (displayList.get(i) == null)) {
				return true;
			}
			if (tempDisplayList.get(i) == null) {
				continue;
			}

			ArrayList<ClusterPost> photos = tempDisplayList.get(i).getPhotos();
			ArrayList<ClusterPost> currentPhotos = displayList.get(i)
					.getPhotos();
			if ((currentPhotos == null) != (photos == null)) {
				return true;
			}

			if (photos == null) {
				continue;
			}
			int innerPhotosSize = photos.size();
			int innerCurrentPhotosSize = currentPhotos.size();
			if (innerPhotosSize != innerCurrentPhotosSize) {
				return true;
			}
			for (int j = 0; j < innerPhotosSize; j++) {
				ClusterPost tempPhoto = photos.get(j);
				ClusterPost currentPhoto = currentPhotos.get(j);
				if ((tempPhoto == null) != (currentPhoto == null)) {
					return true;
				}
				if (tempPhoto == null) {
					continue;
				}
				// A missing image-URL object on either list counts as a change.
				if (tempPhoto.getImageUrls() == null
						|| currentPhoto.getImageUrls() == null) {
					return true;
				}
				if (tempPhoto.getImageUrls() != null
						&& !tempPhoto.getImageUrls().getThumbnail()
								.equals(currentPhoto.getImageUrls().getThumbnail()))
					return true;
				if (tempPhoto.getCommentsCount() != currentPhoto
						.getCommentsCount())
					return true;
				if (tempPhoto.getFavoritesCount() != currentPhoto
						.getFavoritesCount())
					return true;
				if ((tempPhoto.getFlaggedUsers() == null) != (currentPhoto
						.getFlaggedUsers() == null))
					return true;
				// Only the number of flagging users is compared, not who they are.
				if (tempPhoto.getFlaggedUsers() != null
						&& tempPhoto.getFlaggedUsers().size() != currentPhoto
								.getFlaggedUsers().size()) {
					return true;
				}
			}
		}
		return false;
	}

	private void attachFeedLayout() {
		eventBus.post(new AttachFeedLayoutEvent());
	}
	
	@Override
	protected int getPaddingMultiplier() {
		return 1;
	}
	
	private void attachFragment(ClustersActivity.FRAGMENT_NAME fragmentName) {
		eventBus.post(fragmentName);
	}

	public void onEvent(StubEvent stubEvent) {
	}

	/**
	 * Re-requests as many posts as are held now, the same call a later onResume makes.
	 */
	public void onEvent(RefreshClusterPhotosEvent refreshClusterPhotosEvent) {
		refreshClusterPhotos();
	}


	/**
	 * Holder for rows of one post; ButterKnife.inject fills the annotated fields through
	 * OneRowHolder$$ViewInjector, which fails if the inflated layout lacks any of the ids.
	 */
	static class OneRowHolder {
		public OneRowHolder(View view) {
			ButterKnife.inject(this, view);
		}

		@InjectView(R.id.photo1)
		ImageView photo1;

		@InjectView(R.id.flagged_photo1)
		ImageView photoFlagged1;

		@InjectView(R.id.overlay_text)
		TextView overlayText;

		@InjectView(R.id.video_icon)
		View videoIcon;
	}

	/**
	 * Holder for rows of two posts; ButterKnife.inject fills its fields through
	 * TwoRowHolder$$ViewInjector.
	 */
	static class TwoRowHolder {
		public TwoRowHolder(View view) {
			ButterKnife.inject(this, view);
		}

		@InjectView(R.id.photo1)
		ImageView photo1;
		
		@InjectView(R.id.photo2)
		ImageView photo2;

		@InjectView(R.id.cell_container1)
		RelativeLayout cellContainer1;

		@InjectView(R.id.cell_container2)
		RelativeLayout cellContainer2;

		@InjectView(R.id.flagged_photo1)
		ImageView photoFlagged1;

		@InjectView(R.id.flagged_photo2)
		ImageView photoFlagged2;

		@InjectView(R.id.overlay_text1)
		TextView overlayText1;

		@InjectView(R.id.overlay_text2)
		TextView overlayText2;

		@InjectView(R.id.video_icon1)
		View videoIcon1;
		
		@InjectView(R.id.video_icon2)
		View videoIcon2;
	}

	/**
	 * Holder for rows of three or more posts; posts after the third are not held in fields but get
	 * cells built inside additionalPhotosContainer on every bind.
	 */
	static class ThreeRowHolder {
		public ThreeRowHolder(View view) {
			ButterKnife.inject(this, view);
		}

		@InjectView(R.id.photo1)
		ImageView photo1;

		@InjectView(R.id.photo2)
		ImageView photo2;

		@InjectView(R.id.photo3)
		ImageView photo3;

		@InjectView(R.id.cell_container1)
		RelativeLayout cellContainer1;

		@InjectView(R.id.cell_container2)
		RelativeLayout cellContainer2;

		@InjectView(R.id.cell_container3)
		RelativeLayout cellContainer3;

		@InjectView(R.id.flagged_photo1)
		ImageView photoFlagged1;

		@InjectView(R.id.flagged_photo2)
		ImageView photoFlagged2;

		@InjectView(R.id.flagged_photo3)
		ImageView photoFlagged3;

		@InjectView(R.id.overlay_text1)
		TextView overlayText1;

		@InjectView(R.id.overlay_text2)
		TextView overlayText2;

		@InjectView(R.id.overlay_text3)
		TextView overlayText3;

		@InjectView(R.id.additional_photos_container)
		LinearLayout additionalPhotosContainer;
		
		@InjectView(R.id.video_icon1)
		View videoIcon1;
		
		@InjectView(R.id.video_icon2)
		View videoIcon2;
		
		@InjectView(R.id.video_icon3)
		View videoIcon3;
	}

	/**
	 * Binds displayList rows into four view types: one, two or three-plus posts, or a header.
	 * Views are recycled per type, so each bind must reset every size, visibility and listener it
	 * may have changed for an earlier row.
	 */
	public class PhotosAdapter extends BaseAdapter {

		private static final int ONE_ROW_TYPE = 0;
		private static final int TWO_ROW_TYPE = 1;
		private static final int THREE_ROW_TYPE = 2;
		private static final int HEADER_ROW_TYPE = 3;

		private ArrayList<PhotoRowFluid> photosDisplayList;
		
		private Context context;

		/**
		 * Resolved once from resources: grey fills photo backgrounds, transparent blanks the empty
		 * slots of three-post rows.
		 */
		private int GreyColor;
		private int TransparentColor;
		/**
		 * Sort order used for header titles and heights; the constructor sets UPLOAD_TIME because
		 * the field is still null there, and notifyList replaces it after each load.
		 */
		private SortAction sortAction;
		
		public PhotosAdapter(Context context,
				ArrayList<PhotoRowFluid> photosDisplayList) {
			this.context = context;
			this.photosDisplayList = photosDisplayList;
			GreyColor = resources.getColor(R.color.c_gray);
			TransparentColor = resources.getColor(android.R.color.transparent);
			if (sortAction == null) {
				sortAction = GetClusterPostsRequest.SortAction.UPLOAD_TIME;
			}
		}

		/**
		 * Stores the reference only; callers must call notifyDataSetChanged afterwards, as
		 * notifyList does.
		 */
		public void setPhotosDisplayList(
				ArrayList<PhotoRowFluid> photosDisplayList) {
			this.photosDisplayList = photosDisplayList;
		}
		
		/**
		 * Null falls back to UPLOAD_TIME so the header switch in getView always has an order.
		 */
		public void setSortAction(SortAction sortAction) {
			if (sortAction != null) {
				this.sortAction = sortAction;
			} else {
				this.sortAction = SortAction.UPLOAD_TIME;
			}
		}

		@Override
		public int getCount() {
			return (photosDisplayList != null) ? photosDisplayList.size() : 0;
		}

		@Override
		public ArrayList<ClusterPost> getItem(int position) {
			return (position < photosDisplayList.size() && photosDisplayList
					.get(position) != null) ? photosDisplayList.get(position)
					.getPhotos() : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// HEADER_ROW_TYPE is used when getItem returns null. Any size other than 1 or 2,
			// including 0, maps to THREE_ROW_TYPE.
			int viewType = HEADER_ROW_TYPE;
			if (getItem(position) != null) {
				switch (getItem(position).size()) {
				case 1:
					viewType = ONE_ROW_TYPE;
					break;
				case 2:
					viewType = TWO_ROW_TYPE;
					break;
				default:
					viewType = THREE_ROW_TYPE;
					break;
				}
			}
			return viewType;
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}
		
		@SuppressLint("CutPasteId")
		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			int rowType = getItemViewType(position);
			View v = convertView;

			switch (rowType) {
			case ONE_ROW_TYPE:
				OneRowHolder oneRowHolder;
				if (v == null) {
					v = LayoutInflater.from(context).inflate(
							R.layout.cluster_detail_one_item, null);
					oneRowHolder = new OneRowHolder(v);
					v.setTag(oneRowHolder);
				} else {
					oneRowHolder = (OneRowHolder) v.getTag();
				}

				int rowHeight = photosDisplayList.get(position).getRowHeight();
				// Example: rowHeight 240 and aspect ratio 1.5 give a 360 px wide photo and 18 px
				// of side padding for the overlay text.
				int rowWidth = (int) (rowHeight * getItem(position).get(0)
						.getAspectRatio());
				int textPadding1;

				LayoutParams singleLP1 = oneRowHolder.photo1.getLayoutParams();
				singleLP1.height = rowHeight;
				singleLP1.width = rowWidth;
				textPadding1 = (int) (rowWidth * 0.05);
				oneRowHolder.photo1.setLayoutParams(singleLP1);

				String assetUrl = getItem(position).get(0).getOriginalAssetUrl();
				String imageUrl;
				// One-post rows prefer the medium image and fall back to the thumbnail; two- and
				// three-post rows always load the thumbnail.
				if (getItem(position).get(0).getImageUrls().getMedium() == null) {
					imageUrl = getItem(position).get(0).getImageUrls().getThumbnail();
				} else {
					imageUrl = getItem(position).get(0).getImageUrls().getMedium(); 
				}
				
				// If the current user created post, preload image from file.
				if (getItem(position).get(0).getUserId().equals(currentUserId) && assetUrl != null) {
					File photoFile = new File(assetUrl); 
					if (photoFile.exists()) {
						int currentOrientation = ImageResizer.checkRotation(getItem(position).get(0).getOriginalAssetUrl());
						// For EXIF rotations of 90 or 270 degrees the resize target is given as
						// height by width, matching a file whose stored pixels are turned a
						// quarter turn from the shown orientation.
						if (currentOrientation != ExifInterface.ORIENTATION_ROTATE_90 && currentOrientation != ExifInterface.ORIENTATION_ROTATE_270) {
							Picasso.with(context).load(photoFile).resize(rowWidth, rowHeight).into(oneRowHolder.photo1);
						} else {
							Picasso.with(context).load(photoFile).resize(rowHeight, rowWidth).into(oneRowHolder.photo1);
						}
					} else {
						Picasso.with(context)
							.load(imageUrl)
							.resize(rowWidth, rowHeight)
							.into(oneRowHolder.photo1);
					}
				} else {
					// Otherwise load the image from the internet. 
					Picasso.with(context)
						.load(imageUrl)
						.resize(rowWidth, rowHeight)
						.into(oneRowHolder.photo1);
				}
				
				if (getItem(position).get(0).getOverlay() != null) {
					float fontSize;
					oneRowHolder.overlayText.setVisibility(View.VISIBLE);
					// The overlay takes photo1's layout params object, so it covers exactly the
					// area the photo was sized to.
					oneRowHolder.overlayText.setLayoutParams(oneRowHolder.photo1
							.getLayoutParams());
					oneRowHolder.overlayText.setPadding(textPadding1, 0,
							textPadding1, 0);
					// The font scales with the row: a 0.1 fraction in a 240 px row gives 24 px,
					// applied in raw pixels.
					fontSize = rowHeight * getItem(position).get(0).getOverlay().getFontSize();
					oneRowHolder.overlayText.setText(getItem(position).get(0)
							.getOverlay().getText());
					oneRowHolder.overlayText.setTextSize(
							TypedValue.COMPLEX_UNIT_PX, fontSize);
				} else {
					oneRowHolder.overlayText.setVisibility(View.GONE);
				}
				// The flagged marker is sized like the photo and shown when at least one user
				// flagged the post; getFlaggedUsers must not return null here.
				if (getItem(position).get(0).getFlaggedUsers().size() > 0) {
					oneRowHolder.photoFlagged1
							.setLayoutParams(oneRowHolder.photo1
									.getLayoutParams());
					oneRowHolder.photoFlagged1.setVisibility(View.VISIBLE);
				} else {
					oneRowHolder.photoFlagged1.setVisibility(View.GONE);
				}
				
				// A new listener on each bind carries this row's position and the post's index
				// within the row, so a recycled view opens the post it now shows.
				oneRowHolder.photo1.setOnClickListener(new PhotoViewOnClickListener(position, 0));
				
				// Kind "v" marks a video post and shows the icon; every other kind hides it, which
				// also clears it from a recycled view.
				if (getItem(position).get(0).getKind().equals("v")) {
					oneRowHolder.videoIcon.setVisibility(View.VISIBLE);
				} else {
					oneRowHolder.videoIcon.setVisibility(View.GONE);					
				}
				break;
				
			case TWO_ROW_TYPE:
				TwoRowHolder twoRowHolder;
				
				if (v == null) {
					v = LayoutInflater.from(context).inflate(
							R.layout.cluster_detail_two_item, null);
					twoRowHolder = new TwoRowHolder(v);
					v.setTag(twoRowHolder);
				} else {
					twoRowHolder = (TwoRowHolder) v.getTag();
				}
				
				int twoRowHeight = photosDisplayList.get(position).getRowHeight();
				int twoRowWidth1 = (int) (twoRowHeight * getItem(position).get(0).getAspectRatio());
				int twoTextPadding1;

				LayoutParams twoLP1 = twoRowHolder.photo1.getLayoutParams();
				twoLP1.height = twoRowHeight;
				twoLP1.width = twoRowWidth1;
				twoTextPadding1 = (int) (twoRowWidth1 * 0.05);
				twoRowHolder.photo1.setLayoutParams(twoLP1);

				int twoRowWidth2 = (int) (twoRowHeight * getItem(position).get(1).getAspectRatio());
				int twoTextPadding2;
				
				LayoutParams twoLP2 = twoRowHolder.photo2.getLayoutParams();
				twoLP2.height = twoRowHeight;
				twoLP2.width = twoRowWidth2;
				twoTextPadding2 = (int) (twoRowWidth2 * 0.05);
				twoRowHolder.photo2.setLayoutParams(twoLP2);

				// In this branch both loads of photo1, from the local file and from the thumbnail
				// fallback, add centerCrop to the resize.
				if (getItem(position).get(0).getUserId().equals(currentUserId) && getItem(position).get(0).getOriginalAssetUrl() != null) {
					File photoFile = new File(getItem(position).get(0).getOriginalAssetUrl()); 
					if (photoFile.exists()) {
						int currentOrientation = ImageResizer.checkRotation(getItem(position).get(0).getOriginalAssetUrl());
						if (currentOrientation != ExifInterface.ORIENTATION_ROTATE_90 && currentOrientation != ExifInterface.ORIENTATION_ROTATE_270) {
							Picasso.with(context).load(photoFile).centerCrop().resize(twoRowWidth1, twoRowHeight).into(twoRowHolder.photo1);
						} else {
							Picasso.with(context).load(photoFile).centerCrop().resize(twoRowHeight, twoRowWidth1).into(twoRowHolder.photo1);
						}
					} else {
						Picasso.with(context)
							.load(getItem(position).get(0).getImageUrls().getThumbnail())
							.centerCrop()
							.resize(twoRowWidth1, twoRowHeight)
							.into(twoRowHolder.photo1);						
					}
				} else {
					Picasso.with(context)
						.load(getItem(position).get(0).getImageUrls().getThumbnail())
						.resize(twoRowWidth1, twoRowHeight)
						.into(twoRowHolder.photo1);
				}
				
				if (getItem(position).get(1).getUserId().equals(currentUserId) && getItem(position).get(1).getOriginalAssetUrl() != null) {
					File photoFile = new File(getItem(position).get(1).getOriginalAssetUrl()); 
					if (photoFile.exists()) {
						int currentOrientation = ImageResizer.checkRotation(getItem(position).get(1).getOriginalAssetUrl());
						if (currentOrientation != ExifInterface.ORIENTATION_ROTATE_90 && currentOrientation != ExifInterface.ORIENTATION_ROTATE_270) {
							Picasso.with(context).load(photoFile).resize(twoRowWidth2, twoRowHeight).into(twoRowHolder.photo2);
						} else {
							Picasso.with(context).load(photoFile).resize(twoRowHeight, twoRowWidth2).into(twoRowHolder.photo2);
						}
					} else {
						Picasso.with(context)
							.load(getItem(position).get(1).getImageUrls().getThumbnail())
							.resize(twoRowWidth2, twoRowHeight)
							.into(twoRowHolder.photo2);						
					}
				} else {
					Picasso.with(context)
						.load(getItem(position).get(1).getImageUrls().getThumbnail())
						.resize(twoRowWidth2, twoRowHeight)
						.into(twoRowHolder.photo2);
				}

				if (getItem(position).get(0).getOverlay() != null) {
					
					twoRowHolder.overlayText1.setVisibility(View.VISIBLE);
					twoRowHolder.overlayText1.setLayoutParams(twoRowHolder.photo1.getLayoutParams());
					twoRowHolder.overlayText1.setPadding(twoTextPadding1, 0, twoTextPadding1, 0);
					float fontSize = twoRowHeight
							* getItem(position).get(0).getOverlay().getFontSize();					
					twoRowHolder.overlayText1.setText(getItem(position).get(0).getOverlay().getText());
					twoRowHolder.overlayText1.setTextSize(
							TypedValue.COMPLEX_UNIT_PX, fontSize);
			
				} else {
					twoRowHolder.overlayText1.setVisibility(View.GONE);
				}
				
				if (getItem(position).get(1).getOverlay() != null) {
					twoRowHolder.overlayText2.setVisibility(View.VISIBLE);
					twoRowHolder.overlayText2.setLayoutParams(twoRowHolder.photo2.getLayoutParams());
					twoRowHolder.overlayText2.setPadding(twoTextPadding2, 0, twoTextPadding2, 0);
					
					float fontSize = twoRowHeight
							* getItem(position).get(1).getOverlay().getFontSize();
					twoRowHolder.overlayText2.setText(getItem(position).get(1).getOverlay().getText());
					twoRowHolder.overlayText2.setTextSize(
							TypedValue.COMPLEX_UNIT_PX, fontSize);
				} else {
					twoRowHolder.overlayText2.setVisibility(View.GONE);
				}

				if (getItem(position).get(0).getFlaggedUsers().size() > 0) {
					twoRowHolder.photoFlagged1
							.setLayoutParams(twoRowHolder.photo1
									.getLayoutParams());
					twoRowHolder.photoFlagged1.setVisibility(View.VISIBLE);
				} else {
					twoRowHolder.photoFlagged1.setVisibility(View.GONE);
				}
				
				if (getItem(position).get(1).getFlaggedUsers().size() > 0) {
					twoRowHolder.photoFlagged2
							.setLayoutParams(twoRowHolder.photo2
									.getLayoutParams());
					twoRowHolder.photoFlagged2.setVisibility(View.VISIBLE);
				} else {
					twoRowHolder.photoFlagged2.setVisibility(View.GONE);
				}


				twoRowHolder.photo1.setOnClickListener(new PhotoViewOnClickListener(position, 0));
				twoRowHolder.photo2.setOnClickListener(new PhotoViewOnClickListener(position, 1));
				
				if (getItem(position).get(0).getKind().equals("v")) {
					twoRowHolder.videoIcon1.setVisibility(View.VISIBLE);
				} else {
					twoRowHolder.videoIcon1.setVisibility(View.GONE);					
				}
				if (getItem(position).get(1).getKind().equals("v")) {
					twoRowHolder.videoIcon2.setVisibility(View.VISIBLE);
				} else {
					twoRowHolder.videoIcon2.setVisibility(View.GONE);					
				}
				

				// The cell containers take the same sizes as their photos, so each cell is exactly
				// as wide and tall as the photo inside it.
				LayoutParams tlp1 = twoRowHolder.cellContainer1.getLayoutParams();
				LayoutParams tlp2 = twoRowHolder.cellContainer2.getLayoutParams();

				tlp1.height = twoRowHeight;
				tlp1.width = twoRowWidth1;
				tlp2.height = twoRowHeight;
				tlp2.width = twoRowWidth2;
				twoRowHolder.cellContainer1.setLayoutParams(tlp1);
				twoRowHolder.cellContainer2.setLayoutParams(tlp2);

				break;
				
			case THREE_ROW_TYPE:
				ThreeRowHolder threeRowHolder;

				if (v == null) {
					v = LayoutInflater.from(context).inflate(
							R.layout.cluster_detail_three_item, null);
					threeRowHolder = new ThreeRowHolder(v);
					v.setTag(threeRowHolder);
				} else {
					threeRowHolder = (ThreeRowHolder) v.getTag();
				}

				// Emptied on every bind because the container is recycled with the row; otherwise
				// cells for an earlier row's extra posts would remain.
				threeRowHolder.additionalPhotosContainer.removeAllViews();
				
				int threeRowHeight = photosDisplayList.get(position)
						.getRowHeight();
				// Three-plus rows floor the width, while one- and two-post rows truncate with a
				// cast; for positive values both give the same pixel count.
				int threeRowWidth1 = (int) Math.floor(threeRowHeight
						* getItem(position).get(0).getAspectRatio());
				int threeTextPadding1;

				// Three item rows
				LayoutParams threeLP1 = threeRowHolder.photo1
						.getLayoutParams();
				threeLP1.height = threeRowHeight;
				threeLP1.width = threeRowWidth1;
				threeTextPadding1 = (int) (threeRowWidth1 * 0.05);
				threeRowHolder.photo1.setLayoutParams(threeLP1);

				int threeRowWidth2 = (int) Math.floor(threeRowHeight
						* getItem(position).get(1).getAspectRatio());
				int threeTextPadding2;

				LayoutParams threeLP2 = threeRowHolder.photo2
						.getLayoutParams();
				threeLP2.height = threeRowHeight;
				threeLP2.width = threeRowWidth2;
				threeTextPadding2 = (int) (threeRowWidth2 * 0.05);
				threeRowHolder.photo2.setLayoutParams(threeLP2);

				int threeRowWidth3 = (int) Math.floor(threeRowHeight
						* getItem(position).get(2).getAspectRatio());
				int threeTextPadding3;

				LayoutParams threeLP3 = threeRowHolder.photo3
						.getLayoutParams();
				threeLP3.height = threeRowHeight;
				threeLP3.width = threeRowWidth3;
				threeTextPadding3 = (int) (threeRowWidth3 * 0.05);
				threeRowHolder.photo3.setLayoutParams(threeLP3);

				// Posts after the third each get a freshly inflated single-photo cell, sized and
				// loaded like the fixed slots and appended in order; a five-post row adds two
				// cells, for indexes 3 and 4.
				int photosSize = getItem(position).size();
				
				if (getItem(position) != null && photosSize > 3) {
					for (int i = 3; i < photosSize; i++) {
						View singleCell = LayoutInflater.from(context).inflate(R.layout.single_photo_cell, null);
						RelativeLayout cellContainer = (RelativeLayout) singleCell.findViewById(R.id.cell_container);
						ImageView photo = (ImageView) singleCell.findViewById(R.id.photo);
						ImageView flaggedPhoto = (ImageView) singleCell.findViewById(R.id.flagged_photo);
						TextView overlayText = (TextView) singleCell.findViewById(R.id.overlay_text);
						View videoIcon = singleCell.findViewById(R.id.video_icon);
						
						int threeRowWidth = (int) Math.floor(threeRowHeight
								* getItem(position).get(i).getAspectRatio());
						int threeTextPadding;

						LayoutParams threeLP = photo.getLayoutParams();
						threeLP.height = threeRowHeight;
						threeLP.width = threeRowWidth;
						threeTextPadding = (int) (threeRowWidth * 0.05);
						photo.setLayoutParams(threeLP);
						
						if (getItem(position).get(i).getUserId().equals(currentUserId) && getItem(position).get(i).getOriginalAssetUrl() != null) {
							File photoFile = new File(getItem(position).get(i).getOriginalAssetUrl()); 
							if (photoFile.exists()) {
								int currentOrientation = ImageResizer.checkRotation(getItem(position).get(i).getOriginalAssetUrl());
								if (currentOrientation != ExifInterface.ORIENTATION_ROTATE_90 && currentOrientation != ExifInterface.ORIENTATION_ROTATE_270) {
									Picasso.with(context).load(photoFile).resize(threeRowWidth, threeRowHeight).into(photo);
								} else {
									Picasso.with(context).load(photoFile).resize(threeRowHeight, threeRowWidth).into(photo);
								}
							} else {
								Picasso.with(context)
								.load(getItem(position).get(i).getImageUrls().getThumbnail())
								.resize(threeRowWidth, threeRowHeight)
								.into(photo);						
							}
						} else {
							Picasso.with(context)
								.load(getItem(position).get(i).getImageUrls().getThumbnail())
								.resize(threeRowWidth, threeRowHeight)
								.into(photo);
						}

						if (getItem(position).get(i).getOverlay() != null) {
							overlayText.setVisibility(View.VISIBLE);
							overlayText.setLayoutParams(photo.getLayoutParams());
							overlayText.setPadding(threeTextPadding, 0, threeTextPadding, 0);
							float fontSize = threeRowHeight
									* getItem(position).get(i).getOverlay().getFontSize();
							overlayText.setText(getItem(position).get(i).getOverlay().getText());
							overlayText.setTextSize(
									TypedValue.COMPLEX_UNIT_PX, fontSize);
						} else {
							overlayText.setVisibility(View.GONE);
						}

						// Grey shows behind the extra photo in its cell.
						photo.setBackgroundColor(GreyColor);

						if (getItem(position).get(i).getFlaggedUsers().size() > 0) {
							flaggedPhoto
									.setLayoutParams(photo
											.getLayoutParams());
							flaggedPhoto.setVisibility(View.VISIBLE);
						} else {
							flaggedPhoto.setVisibility(View.GONE);
						}
						photo.setOnClickListener(new PhotoViewOnClickListener(position, i));
						if (getItem(position).get(i).getKind().equals("v")) {
							videoIcon.setVisibility(View.VISIBLE);
						} else {
							videoIcon.setVisibility(View.GONE);					
						}
						
						// Checked because a view inflated with no parent can lack layout params;
						// the size is applied only when they exist.
						LayoutParams clp = cellContainer.getLayoutParams();
						if (clp != null) {
							clp.height = threeRowHeight;
							clp.width = threeRowWidth;
							cellContainer.setLayoutParams(clp);
						}
						
						threeRowHolder.additionalPhotosContainer.addView(singleCell);

					}
				}
				
				if (getItem(position).get(0).getUserId().equals(currentUserId) && getItem(position).get(0).getOriginalAssetUrl() != null) {
					File photoFile = new File(getItem(position).get(0).getOriginalAssetUrl()); 
					if (photoFile.exists()) {
						int currentOrientation = ImageResizer.checkRotation(getItem(position).get(0).getOriginalAssetUrl());
						if (currentOrientation != ExifInterface.ORIENTATION_ROTATE_90 && currentOrientation != ExifInterface.ORIENTATION_ROTATE_270) {
							Picasso.with(context).load(photoFile).resize(threeRowWidth1, threeRowHeight).into(threeRowHolder.photo1);
						} else {
							Picasso.with(context).load(photoFile).resize(threeRowHeight, threeRowWidth1).into(threeRowHolder.photo1);
						}
					} else {
						Picasso.with(context)
						.load(getItem(position).get(0).getImageUrls().getThumbnail())
						.resize(threeRowWidth1, threeRowHeight)
						.into(threeRowHolder.photo1);						
					}
				} else {
					Picasso.with(context)
						.load(getItem(position).get(0).getImageUrls().getThumbnail())
						.resize(threeRowWidth1, threeRowHeight)
						.into(threeRowHolder.photo1);
				}

				if (getItem(position).get(0).getOverlay() != null) {
					threeRowHolder.overlayText1.setVisibility(View.VISIBLE);
					threeRowHolder.overlayText1
							.setLayoutParams(threeRowHolder.photo1
									.getLayoutParams());
					threeRowHolder.overlayText1.setPadding(threeTextPadding1,
							0, threeTextPadding1, 0);
					float fontSize = threeRowHeight
							* getItem(position).get(0).getOverlay().getFontSize();
					threeRowHolder.overlayText1.setText(getItem(position).get(0)
							.getOverlay().getText());
					threeRowHolder.overlayText1.setTextSize(
							TypedValue.COMPLEX_UNIT_PX, fontSize);
				} else {
					threeRowHolder.overlayText1.setVisibility(View.GONE);
				}

				threeRowHolder.photo2.setBackgroundColor(GreyColor);
				threeRowHolder.photo3.setBackgroundColor(GreyColor);

				if (getItem(position).get(0).getFlaggedUsers().size() > 0) {
					threeRowHolder.photoFlagged1
							.setLayoutParams(threeRowHolder.photo1
									.getLayoutParams());
					threeRowHolder.photoFlagged1.setVisibility(View.VISIBLE);
				} else {
					threeRowHolder.photoFlagged1.setVisibility(View.GONE);
				}
				
				threeRowHolder.photo1.setOnClickListener(new PhotoViewOnClickListener(position, 0));
				
				if (getItem(position).get(0).getKind().equals("v")) {
					threeRowHolder.videoIcon1.setVisibility(View.VISIBLE);
				} else {
					threeRowHolder.videoIcon1.setVisibility(View.GONE);					
				}

				// A second or third post with a null id is drawn as an empty, transparent,
				// unclickable slot; its listener is removed so a recycled listener cannot open
				// another post. The first post has no such check.
				if (getItem(position).get(1).getId() != null) {
					if (getItem(position).get(1).getUserId().equals(currentUserId) && getItem(position).get(1).getOriginalAssetUrl() != null) {
						File photoFile = new File(getItem(position).get(1).getOriginalAssetUrl()); 
						if (photoFile.exists()) {
							int currentOrientation = ImageResizer.checkRotation(getItem(position).get(1).getOriginalAssetUrl());
							if (currentOrientation != ExifInterface.ORIENTATION_ROTATE_90 && currentOrientation != ExifInterface.ORIENTATION_ROTATE_270) {
								Picasso.with(context).load(photoFile).resize(threeRowWidth2, threeRowHeight).into(threeRowHolder.photo2);
							} else {
								Picasso.with(context).load(photoFile).resize(threeRowHeight, threeRowWidth2).into(threeRowHolder.photo2);
							}
						} else {
							Picasso.with(context)
							.load(getItem(position).get(1).getImageUrls().getThumbnail())
							.resize(threeRowWidth2, threeRowHeight)
							.into(threeRowHolder.photo2);						
						}
					} else {
						Picasso.with(context)
							.load(getItem(position).get(1).getImageUrls().getThumbnail())
							.resize(threeRowWidth2, threeRowHeight)
							.into(threeRowHolder.photo2);
					}

					if (getItem(position).get(1).getOverlay() != null) {
						threeRowHolder.overlayText2.setVisibility(View.VISIBLE);
						threeRowHolder.overlayText2
								.setLayoutParams(threeRowHolder.photo2
										.getLayoutParams());
						threeRowHolder.overlayText2.setPadding(
								threeTextPadding2, 0, threeTextPadding2, 0);
						float fontSize = threeRowHeight
								* getItem(position).get(1).getOverlay().getFontSize();
						threeRowHolder.overlayText2.setText(getItem(position)
								.get(1).getOverlay().getText());
						threeRowHolder.overlayText2.setTextSize(
								TypedValue.COMPLEX_UNIT_PX, fontSize);
					} else {
						threeRowHolder.overlayText2.setVisibility(View.GONE);
					}

					if (getItem(position).get(1).getFlaggedUsers().size() > 0) {
						threeRowHolder.photoFlagged2
								.setLayoutParams(threeRowHolder.photo2
										.getLayoutParams());
						threeRowHolder.photoFlagged2.setVisibility(View.VISIBLE);
					} else {
						threeRowHolder.photoFlagged2.setVisibility(View.GONE);
					}
					threeRowHolder.photo2.setOnClickListener(new PhotoViewOnClickListener(position, 1));
					if (getItem(position).get(1).getKind().equals("v")) {
						threeRowHolder.videoIcon2.setVisibility(View.VISIBLE);
					} else {
						threeRowHolder.videoIcon2.setVisibility(View.GONE);					
					}
				} else {
					threeRowHolder.photo2.setImageDrawable(null);
					threeRowHolder.photo2.setBackgroundColor(TransparentColor);
					threeRowHolder.photoFlagged2.setVisibility(View.GONE);
					threeRowHolder.photo2.setOnClickListener(null);
					threeRowHolder.videoIcon2.setVisibility(View.GONE);					
				}

				if (getItem(position).get(2).getId() != null) {
					if (getItem(position).get(2).getUserId().equals(currentUserId) && getItem(position).get(2).getOriginalAssetUrl() != null) {
						File photoFile = new File(getItem(position).get(2).getOriginalAssetUrl()); 
						if (photoFile.exists()) {
							int currentOrientation = ImageResizer.checkRotation(getItem(position).get(2).getOriginalAssetUrl());
							if (currentOrientation != ExifInterface.ORIENTATION_ROTATE_90 && currentOrientation != ExifInterface.ORIENTATION_ROTATE_270) {
								Picasso.with(context).load(photoFile).resize(threeRowWidth3, threeRowHeight).into(threeRowHolder.photo3);
							} else {
								Picasso.with(context).load(photoFile).resize(threeRowHeight, threeRowWidth3).into(threeRowHolder.photo3);
							}
						} else {
							Picasso.with(context)
							.load(getItem(position).get(2).getImageUrls().getThumbnail())
							.resize(threeRowWidth3, threeRowHeight)
							.into(threeRowHolder.photo3);
						}
					} else {
						Picasso.with(context)
								.load(getItem(position).get(2).getImageUrls().getThumbnail())
								.resize(threeRowWidth3, threeRowHeight)
								.into(threeRowHolder.photo3);						
					}

					if (getItem(position).get(2).getOverlay() != null) {
						threeRowHolder.overlayText3.setVisibility(View.VISIBLE);
						threeRowHolder.overlayText3
								.setLayoutParams(threeRowHolder.photo3
										.getLayoutParams());
						threeRowHolder.overlayText3.setPadding(
								threeTextPadding3, 0, threeTextPadding3, 0);
						float fontSize = threeRowHeight
								* getItem(position).get(2).getOverlay().getFontSize();
						threeRowHolder.overlayText3.setText(getItem(position)
								.get(2).getOverlay().getText());
						threeRowHolder.overlayText3.setTextSize(
								TypedValue.COMPLEX_UNIT_PX, fontSize);
					} else {
						threeRowHolder.overlayText3.setVisibility(View.GONE);
					}

					if (getItem(position).get(2).getFlaggedUsers().size() > 0) {
						threeRowHolder.photoFlagged3
								.setLayoutParams(threeRowHolder.photo3
										.getLayoutParams());
						threeRowHolder.photoFlagged3.setVisibility(View.VISIBLE);
					} else {
						threeRowHolder.photoFlagged3.setVisibility(View.GONE);
					}
					threeRowHolder.photo3.setOnClickListener(new PhotoViewOnClickListener(position, 2));
					
					if (getItem(position).get(2).getKind().equals("v")) {
						threeRowHolder.videoIcon3.setVisibility(View.VISIBLE);
					} else {
						threeRowHolder.videoIcon3.setVisibility(View.GONE);					
					}
					
				} else {
					threeRowHolder.photo3.setImageDrawable(null);
					threeRowHolder.photo3.setBackgroundColor(TransparentColor);
					threeRowHolder.photoFlagged3.setVisibility(View.GONE);
					threeRowHolder.photo3.setOnClickListener(null);
					threeRowHolder.videoIcon3.setVisibility(View.GONE);					
				}

				// Each slot's container is sized to its photo, including empty slots, which keep
				// the width computed from their post's aspect ratio.
				LayoutParams clp1 = threeRowHolder.cellContainer1.getLayoutParams();
				LayoutParams clp2 = threeRowHolder.cellContainer2.getLayoutParams();
				LayoutParams clp3 = threeRowHolder.cellContainer3.getLayoutParams();

				clp1.height = threeRowHeight;
				clp1.width = threeRowWidth1;
				clp2.height = threeRowHeight;
				clp2.width = threeRowWidth2;
				clp3.height = threeRowHeight;
				clp3.width = threeRowWidth3;
				threeRowHolder.cellContainer1.setLayoutParams(clp1);
				threeRowHolder.cellContainer2.setLayoutParams(clp2);
				threeRowHolder.cellContainer3.setLayoutParams(clp3);
						
				break;
			
			case HEADER_ROW_TYPE:
				HeaderRowHolder headerRowHolder;
				
				if (v == null) {
					v = LayoutInflater.from(context).inflate(
							R.layout.cluster_group_header_item, null);
					headerRowHolder = new HeaderRowHolder();
					headerRowHolder.avatarImage = (ImageView) v.findViewById(R.id.avatar_image);
					headerRowHolder.clusterGroupHeader = (TextView) v.findViewById(R.id.cluster_group_header);
					
					v.setTag(headerRowHolder);
				} else {
					headerRowHolder = (HeaderRowHolder) v.getTag();
				}
				
				// A header describes the rows that follow it, so it reads the first post of the
				// next position; when that row is missing or starts with null, the recycled view
				// is returned unchanged.
				ArrayList<ClusterPost> nextClusterPosts = getItem(position+1);
				
				if (nextClusterPosts != null && nextClusterPosts.get(0) != null) {
					
					ClusterPost photo = nextClusterPosts.get(0);
					
					ClusterUser user = photo.getClusterUser();

					String shortName = user.getNames().getShortName();
					
					String memberAvatarUrl = user.getAvatarUrls().getSmall();
					
					String headerTitle = "";
					
					// These params are null for a view just inflated without a parent, so the
					// header's height is only changed once the list has given it params.
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					
					if (sortAction == null) {
						sortAction = GetClusterPostsRequest.SortAction.UPLOAD_TIME;
					}
					// Upload-time and photographer orders show a full-height header, titled with
					// the poster's short name and upload time or just the name; time-taken and
					// favourites orders shrink it to 10 px and leave the title empty. Any other
					// order is treated like upload time.
					switch (sortAction) {
					case UPLOAD_TIME:
						if (lp != null) {
							lp.height = LayoutParams.MATCH_PARENT;
							v.setLayoutParams(lp);
						}
						headerTitle = buildUploadTimeHeader(shortName, photo.getUploadTime());
						break;
					case PHOTOGRAPHER:
						if (lp != null) {
							lp.height = LayoutParams.MATCH_PARENT;
							v.setLayoutParams(lp);
						}
						headerTitle = shortName;
						break;
					case TIME_TAKEN:
						if (lp != null) {
							lp.height = 10;
							v.setLayoutParams(lp);
						}
						break;
					case FAVORITES:
						if (lp != null) {
							lp.height = 10;
							v.setLayoutParams(lp);
						}
						break;
					default:
						if (lp != null) {
							lp.height = LayoutParams.MATCH_PARENT;
							v.setLayoutParams(lp);
						}
						headerTitle = buildUploadTimeHeader(shortName, photo.getUploadTime());
						break;
					}
					// Without an avatar URL the bundled empty-avatar drawable is loaded instead.
					if (memberAvatarUrl != null) {
						Picasso.with(context)
						.load(memberAvatarUrl)
						.into(headerRowHolder.avatarImage);
					} else {
						Picasso.with(context)
						.load(R.drawable.ic_empty_avatar)
						.into(headerRowHolder.avatarImage);
					}
					headerRowHolder.clusterGroupHeader.setText(headerTitle);
				}
				break;

			default:
				v = new View(context);
				break;
			}
			return v;
		}
	}
	
	/**
	 * Opens the slider at the tapped post: position is an adapter position into displayList and
	 * index the post's place within that row.
	 */
	public class PhotoViewOnClickListener implements View.OnClickListener {
		
		private int position;
		private int index;
		
		/**
		 * Leaves position and index at 0 until the setters are called.
		 */
		public PhotoViewOnClickListener() {
			
		}
		
		public PhotoViewOnClickListener(int position, int index) {
			this.position = position;
			this.index = index;
		}
		
		public void setPosition(int position) {
			this.position = position;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			// Does nothing while no rows are shown. The tapped post travels alone in a one-entry
			// map keyed by its id, along with the full clusterPhotoIds list and the post's place
			// in it: an id third in the list gives photo_index 2, and an id not in the list gives
			// -1.
			if (displayList != null && displayList.size() > 0) {
				ClusterPost photo = displayList.get(position).getPhotos().get(index);
				String photoId = photo.getId();
				int photoIndex = clusterPhotoIds.indexOf(photoId);
				HashMap<String, ClusterPost> cachedPhotos = new HashMap<String, ClusterPost>();
				cachedPhotos.put(photoId, photo);
				Intent intent = new Intent(context, PhotoSliderActivity.class);
				intent.putExtra("cluster_id", clusterId);
				intent.putExtra("photo_index", photoIndex);
				intent.putExtra("cluster_owner_id", clusterOwnerId);
				intent.putExtra("cluster_photo_ids", clusterPhotoIds);
				intent.putExtra("cached_photos", cachedPhotos);
				startActivity(intent);
			}
		}
	}

	
	
	/**
	 * Turns the sorted sections into PhotoRowFluid rows off the main thread and hands them back to
	 * the grid when done.
	 */
	public class GroupPhotosTask extends
			AsyncTask<Void, Void, ArrayList<PhotoRowFluid>> {

		/**
		 * Copies of the groups, made on the main thread, which clears and refills clusterPosts
		 * while the rows are built.
		 */
		private ArrayList<ArrayList<ClusterPost>> photoGroups = new ArrayList<ArrayList<ClusterPost>>();

		@Override
		protected void onPreExecute() {
			for (ArrayList<ClusterPost> photos : groupSortedSectionsForDisplay()) {
				photoGroups.add(new ArrayList<ClusterPost>(photos));
			}
		}

		/**
		 * Greedy packing per section: each post's width at the ideal height is added to a running
		 * width until it no longer fits in the screen width less the gaps between cells; the row
		 * so far is then closed and scaled by screen width over its summed width. Sections never
		 * share a row. Example with screen 1080, ideal 200, padding 4, aspect ratios 1.5, 1.5,
		 * 1.5, 1.0: 300, 600, 900 fit; 1100 fails against 1068, so three posts form a row of
		 * height 200 × 1080/900 = 240, and the last post alone gets 200 × 1080/200 = 1080.
		 */
		@Override
		protected ArrayList<PhotoRowFluid> doInBackground(Void... params) {

			ArrayList<PhotoRowFluid> tempDisplayList = new ArrayList<PhotoRowFluid>();
			PhotoRowFluid photoRow;

			int photoCount;
			int rowPhotoCount;
			double photoWidth;
			double photoRowWidth;
			double newRowHeight;
			int totalRowPadding;

			// screenWidth is an int but photoRowWidth is a double, so the ratios below divide as
			// doubles.
			int screenWidth = calculateScreenWidth();
			int cellPadding = resources.getDimensionPixelSize(R.dimen.photo_cell_padding);

			for (ArrayList<ClusterPost> photos : photoGroups) {

				photoRowWidth = 0;
				rowPhotoCount = 0;
				photoCount = 0;

				ArrayList<ClusterPost> subList = new ArrayList<ClusterPost>();

				for (ClusterPost photo : photos) {
					photoCount++;
					rowPhotoCount++;
					// Gaps for the row including the current post: n posts have n − 1 gaps between
					// them.
					totalRowPadding = (rowPhotoCount - 1) * cellPadding;

					photoWidth = photo.getAspectRatio() * idealRowHeight;
					photoRowWidth += photoWidth;

					if (photoRowWidth < (screenWidth - totalRowPadding)) {
						subList.add(photo);

						// Closes a section's last row when its final post fits. rowPhotoCount
						// never exceeds photoCount, so either count matching the section size only
						// happens on the final post.
						if (rowPhotoCount == photos.size()
								|| photoCount == photos.size()) {

							newRowHeight = idealRowHeight * (screenWidth / photoRowWidth);
							photoRow = new PhotoRowFluid(subList, (int) Math.floor(newRowHeight));
							tempDisplayList.add(photoRow);
						}

					} else {

						// A post too wide on its own gets a row to itself, scaled down: aspect 6.0
						// at height 200 is 1200 px, so the row height becomes 200 × 1080/1200 =
						// 180. The counters reset so the next post starts a fresh row.
						if (subList.size() == 0) {
							newRowHeight = idealRowHeight * (screenWidth / photoRowWidth);
							subList.add(photo);
							photoRow = new PhotoRowFluid(subList, (int) Math.floor(newRowHeight));
							tempDisplayList.add(photoRow);
							subList = new ArrayList<ClusterPost>();
							photoRowWidth = 0;
							rowPhotoCount = 0;
						} else {
							// The overflowing post's width is taken back out, the posts before it
							// form a row, and the overflowing post starts the next row with its
							// width as the running total.
							photoRowWidth -= photoWidth;
							newRowHeight = idealRowHeight * (screenWidth / photoRowWidth);
							photoRow = new PhotoRowFluid(subList, (int) newRowHeight);
							tempDisplayList.add(photoRow);
							subList = new ArrayList<ClusterPost>();

							subList.add(photo);
							photoRowWidth = photoWidth;

							// Last photo of the group gets its own row
							if (photoCount == photos.size()) {
								newRowHeight = idealRowHeight* (screenWidth / photoRowWidth);
								PhotoRowFluid newPhotoRow = new PhotoRowFluid(subList, (int) Math.floor(newRowHeight));
								tempDisplayList.add(newPhotoRow);
							} else {
								// The new row already holds the photo that overflowed.
								rowPhotoCount = 1;
							}
						}
					}
				}
			}

			return tempDisplayList;
		}

		/**
		 * Runs on the main thread. The bottom spinner is hidden every time, but the main spinner
		 * and list visibility change only through notifyList, which runs only when the rows
		 * changed.
		 */
		@Override
		protected void onPostExecute(
				ArrayList<PhotoRowFluid> tempDisplayList) {
			super.onPostExecute(tempDisplayList);
			loadingMorePosts.setVisibility(View.GONE);
			// Compared here, on the main thread, with the rows shown now; unchanged rows are not
			// rebound.
			if (compareOldNewDisplayList(tempDisplayList)) {
				displayList.clear();
				displayList.addAll(tempDisplayList);
				photosAdapter.notifyDataSetChanged();
				notifyList();
			}
		}
	}

}
