/*
 * Binds the three avatar views of a liked/seen row holder by id from a view or activity, and reset
 * nulls them again. Each lookup uses Butter Knife's required finder, so a layout lacking any of
 * these ids fails at inject time with an error naming the field.
 */
package com.synetro.android.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.synetro.android.R;

public class PhotoFeedLayoutFragment$LikedSeenRowHolder$$ViewInjector<T extends PhotoFeedLayoutFragment.LikedSeenRowHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.avatar_image, "field 'avatarImage'");
    target.avatarImage = finder.castView(view, R.id.avatar_image, "field 'avatarImage'");
    view = finder.findRequiredView(source, R.id.avatar_status, "field 'avatarStatus'");
    target.avatarStatus = finder.castView(view, R.id.avatar_status, "field 'avatarStatus'");
    view = finder.findRequiredView(source, R.id.avatar_initials, "field 'avatarInitials'");
    target.avatarInitials = finder.castView(view, R.id.avatar_initials, "field 'avatarInitials'");
  }

  /**
   * Dropping the references lets the views be collected once the holder outlives its row layout.
   */
  @Override public void reset(T target) {
    target.avatarImage = null;
    target.avatarStatus = null;
    target.avatarInitials = null;
  }
}
