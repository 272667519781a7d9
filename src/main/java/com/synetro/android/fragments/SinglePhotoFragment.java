/*
 * Shows one post of a cluster full screen and lets the user zoom it, like it, comment on it, flag
 * it, delete it, save it, or make it the cluster cover. onCreate reads the arguments and registers
 * on the default EventBus. onActivityCreated binds the views, draws the cached post if its id
 * matches, and requests the full detail. When the detail arrives, populateView redraws the image,
 * computes the owner and flag state, fills the counters and attaches the click listeners. Dialogs
 * and other fragments talk back only through bus events. A Boolean event carries the shared show
 * or hide state of the information bar. Action and confirmation events are matched to this photo
 * by caller id or photo id.
 */
package com.synetro.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synetro.android.R;
import com.synetro.android.activities.VideoPlayerActivity;
import com.synetro.android.api.ApiRequest.ApiResponseListener;
import com.synetro.android.api.DeletePhotoRequest;
import com.synetro.android.api.FavoritePhotoRequest;
import com.synetro.android.api.FlagPhotoRequest;
import com.synetro.android.api.GetPhotoDetailRequest;
import com.synetro.android.api.SetClusterBannerRequest;
import com.synetro.android.api.UnfavoritePhotoRequest;
import com.synetro.android.api.UnflagPhotoRequest;
import com.synetro.android.application.ClusterApplication;
import com.synetro.android.dialogs.ListDialog;
import com.synetro.android.dialogs.SinglePhotoConfirmationDialog;
import com.synetro.android.events.ActionSelectedEvent;
import com.synetro.android.events.ConfirmationButtonClickedEvent.SelectedButton;
import com.synetro.android.events.ReloadPhotoInformationEvent;
import com.synetro.android.events.SinglePhotoConfirmationButtonClickedEvent;
import com.synetro.android.models.ClusterPost;
import com.synetro.android.models.ClusterPost.ClusterPhotoPermissions;
import com.synetro.android.models.ClusterUser;
import com.synetro.android.models.ImageUrls;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.PhotoDetailResponse;
import com.synetro.android.utils.GifDownloader;
import com.synetro.android.utils.GifDownloader.GifDownloadedCallback;
import com.synetro.android.utils.PhotoDownloader;
import com.synetro.android.utils.PhotoDownloader.SavePhotoOptions;
import com.synetro.android.utils.PhotoOptionsDialogBuilder;
import com.synetro.android.utils.PhotoOptionsDialogBuilder.PhotoOptions;
import com.synetro.android.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Picasso.LoadedFrom;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import uk.co.senab.photoview.PhotoViewAttacher;
import uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener;
import uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener;

public class SinglePhotoFragment extends Fragment
{
	private Context context;
	
	/**
	 * Static, so every instance shares it; each call to initializeViews overwrites it with the
	 * current configuration's orientation.
	 */
	private static int CurrentOrientation;
	/**
	 * Joined with the photo id to form the caller id given to dialogs, so each instance can pick
	 * out the ActionSelectedEvents meant for its own photo.
	 */
	private static final String CALLER_ID = SinglePhotoFragment.class.getSimpleName();

	/**
	 * The wanted visibility of the information bar, shared between fragments through Boolean bus
	 * events; checkShouldToggle compares it with the bar's real visibility.
	 */
	private boolean isShown;
	private PhotoViewAttacher photoViewAttacher;
	private GifImageView gifImageView;
	private ImageView mainPhoto;
	private TextView flaggedPhotoDescription;
	private TextView flaggedPhotoHeader;
	private Button unflagButton;
	private LinearLayout flaggedContainer;
	private TextView commentCount;
	private View commentsBubble;
	/**
	 * Drawn at once by loadCachedImage so something shows while the detail request runs, but only
	 * when its id equals clusterPhotoId.
	 */
	private ClusterPost cachedPhoto;
	/**
	 * Decides whether a star tap sends a like or an unlike; flipped at once on tap and recomputed
	 * from the liker list by checkHasFavorited.
	 */
	private boolean hasUserFavorited;
	private ImageView photoOptionsImage;
	private ImageView favoriteStar;
	private ImageView favoriteStarLarge;
	private TextView favoriteCount;
	private TextView overlayText;
	private View videoIcon;

	private View loadingSpinner;

	private TextView lowResolutionAlert;

	private boolean isTextPost;

	/**
	 * True when the current user owns the cluster, which is compared with clusterOwnerId rather
	 * than the post's uploader.
	 */
	private boolean isOwner;

	/**
	 * True when at least one user has flagged the post; hasFlagged below is true only when the
	 * current user is among the flaggers.
	 */
	private boolean isFlagged;

	private boolean hasFlagged;

	// Animations
	private Animation scaleUp;
	private Animation scaleDown;
	private Animation hidePhotoInformation;
	private Animation showPhotoInformation;

	/**
	 * Null until the first successful detail request; the click and tap listeners that read it are
	 * attached only in populateView, after it is set.
	 */
	private PhotoDetailResponse photoDetailResponse;
	private String clusterId, clusterOwnerId, clusterPhotoId, currentUserId;
	private boolean isVideo;
	private static final String CLUSTER_ID = "cluster_id";
	private static final String CLUSTER_OWNER_ID = "cluster_owner_id";
	private static final String SINGLE_PHOTO_ID = "single_photo_id";
	private static final String CACHED_PHOTO = "cached_photo";
	private static final String IS_SHOWN = "is_shown";
	public static final String PHOTO_COMMENTS_FRAGMENT_TAG = PhotoCommentsFragment.class.getSimpleName();
	private FrameLayout photoInformationContainer;
	/**
	 * Static and assigned in initializeViews, so all instances share the last context's resources.
	 */
	private static Resources resources;
	private static final String SHOULD_LAUNCH_COMMENTS = "should_launch_comments";
	private boolean shouldLaunchComments = false;
	/**
	 * Kept in portrait terms whatever the orientation, so the sizes loadPhoto computes do not
	 * change when the device is turned.
	 */
	private int screenWidth;
	private int screenHeight;
	private EventBus eventBus = EventBus.getDefault();

	/**
	 * Both the photo load and the map load deliver here; each bitmap replaces the main image, and
	 * update() makes the zoom attacher recompute its matrix for the new drawable. A failed load
	 * leaves the previous image in place.
	 */
	private Target target = new Target() {
		@Override
		public void onBitmapLoaded(Bitmap bitmap, LoadedFrom loadedFrom) 
		{
			mainPhoto.setImageBitmap(bitmap);
			photoViewAttacher.update();
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) 
		{
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) 
		{
		}
	};

	public static enum FC_TYPE
	{
		CREATOR, FAVORITE, COMMENT
	}

	@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState)
		{
			return inflater.inflate(R.layout.fragment_single_photo, container,					false);
		}

	/**
	 * Create a new instance of this fragment
	 * 
	 * @param clusterId
	 *            The cluster in which this photo is located
	 * @param clusterOwnerId
	 *            The owner ID of the cluster in which this photo is located
	 * @param photoId
	 *            The photo id
	 */
	public static SinglePhotoFragment newInstance(String clusterId,
			String clusterOwnerId, String photoId, int totalPhotos,
			int photoNumber, ClusterPost cachedPhoto, boolean isShown, boolean shouldLaunchComments)
	{
		// Everything is passed through the arguments bundle, which onCreate reads back;
		// totalPhotos and photoNumber are not stored.
		SinglePhotoFragment singlePhotoFragment = new SinglePhotoFragment();

		Bundle args = new Bundle();
		singlePhotoFragment.setArguments(args);

		args.putString(CLUSTER_ID, clusterId);
		args.putString(CLUSTER_OWNER_ID, clusterOwnerId);
		args.putString(SINGLE_PHOTO_ID, photoId);
		args.putSerializable(CACHED_PHOTO, cachedPhoto);
		args.putBoolean(IS_SHOWN, isShown);
		args.putBoolean(SHOULD_LAUNCH_COMMENTS, shouldLaunchComments);

		return singlePhotoFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Paired with unregister in onDestroy, so this instance receives bus events for its whole
		// lifetime.
		eventBus.register(this);

		Bundle args = getArguments();

		if (args != null)
		{
			clusterId = args.getString(CLUSTER_ID);
			clusterOwnerId = args.getString(CLUSTER_OWNER_ID);
			clusterPhotoId = args.getString(SINGLE_PHOTO_ID);
			cachedPhoto = (ClusterPost) args.getSerializable(CACHED_PHOTO);
			isShown = args.getBoolean(IS_SHOWN);
			shouldLaunchComments = args.getBoolean(SHOULD_LAUNCH_COMMENTS);
		}

		// Falls back to an empty string when no user id is stored, so the ownership, flag and like
		// checks then match no real id.
		currentUserId = ClusterApplication.getInstance()
				.getApplicationPreferences()
				.getString("cluster_user_id", "");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releases the zoom attacher that initializeViews created on mainPhoto.
		photoViewAttacher.cleanup();
		eventBus.unregister(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The context has to be set before initializeViews, which loads animations and reads the
		// display through it, and the views have to exist before checkShouldToggle and
		// loadCachedImage touch them.
		context = getActivity();
		initializeViews();
		checkShouldToggle();
		loadCachedImage();
		
		// Load additional photo information
		loadPhotoInformation();
	}

	private void initializeViews()
	{
		// getView returns the layout inflated in onCreateView, which has already run by
		// onActivityCreated.
		View v = getView();

		photoInformationContainer = (FrameLayout) v.findViewById(R.id.photo_information);
		mainPhoto = (ImageView) v.findViewById(R.id.main_photo);
		gifImageView = (GifImageView) v.findViewById(R.id.gif_image);
		flaggedContainer = (LinearLayout) v.findViewById(R.id.flagged_container);
		flaggedPhotoHeader = (TextView) v.findViewById(R.id.flagged_photo_header);
		flaggedPhotoDescription = (TextView) v.findViewById(R.id.flagged_photo_description);
		unflagButton = (Button) v.findViewById(R.id.unflag_button);
		favoriteStar = (ImageView) v.findViewById(R.id.favorite_star);
		videoIcon = v.findViewById(R.id.video_icon);
		commentsBubble = v.findViewById(R.id.comment_action);
		overlayText = (TextView) v.findViewById(R.id.overlay_text);
		commentCount = (TextView) v.findViewById(R.id.comment_count);
		favoriteCount = (TextView) v.findViewById(R.id.favorite_count);
		lowResolutionAlert = (TextView) v.findViewById(R.id.low_resolution_alert);
		photoOptionsImage = (ImageView) v.findViewById(R.id.photo_options_image);
		favoriteStarLarge = (ImageView) v.findViewById(R.id.favorite_star_large);
		loadingSpinner = v.findViewById(R.id.loading_spinner);

		// Load animations
		scaleUp = AnimationUtils.loadAnimation(context, R.anim.star_scale_up);
		scaleDown = AnimationUtils.loadAnimation(context, R.anim.star_scale_down);
		hidePhotoInformation = AnimationUtils.loadAnimation(context, R.anim.hide_photo_information);
		showPhotoInformation = AnimationUtils.loadAnimation(context, R.anim.show_photo_information);

		resources = context.getResources();
		CurrentOrientation = resources.getConfiguration().orientation;

		// Zoom support for the main photo
		photoViewAttacher = new PhotoViewAttacher(mainPhoto);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		
		display.getSize(size);

		// Example: a 1080x1920 portrait display stores width 1080 and height 1920; the same device
		// in landscape reports 1920x1080 and the values are swapped back to 1080 and 1920.
		if(CurrentOrientation == Configuration.ORIENTATION_PORTRAIT)
		{
			screenWidth = size.x;
			screenHeight = size.y;
		}
		else
		{
			screenWidth = size.y;
			screenHeight = size.x;
		}
	}

	private void setupListeners()
	{
		// Keep clicks on the information bar from reaching the views below
		photoInformationContainer.setOnClickListener(null);

		// The zoom attacher takes the photo's touches, so it gets the tap and long-press actions.
		photoViewAttacher.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				showPhotoOptionsDialog();
				return true;
			}
		});
		
		photoViewAttacher.setOnViewTapListener(new OnViewTapListener()
		{
			@Override
			public void onViewTap(View view, float x, float y)
			{
				// The tap posts the inverted shared state instead of toggling locally, so every
				// registered instance, this one included, moves its bar the same way.
				notifyControlsStateChanged();
			}
		});
		
		commentsBubble.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCommentsFragment();
			}
		});
		
		commentCount.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCommentsFragment();
			}
		});
		
		favoriteStar.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// The current like state picks the handler; each handler flips hasUserFavorited
				// before its request is sent.
				if(hasUserFavorited)
				{
					favoriteStarFilledClicked();
				}
				else
				{
					favoriteStarEmptyClicked();
				}
			}
		});
		
		photoOptionsImage.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View view)
			{
				showPhotoOptionsDialog();
			}
		});
		
		unflagButton.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				// The owner's button reads "delete post" when someone else flagged the photo.
				if (isOwner && !hasFlagged)
				{
					confirmDeletePhoto();
				}
				else
				{
					// Every other case, including an owner who flagged the post themselves, sends
					// an unflag.
					unflagPhoto();
				}
			}
		});
	}

	private void loadCachedImage()
	{
		// Assumes the cached post has a non-null id; when the ids differ nothing is drawn until
		// the detail request returns.
		if (cachedPhoto != null &&
				cachedPhoto.getId().equals(clusterPhotoId))
		{
			loadPhoto(cachedPhoto);
		}
	}
	
	// Returns boolean indicating if this is a low resolution photo
	private boolean loadPhoto(ClusterPost photo)
	{
		boolean lowResolution = false;
		ImageUrls imageUrls = photo.getImageUrls();
		String photoUrl;
		
		if(imageUrls.getFullscreen() != null)
		{
			photoUrl = imageUrls.getFullscreen();
		}
		else 
		{
			if(!photo.getKind().equals("v"))
				lowResolution = true;
			if(imageUrls.getFullsize() != null)
				photoUrl = imageUrls.getFullsize();
			else photoUrl = imageUrls.getThumbnail();
		}
		
		double aspectRatio = photo.getAspectRatio();
		
		int photoHeight;
		int photoWidth;
		
		// The aspect ratio is treated as width over height. With a 1080x1920 screen, ratio 1.5
		// gives 1080x720. Ratio 0.5 gives 960x1920. Ratio 0.75 first gives a width of 1440, which
		// is too wide, so the box becomes 1080x1440.
		if(aspectRatio > 1)
		{
			photoHeight = (int) ((1/aspectRatio) * screenWidth);
			photoWidth = screenWidth;
			
			if(photoHeight > screenHeight)
			{
				photoHeight = screenHeight;
				photoWidth = (int) (photoHeight * aspectRatio);
			}
		}
		else
		{
			photoWidth = (int) (screenHeight * aspectRatio);
			photoHeight = screenHeight;
			
			if(photoWidth > screenWidth)
			{
				photoWidth = screenWidth; // Crop image so it is focused on the body of the image
				photoHeight = (int) (photoWidth / aspectRatio);
			}
		}
		
		// A zero size, for example from a zero aspect ratio or from truncation, falls back to the
		// full screen side so resize never gets a zero dimension.
		if(photoWidth == 0) photoWidth = screenWidth;
		if(photoHeight == 0) photoHeight = screenHeight;
		
		mainPhoto.setVisibility(View.VISIBLE);
		// Picasso decodes the image at the computed box size and hands the bitmap to target rather
		// than straight to the view.
		Picasso.with(context)
		.load(photoUrl)
		.resize(photoWidth, photoHeight)
		.into(target);
		
		// Animated posts download the same URL again as a GIF into a view sized to the same box;
		// the still bitmap stays visible until the GIF is decoded.
		if(photo.isAnimated())
		{
			ViewGroup.LayoutParams giflp = gifImageView.getLayoutParams();
			giflp.height = photoHeight;
			giflp.width = photoWidth;
			gifImageView.setLayoutParams(giflp);
			loadGif(photoUrl);
		}

		// loadPhoto can run twice, once for the cached post and once for the detail, so the tap
		// listener is replaced or cleared each time and a previous video's player cannot stay
		// attached.
		if (photo.getKind().equals("v"))
		{
			isVideo = true;
			final String videoUrl = photo.getVideoUrls().getFullsize();
			videoIcon.setVisibility(View.VISIBLE);
			photoViewAttacher.setOnPhotoTapListener(new OnPhotoTapListener() 
			{
				@Override
				public void onPhotoTap(View view, float x, float y)
				{
					Intent i = new Intent(context, VideoPlayerActivity.class);
					i.putExtra("video_path", videoUrl);
					startActivity(i);
				}
			});
		}
		else
		{
			videoIcon.setVisibility(View.GONE);
			photoViewAttacher.setOnPhotoTapListener(null);
		}

		// Location posts also load a square static map image, screenWidth on each side, into the
		// same target, so it replaces the main bitmap when it arrives.
		if (photo.getKind().equals("l") && photo.getLocation() != null)
		{
			String staticMapUrl = Utils.generateStaticMapImage(				photo.getLocation().getLatitude(), 
					photo.getLocation().getLongitude(), 
					screenWidth,
					screenWidth, 
					photo.getLocation().getAccuracy());


			Picasso.with(context)
			.load(staticMapUrl)
			.into(target);
		}
		
		if(photo.getOverlay() != null)
		{
			isTextPost = true;
			overlayText.setVisibility(View.VISIBLE);
			
			// The overlay font size is treated as a fraction of the photo height; for example 0.05
			// on a 1440 px tall box gives 72 px.
			float fontSize = photoHeight * photo.getOverlay().getFontSize();
			overlayText.setText(photo.getOverlay().getText());
			overlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			
			// Make sure overlay text is only as large as the image
			ViewGroup.LayoutParams lp = overlayText.getLayoutParams();
			lp.width = photoWidth;
			lp.height = photoHeight;
			overlayText.setLayoutParams(lp);
			
			// Set padding on left and right
			int textPadding = (int) (screenWidth * .05);
			overlayText.setPadding(textPadding, 0, textPadding, 0);
		}
		else
		{
			isTextPost = false;
			overlayText.setVisibility(View.GONE);
		}
		
		return lowResolution;
	}
	
	private void loadGif(String gifUrl)
	{
		// The still bitmap is hidden only after the bytes decode into a GifDrawable.
		new GifDownloader(gifUrl, new GifDownloadedCallback()
		{	
			@Override
			public void onGifDownloaded(byte[] gifBytes)
			{
				GifDrawable gifDrawable = null;
				try
				{
					gifDrawable = new GifDrawable(gifBytes);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// The still photo stays when the GIF cannot be decoded.
					return;
				}
				// The download callback may arrive off the UI thread, so the view changes are
				// posted with runOnUiThread.
				final GifDrawable finalGifDrawable = gifDrawable;
				((Activity) context).runOnUiThread(new Runnable() 
				{
					@Override
					public void run()
					{
						mainPhoto.setVisibility(View.GONE);
						gifImageView.setVisibility(View.VISIBLE);
						gifImageView.setImageDrawable(finalGifDrawable);
					}
				});
			}
		}).downloadGif();
	}

	private void populateView()
	{
		if(this.photoDetailResponse != null)
		{
			ClusterPost photo = this.photoDetailResponse.getPhoto();
			String creatorId = photo.getUserId();
			// Redraws the image from the detail post, replacing whatever the cached post drew.
			boolean lowResolution = this.loadPhoto(photo);
			
			if(lowResolution)
			{
				// Needs the users map to contain the uploader; when the current user uploaded the
				// post, the cluster string is used in place of a name.
				String uploaderFirstName = this.photoDetailResponse.getUsers().get(creatorId).getNames().getShortName();
				String s = creatorId.equals(this.currentUserId) ? resources.getString(R.string.cluster) : uploaderFirstName;
				this.lowResolutionAlert.setText(resources.getString(R.string.low_resolution, s));
				this.lowResolutionAlert.setVisibility(View.VISIBLE);
			}
			else
			{
				this.lowResolutionAlert.setVisibility(View.GONE);
			}

			// Reset before recomputing, so a reload after a change on the server does not keep
			// earlier values.
			hasFlagged = false;
			isOwner = false;
			isFlagged = false;


			if (this.currentUserId.equals(this.clusterOwnerId)) {
				isOwner = true;
			}

			if (photo.getFlaggedUsers().contains(this.currentUserId)) {
				hasFlagged = true;
			}

			if (photo.getFlaggedUsers().size() > 0)
			{
				isFlagged = true;
			}

			// Runs again on every reload; each setOnClickListener call replaces the previous
			// listener, so view listeners do not pile up.
			setCommentsText();
			setFavoritesText();
			checkHasFlagged();
			checkHasFavorited();
			setupListeners();
			checkShouldShowFavorite();
		}
	}

	private void setCommentsText()
	{
		int commentsSize = photoDetailResponse.getPhoto().getCommentsCount();

		if (commentsSize > 0)
		{
			commentCount.setVisibility(View.VISIBLE);
			// One comment uses the singular string; any other positive count is formatted into
			// x_comments, for example "5".
			String s = (commentsSize == 1) ? resources.getString(R.string.one_comment) : resources.getString(R.string.x_comments, commentsSize);
			commentCount.setText(s);
		}
		else
		{
			commentCount.setVisibility(View.GONE);
			commentCount.setText("");
		}
	}

	private void setFavoritesText()
	{
		ArrayList<String> favoritedBy = photoDetailResponse.getPhoto().getFavoritedBy();
		
		if (favoritedBy != null && favoritedBy.size() > 0)
		{
			favoriteCount.setVisibility(View.VISIBLE);
			String s = (favoritedBy.size() == 1) ? resources.getString(R.string.one_like) : resources.getString(R.string.x_likes, favoritedBy.size());
			favoriteCount.setText(s);
		}
		else
		{
			favoriteCount.setVisibility(View.GONE);
			favoriteCount.setText("");
		}
	}
	
	private void checkShouldShowFavorite()
	{
		ArrayList<String> permissions = photoDetailResponse.getPhoto().getPermissions();
		// When the permissions are null or empty the star keeps whatever visibility it already
		// had.
		if(permissions != null && !permissions.isEmpty())
		{
			boolean shouldShowFavoriteAction = permissions.contains(ClusterPhotoPermissions.FAVORITE.getValue());
			if(shouldShowFavoriteAction)
			{
				favoriteStar.setVisibility(View.VISIBLE);
			}
			else
			{
				favoriteStar.setVisibility(View.GONE);
			}
		}
	}
	
	private void checkHasFlagged()
	{
		int flaggedVisibility = View.GONE;
		
		if(isFlagged)
		{
			flaggedVisibility = View.VISIBLE;
		}
		
		// The flagged overlay takes mainPhoto's layout parameters so it covers the same area, and
		// its null click listener keeps taps from reaching the photo below.
		flaggedContainer.setLayoutParams(mainPhoto.getLayoutParams());
		flaggedContainer.setVisibility(flaggedVisibility);
		flaggedContainer.setOnClickListener(null); // Don't let clicks go through the layout
		
		// The current user's own flag is checked first, so it wins even for an owner. The owner
		// branch names only the first flagger in the list. In any other case the texts are left as
		// they were.
		if (hasFlagged)
		{
			String userUploader = photoDetailResponse.getUsers().get(photoDetailResponse.getPhoto().getUserId()).getNames().getShortName();
			flaggedPhotoHeader.setText(resources.getString(R.string.you_flagged_post));
			flaggedPhotoDescription.setText(resources.getString(R.string.you_flagged_for_removal, userUploader));
			unflagButton.setText(resources.getString(R.string.unflag_post));
		}
		else if (isOwner && isFlagged)
		{
			String userFlagger = photoDetailResponse.getUsers().get(photoDetailResponse.getPhoto().getFlaggedUsers().get(0)).getNames().getShortName();
			flaggedPhotoHeader.setText(resources.getString(R.string.someone_flagged_post));
			flaggedPhotoDescription.setText(resources.getString(R.string.someone_flagged_for_removal, userFlagger));
			unflagButton.setText(resources.getString(R.string.delete_post));
		}

		// The bars are hidden whenever the post is flagged; only a successful unflag shows them
		// again.
		if(isFlagged)
		{
			togglePhotoBars(View.GONE);
		}
	}
	
	private void checkHasFavorited()
	{
		hasUserFavorited = false;

		ArrayList<String> favoritedBy = photoDetailResponse.getPhoto().getFavoritedBy();
		if (favoritedBy != null && favoritedBy.contains(currentUserId))
		{
			hasUserFavorited = true;
		}

		if (hasUserFavorited)
		{
			favoriteStar.setImageDrawable(resources.getDrawable(R.drawable.ic_heart_filled));
		}
		else
		{
			favoriteStar.setImageDrawable(resources.getDrawable(R.drawable.ic_heart));
		}
	}

	private void togglePhotoBars()
	{
		// View.isShown is true only when the container and all its ancestors are visible, so the
		// toggle goes from what is really on screen.
		final boolean isShown = this.photoInformationContainer.isShown();
		final int willSetVisibility = (isShown) ? View.GONE : View.VISIBLE;
		togglePhotoBars(willSetVisibility);
	}

	private void togglePhotoBars(final int willSetVisibility)
	{
		// When hiding, the view is set GONE at the end so the hide animation can be seen. When
		// showing, it is set VISIBLE at the start for the same reason.
		if(willSetVisibility == View.GONE)
		{
			AnimationListener hideListener = new AnimationListener() 
			{
				@Override
				public void onAnimationStart(Animation animation) 
				{

				}
				
				@Override
				public void onAnimationRepeat(Animation animation) 
				{

				}
				
				@Override
				public void onAnimationEnd(Animation animation) 
				{
					photoInformationContainer.setVisibility(willSetVisibility);
				}
			};
			
			hidePhotoInformation.setAnimationListener(hideListener);
			photoInformationContainer.startAnimation(hidePhotoInformation);
		}
		else
		{
			AnimationListener showListener = new AnimationListener() 
			{
				@Override
				public void onAnimationStart(Animation animation) 
				{
					photoInformationContainer.setVisibility(willSetVisibility);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) 
				{

				}
				
				@Override
				public void onAnimationEnd(Animation animation) 
				{
					
				}
			};
			
			showPhotoInformation.setAnimationListener(showListener);
			photoInformationContainer.startAnimation(showPhotoInformation);
		}
	}

	private void notifyControlsStateChanged()
	{
		// Any Boolean posted on the default bus reaches onEvent(Boolean) in every registered
		// instance.
		eventBus.post(!isShown);
	}

	public void onEvent(Boolean isShown)
	{
		// Update global state
		this.isShown = isShown;

		// Update this state
		checkShouldToggle();
	}

	private void checkShouldToggle()
	{
		// Toggles only when the wanted state differs from the real one, so repeated identical
		// events do not replay the animation.
		boolean shown = this.photoInformationContainer.isShown();
		
		if (this.isShown != shown)
		{
			togglePhotoBars();
		}
	}
	
	private void addFavorite()
	{
		ArrayList<String> favoritedBy = photoDetailResponse.getPhoto().getFavoritedBy();
		// A null list is replaced by a new one holding only the current user, and it is stored
		// back on the post through the setter.
		if (favoritedBy != null)
		{
			favoritedBy.add(currentUserId);
		}
		else
		{
			favoritedBy = new ArrayList<String>();
			favoritedBy.add(currentUserId);
		}

		photoDetailResponse.getPhoto().setFavoritedBy(favoritedBy);
		setFavoritesText();
	}

	private void removeFavorite()
	{
		ArrayList<String> currentFavorites = photoDetailResponse.getPhoto().getFavoritedBy();
		
		if (currentFavorites != null && currentFavorites.size() > 0)
		{
			if (currentFavorites.contains(currentUserId))
			{
				// Removes the first occurrence only; the counter is then redrawn from the list.
				currentFavorites.remove(currentUserId);
			}
		}
		
		setFavoritesText();
	}
	
	private void favoriteStarFilledClicked()
	{
		hasUserFavorited = false;
		favoriteStar.setImageDrawable(resources.getDrawable(R.drawable.ic_heart));
		// The star image and animation change before the request is sent, so the tap gets feedback
		// at once.
		favoriteStarLarge.startAnimation(scaleDown);
		unfavoritePhoto();
	}
	
	private void favoriteStarEmptyClicked()
	{
		hasUserFavorited = true;
		favoriteStar.setImageDrawable(resources.getDrawable(R.drawable.ic_heart_filled));
		favoriteStarLarge.startAnimation(scaleUp);
		favoritePhoto();
	}

	private void showPhotoOptionsDialog()
	{
		ClusterPost photo = photoDetailResponse.getPhoto();
		ArrayList<String> permissions = photo.getPermissions();
		// The dialog's choices are built from the post's permissions, the user's flag state and
		// the kind, and the caller id brings the chosen action back to
		// onEvent(ActionSelectedEvent) here.
		ListDialog photoOptionsDialog = new PhotoOptionsDialogBuilder(CALLER_ID.concat(clusterPhotoId), permissions, hasFlagged, photo.getKind(), resources).build();
		photoOptionsDialog.show(getFragmentManager(), "PhotoOptionsDialog");
	}

	private void favoritePhoto()
	{
		new FavoritePhotoRequest(clusterPhotoId).post(new ApiResponseListener()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
			}

			@Override
			public void onFailure(ApiResponse result)
			{
				// Takes back the immediate add, then redraws the star from the restored list.
				removeFavorite();
				checkHasFavorited();
			}
		});
		// The local list is updated immediately, without waiting for the request, and the counter
		// is redrawn from it. A failed request takes the change back.
		addFavorite();
	}

	private void unfavoritePhoto()
	{
		new UnfavoritePhotoRequest(clusterPhotoId).post(new ApiResponseListener()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
			}

			@Override
			public void onFailure(ApiResponse result)
			{
				// Puts the user back into the list and redraws the star, undoing the immediate
				// removal.
				addFavorite();
				checkHasFavorited();
			}
		});

		// The local list is updated immediately, without waiting for the request. A failed
		// request takes the change back.
		removeFavorite();
	}

	public void loadPhotoInformation()
	{
		new GetPhotoDetailRequest(clusterPhotoId).get(new ApiResponseListener()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				// Display information on page
				photoDetailResponse = (PhotoDetailResponse) response.getDeserializedResult();
				populateView();

				// Show comments fragment if necessary
				if (shouldLaunchComments)
				{
					// Cleared, so only the first successful load opens the comments.
					shouldLaunchComments = false;
					showCommentsFragment();
				}
			}

			@Override
			public void onFailure(ApiResponse result)
			{
				// Only a toast; any cached image already drawn stays on screen.
				Toast.makeText(context, R.string.whoops_problem, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void showCommentsFragment()
	{
		// The comments fragment goes into this fragment's own child container, replacing anything
		// already there, with slide animations on enter, exit and back navigation.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();

		String uploaderAvatarUrl = "";

		if (photoDetailResponse != null && photoDetailResponse.getPhoto() != null)
		{
			LinkedHashMap<String, ClusterUser> clusterUsers = photoDetailResponse.getUsers();
			String userId = photoDetailResponse.getPhoto().getUserId();
			ClusterUser user = clusterUsers.get(userId);
			uploaderAvatarUrl = user.getAvatarUrls().getSmall();
		}
		
		// Commenting is allowed only when the post's permissions include COMMENT; null or empty
		// permissions leave it off.
		boolean shouldAllowCommenting = false;
		ArrayList<String> permissions = photoDetailResponse.getPhoto().getPermissions();
		if(permissions != null && !permissions.isEmpty())
		{
			shouldAllowCommenting = permissions.contains(ClusterPhotoPermissions.COMMENT.getValue());
		}

		PhotoCommentsFragment photoCommentsFragment = PhotoCommentsFragment.newInstance(clusterId, clusterPhotoId, uploaderAvatarUrl, shouldAllowCommenting);
		// Links the comments fragment back to this fragment with request code 0.
		photoCommentsFragment.setTargetFragment(this, 0);

		ft.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up,
				R.anim.slide_in_down, R.anim.slide_out_down);

		ft.replace(R.id.child_fragment_container, photoCommentsFragment,
				PhotoCommentsFragment.class.getSimpleName()).commit();
	}

	private void deletePhoto()
	{
		new DeletePhotoRequest(clusterPhotoId).post(new ApiResponseListener()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				// kill self
				((Activity) context).finish();
			}

			@Override
			public void onFailure(ApiResponse result)
			{

			}
		});
	}

	private void flagUnflagPhoto()
	{
		// The direction matches the wording confirmFlagPhoto chose from the same flag.
		if (hasFlagged)
		{
			unflagPhoto();
		}
		else
		{
			flagPhoto();
		}
	}

	private void flagPhoto()
	{
		new FlagPhotoRequest(clusterPhotoId).post(new ApiResponseListener()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				// Both flags are set before checkHasFlagged redraws the overlay, which also hides
				// the bars.
				hasFlagged = true;
				isFlagged = true;
				checkHasFlagged();
			}

			@Override
			public void onFailure(ApiResponse result)
			{
				// unable to flag
			}
		});
	}

	private void unflagPhoto()
	{
		new UnflagPhotoRequest(clusterPhotoId).post(new ApiResponseListener()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				hasFlagged = false;
				isFlagged = false;
				
				// Shown here explicitly because checkHasFlagged only ever hides the bars.
				togglePhotoBars(View.VISIBLE);
				checkHasFlagged();
			}

			@Override
			public void onFailure(ApiResponse result)
			{
			}
		});
	}

	private void sendSetClusterCoverRequest()
	{
		new SetClusterBannerRequest(clusterId, clusterPhotoId).post(new ApiResponseListener()
		{
			@Override
			public void onSuccess(ApiResponse result){}

			@Override
			public void onFailure(ApiResponse result)
			{
				Toast.makeText(context, "Unable to change the cover. Sorry about that!", Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void showSavePhotoOptions()
	{
		// A LinkedHashMap keeps insertion order, so the dialog lists high, low and cancel in that
		// order; each label maps to the enum that comes back in the ActionSelectedEvent.
		Map<String, Enum<?>> saveOptions = new LinkedHashMap<String, Enum<?>>();

		saveOptions.put(resources.getString(R.string.save_high_resolution), SavePhotoOptions.HIGH_RESOLUTION);
		saveOptions.put(resources.getString(R.string.save_low_resolution), SavePhotoOptions.LOW_RESOLUTION);
		saveOptions.put(resources.getString(R.string.cancel), SavePhotoOptions.CANCEL);

		// Uses the same caller id as the options dialog, so onEvent(ActionSelectedEvent) handles
		// both dialogs' results.
		ListDialog savePhotoOptionsDialog = ListDialog.newInstance(saveOptions, CALLER_ID.concat(clusterPhotoId), 0);
		savePhotoOptionsDialog.show(getFragmentManager(), "SavePhotoOptions");
	}

	private void sendSavePhotoRequest(SavePhotoOptions option)
	{
		if (photoDetailResponse != null && photoDetailResponse.getPhoto() != null)
		{
			PhotoDownloader photoDownloader = new PhotoDownloader(context, option, photoDetailResponse.getPhoto().getImageUrls());
			photoDownloader.downloadPhoto();
		}
		else
		{
			Toast.makeText(context, "Unable to save photo. Please try again.", Toast.LENGTH_SHORT).show();
		}
	}

	private void sendSaveVideoRequest()
	{
		if (photoDetailResponse != null && photoDetailResponse.getPhoto() != null)
		{
			PhotoDownloader photoDownloader = new PhotoDownloader(context, photoDetailResponse.getPhoto().getVideoUrls());
			photoDownloader.downloadVideo();
		}
		else
		{
			Toast.makeText(context, "Unable to save video. Please try again.", Toast.LENGTH_SHORT).show();
		}
	}

	private void confirmDeletePhoto()
	{
		String message = resources.getString(R.string.confirm_delete_post);
		String positiveButtonText = resources.getString(R.string.delete_post);
		String cancelButtonText = resources.getString(R.string.cancel);
		// Request code 34 comes back in the confirmation event, and onEvent sends it to
		// deletePhoto.
		SinglePhotoConfirmationDialog confirmationDialog = SinglePhotoConfirmationDialog.newInstance(message, positiveButtonText, cancelButtonText, clusterPhotoId, 34);

		try
		{
			confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
		}
		catch (Exception e)
		{
			// This errors if the dialog is attempted to be shown after this part of the activity lifecycle:
			// onSaveInstanceState is already called
		}
	}

	private void confirmFlagPhoto()
	{
		int msg, positiveButton;
		
		if (hasFlagged)
		{
			msg = R.string.confirm_unflag_post;
			positiveButton = R.string.unflag_post;
		}

		else
		{
			msg = R.string.confirm_flag_post;
			positiveButton = R.string.flag_post;
		}

		// Request code 35 comes back in the confirmation event, and onEvent sends it to
		// flagUnflagPhoto.
		SinglePhotoConfirmationDialog confirmationDialog = SinglePhotoConfirmationDialog.newInstance(resources.getString(msg),
				resources.getString(positiveButton), resources.getString(R.string.cancel), clusterPhotoId, 35);

		try
		{
			confirmationDialog.show(getFragmentManager(), "ConfirmationDialog");
		}
		catch (Exception e)
		{
			// This errors if the dialog is attempted to be shown after this part of the activity lifecycle:
			// onSaveInstanceState is already called
		}
	}

	/**************************************************************************/
	/*** Event Listeners ***/
	/**************************************************************************/

	public void onEvent(ActionSelectedEvent actionSelectedEvent)
	{
		Enum<?> genericAction = actionSelectedEvent.getGenericAction();

		// Every registered instance receives each selection, so the caller id check keeps only the
		// ones from this photo's dialogs.
		if (actionSelectedEvent.getCallerId() != null &&
				actionSelectedEvent.getCallerId().equals(CALLER_ID.concat(clusterPhotoId)))
		{
			if(genericAction instanceof PhotoOptions)
			{
				final PhotoOptions option = (PhotoOptions) genericAction;

				switch (option)
				{
				case DELETE_PHOTO:
					confirmDeletePhoto();
					break;
				case FLAG_PHOTO:
					confirmFlagPhoto();
					break;
				case SET_PHOTO:
					sendSetClusterCoverRequest();
					break;
				case SAVE_PHOTO:
					showSavePhotoOptions();
					break;
				case SAVE_VIDEO:
					sendSaveVideoRequest();
					break;
				}
			}
			else if(genericAction instanceof SavePhotoOptions)
			{
				final SavePhotoOptions option = (SavePhotoOptions) genericAction;
				
				switch(option)
				{
				// Cancel closes the dialog with no request.
				case CANCEL:
					break;
				case HIGH_RESOLUTION:
					sendSavePhotoRequest(option);
					break;
				case LOW_RESOLUTION:
					sendSavePhotoRequest(option);
					break;
				}
			}
		}
	}

	public void onEvent(ReloadPhotoInformationEvent event)
	{
		// Fetches the detail again and repopulates the whole view through populateView.
		loadPhotoInformation();
	}

	public void onEvent(SinglePhotoConfirmationButtonClickedEvent event)
	{
		// Every registered instance receives the event, so only a positive button press for this
		// photo id goes on to the request-code switch.
		if (canExecute(event))
		{
			switch (event.getRequestCode())
			{
			case 34:
				deletePhoto();
				break;

			case 35:
				flagUnflagPhoto();
				break;
			}
		}
	}

	/**************************************************************************/
	/*** Private helpers ***/
	/**************************************************************************/

	private boolean canExecute(SinglePhotoConfirmationButtonClickedEvent event)
	{
		return (event.getSelectedButton() == SelectedButton.POSITIVE_BUTTON && event.getClusterPhotoId().equals(clusterPhotoId));
	}
}
