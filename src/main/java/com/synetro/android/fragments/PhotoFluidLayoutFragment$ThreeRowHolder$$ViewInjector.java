/*
 * Fills the sixteen view fields of a ThreeRowHolder from an inflated row by resource id, and reset
 * sets the same sixteen back to null. ButterKnife.inject on a ThreeRowHolder reaches inject
 * through this class. The adapter's three-post branch then sizes these views and loads images into
 * them.
 */
package com.synetro.android.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.synetro.android.R;

public class PhotoFluidLayoutFragment$ThreeRowHolder$$ViewInjector<T extends PhotoFluidLayoutFragment.ThreeRowHolder> implements ButterKnife.Injector<T> {
  /**
   * Each step looks the id up in source with findRequiredView, which fails the bind when the id is
   * absent, then castView converts the view to the field's declared type. Every id must therefore
   * exist in the row layout, even for slots a given row leaves empty.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The container for a row's fourth and later posts is bound first; the adapter empties and
    // refills it on every bind.
    view = finder.findRequiredView(source, R.id.additional_photos_container, "field 'additionalPhotosContainer'");
    target.additionalPhotosContainer = finder.castView(view, R.id.additional_photos_container, "field 'additionalPhotosContainer'");
    view = finder.findRequiredView(source, R.id.photo1, "field 'photo1'");
    target.photo1 = finder.castView(view, R.id.photo1, "field 'photo1'");
    view = finder.findRequiredView(source, R.id.photo2, "field 'photo2'");
    target.photo2 = finder.castView(view, R.id.photo2, "field 'photo2'");
    view = finder.findRequiredView(source, R.id.photo3, "field 'photo3'");
    target.photo3 = finder.castView(view, R.id.photo3, "field 'photo3'");
    view = finder.findRequiredView(source, R.id.flagged_photo1, "field 'photoFlagged1'");
    target.photoFlagged1 = finder.castView(view, R.id.flagged_photo1, "field 'photoFlagged1'");
    view = finder.findRequiredView(source, R.id.flagged_photo2, "field 'photoFlagged2'");
    target.photoFlagged2 = finder.castView(view, R.id.flagged_photo2, "field 'photoFlagged2'");
    view = finder.findRequiredView(source, R.id.flagged_photo3, "field 'photoFlagged3'");
    target.photoFlagged3 = finder.castView(view, R.id.flagged_photo3, "field 'photoFlagged3'");
    view = finder.findRequiredView(source, R.id.overlay_text1, "field 'overlayText1'");
    target.overlayText1 = finder.castView(view, R.id.overlay_text1, "field 'overlayText1'");
    view = finder.findRequiredView(source, R.id.overlay_text2, "field 'overlayText2'");
    target.overlayText2 = finder.castView(view, R.id.overlay_text2, "field 'overlayText2'");
    view = finder.findRequiredView(source, R.id.overlay_text3, "field 'overlayText3'");
    target.overlayText3 = finder.castView(view, R.id.overlay_text3, "field 'overlayText3'");
    view = finder.findRequiredView(source, R.id.cell_container1, "field 'cellContainer1'");
    target.cellContainer1 = finder.castView(view, R.id.cell_container1, "field 'cellContainer1'");
    view = finder.findRequiredView(source, R.id.cell_container2, "field 'cellContainer2'");
    target.cellContainer2 = finder.castView(view, R.id.cell_container2, "field 'cellContainer2'");
    view = finder.findRequiredView(source, R.id.cell_container3, "field 'cellContainer3'");
    target.cellContainer3 = finder.castView(view, R.id.cell_container3, "field 'cellContainer3'");
    // The video icons are declared as plain View fields, so they are assigned without castView.
    view = finder.findRequiredView(source, R.id.video_icon1, "field 'videoIcon1'");
    target.videoIcon1 = view;
    view = finder.findRequiredView(source, R.id.video_icon2, "field 'videoIcon2'");
    target.videoIcon2 = view;
    view = finder.findRequiredView(source, R.id.video_icon3, "field 'videoIcon3'");
    target.videoIcon3 = view;
  }

  /**
   * Nulls every field inject set, so the holder keeps no references to the row's views afterwards.
   */
  @Override public void reset(T target) {
    target.additionalPhotosContainer = null;
    target.photo1 = null;
    target.photo2 = null;
    target.photo3 = null;
    target.photoFlagged1 = null;
    target.photoFlagged2 = null;
    target.photoFlagged3 = null;
    target.overlayText1 = null;
    target.overlayText2 = null;
    target.overlayText3 = null;
    target.cellContainer1 = null;
    target.cellContainer2 = null;
    target.cellContainer3 = null;
    target.videoIcon1 = null;
    target.videoIcon2 = null;
    target.videoIcon3 = null;
  }
}
