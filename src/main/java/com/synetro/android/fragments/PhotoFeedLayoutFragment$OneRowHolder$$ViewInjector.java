/*
 * Fills a feed row holder's fields from its row layout: the milestone banner, photo and GIF views,
 * overlay and flag markers, the like, comment and options actions, the liked/seen horizontal list,
 * five comment views and a video icon. inject runs the lookups in order and stores each result on
 * the target, and reset clears the same twenty fields so the holder keeps no views after
 * unbinding. Every lookup is required, so the row layout must contain all of these ids or inject
 * fails on the first one missing, with a message naming that field.
 */
package com.synetro.android.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.synetro.android.R;
import com.synetro.android.views.HorizontalListView;

import pl.droidsonroids.gif.GifImageView;

public class PhotoFeedLayoutFragment$OneRowHolder$$ViewInjector<T extends PhotoFeedLayoutFragment.OneRowHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // milestoneBannerContainer, firstCommentContainer and videoIcon are stored as plain View, so
    // no cast is done and a view of any type under that id is accepted.
    view = finder.findRequiredView(source, R.id.milestone_container, "field 'milestoneBannerContainer'");
    target.milestoneBannerContainer = view;
    // castView converts to the field's declared type, so a view of another type under this id
    // fails here, with the field named in the message, instead of later at first use.
    view = finder.findRequiredView(source, R.id.milestone_banner_date, "field 'milestonBannerDate'");
    target.milestonBannerDate = finder.castView(view, R.id.milestone_banner_date, "field 'milestonBannerDate'");
    view = finder.findRequiredView(source, R.id.photo_container, "field 'photoContainer'");
    target.photoContainer = finder.castView(view, R.id.photo_container, "field 'photoContainer'");
    // The feed_photo id fills the field mainPhoto; the quoted label is the field name, not the id,
    // and only appears in error messages.
    view = finder.findRequiredView(source, R.id.feed_photo, "field 'mainPhoto'");
    target.mainPhoto = finder.castView(view, R.id.feed_photo, "field 'mainPhoto'");
    view = finder.findRequiredView(source, R.id.gif_image, "field 'gifImage'");
    target.gifImage = finder.castView(view, R.id.gif_image, "field 'gifImage'");
    view = finder.findRequiredView(source, R.id.overlay_text, "field 'overlayText'");
    target.overlayText = finder.castView(view, R.id.overlay_text, "field 'overlayText'");
    view = finder.findRequiredView(source, R.id.favorite_star_large, "field 'favoriteStarLarge'");
    target.favoriteStarLarge = finder.castView(view, R.id.favorite_star_large, "field 'favoriteStarLarge'");
    view = finder.findRequiredView(source, R.id.flagged_photo, "field 'flaggedPhoto'");
    target.flaggedPhoto = finder.castView(view, R.id.flagged_photo, "field 'flaggedPhoto'");
    view = finder.findRequiredView(source, R.id.like_action, "field 'likeAction'");
    target.likeAction = finder.castView(view, R.id.like_action, "field 'likeAction'");
    view = finder.findRequiredView(source, R.id.comment_action, "field 'commentAction'");
    target.commentAction = finder.castView(view, R.id.comment_action, "field 'commentAction'");
    view = finder.findRequiredView(source, R.id.options_action, "field 'optionsAction'");
    target.optionsAction = finder.castView(view, R.id.options_action, "field 'optionsAction'");
    view = finder.findRequiredView(source, R.id.liked_seen_list, "field 'likedSeenList'");
    target.likedSeenList = finder.castView(view, R.id.liked_seen_list, "field 'likedSeenList'");
    view = finder.findRequiredView(source, R.id.comments_container, "field 'commentsContainer'");
    target.commentsContainer = finder.castView(view, R.id.comments_container, "field 'commentsContainer'");
    // The five comment slots are separate fields bound to the fixed ids first_comment to
    // fifth_comment; adding a slot means adding an id to the layout and a matching pair of lines
    // here and a line in reset.
    view = finder.findRequiredView(source, R.id.first_comment, "field 'firstComment'");
    target.firstComment = finder.castView(view, R.id.first_comment, "field 'firstComment'");
    view = finder.findRequiredView(source, R.id.second_comment, "field 'secondComment'");
    target.secondComment = finder.castView(view, R.id.second_comment, "field 'secondComment'");
    view = finder.findRequiredView(source, R.id.third_comment, "field 'thirdComment'");
    target.thirdComment = finder.castView(view, R.id.third_comment, "field 'thirdComment'");
    view = finder.findRequiredView(source, R.id.fourth_comment, "field 'fourthComment'");
    target.fourthComment = finder.castView(view, R.id.fourth_comment, "field 'fourthComment'");
    view = finder.findRequiredView(source, R.id.fifth_comment, "field 'fifthComment'");
    target.fifthComment = finder.castView(view, R.id.fifth_comment, "field 'fifthComment'");
    view = finder.findRequiredView(source, R.id.first_comment_container, "field 'firstCommentContainer'");
    target.firstCommentContainer = view;
    view = finder.findRequiredView(source, R.id.video_icon, "field 'videoIcon'");
    target.videoIcon = view;
  }

  /**
   * Clears the fields in the same order inject sets them; any field added to inject must be nulled
   * here too, or the holder keeps a view reference after reset.
   */
  @Override public void reset(T target) {
    target.milestoneBannerContainer = null;
    target.milestonBannerDate = null;
    target.photoContainer = null;
    target.mainPhoto = null;
    target.gifImage = null;
    target.overlayText = null;
    target.favoriteStarLarge = null;
    target.flaggedPhoto = null;
    target.likeAction = null;
    target.commentAction = null;
    target.optionsAction = null;
    target.likedSeenList = null;
    target.commentsContainer = null;
    target.firstComment = null;
    target.secondComment = null;
    target.thirdComment = null;
    target.fourthComment = null;
    target.fifthComment = null;
    target.firstCommentContainer = null;
    target.videoIcon = null;
  }
}
