/*
 * Binds the four view fields of a OneRowHolder by resource id when ButterKnife.inject runs on it,
 * and reset sets the same four fields back to null. Each id goes through findRequiredView, so a
 * row layout lacking any of them fails the whole bind; the video icon is stored as a plain View
 * without castView.
 */
package com.synetro.android.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.synetro.android.R;

public class PhotoFluidLayoutFragment$OneRowHolder$$ViewInjector<T extends PhotoFluidLayoutFragment.OneRowHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.photo1, "field 'photo1'");
    target.photo1 = finder.castView(view, R.id.photo1, "field 'photo1'");
    view = finder.findRequiredView(source, R.id.flagged_photo1, "field 'photoFlagged1'");
    target.photoFlagged1 = finder.castView(view, R.id.flagged_photo1, "field 'photoFlagged1'");
    view = finder.findRequiredView(source, R.id.overlay_text, "field 'overlayText'");
    target.overlayText = finder.castView(view, R.id.overlay_text, "field 'overlayText'");
    view = finder.findRequiredView(source, R.id.video_icon, "field 'videoIcon'");
    target.videoIcon = view;
  }

  @Override public void reset(T target) {
    target.photo1 = null;
    target.photoFlagged1 = null;
    target.overlayText = null;
    target.videoIcon = null;
  }
}
