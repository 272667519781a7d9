/*
 * Fills the ten view fields of a TwoRowHolder, two photos with their flagged markers, overlays,
 * cell containers and video icons, by resource id; reset sets the same ten back to null.
 * ButterKnife.inject on a TwoRowHolder reaches inject through this class.
 */
package com.synetro.android.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.synetro.android.R;

public class PhotoFluidLayoutFragment$TwoRowHolder$$ViewInjector<T extends PhotoFluidLayoutFragment.TwoRowHolder> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView fails the bind when an id is missing from source, and castView converts each
   * found view to its field's type, so the two-post row layout must carry every id used here.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.photo1, "field 'photo1'");
    target.photo1 = finder.castView(view, R.id.photo1, "field 'photo1'");
    view = finder.findRequiredView(source, R.id.photo2, "field 'photo2'");
    target.photo2 = finder.castView(view, R.id.photo2, "field 'photo2'");
    view = finder.findRequiredView(source, R.id.flagged_photo1, "field 'photoFlagged1'");
    target.photoFlagged1 = finder.castView(view, R.id.flagged_photo1, "field 'photoFlagged1'");
    view = finder.findRequiredView(source, R.id.flagged_photo2, "field 'photoFlagged2'");
    target.photoFlagged2 = finder.castView(view, R.id.flagged_photo2, "field 'photoFlagged2'");
    view = finder.findRequiredView(source, R.id.overlay_text1, "field 'overlayText1'");
    target.overlayText1 = finder.castView(view, R.id.overlay_text1, "field 'overlayText1'");
    view = finder.findRequiredView(source, R.id.overlay_text2, "field 'overlayText2'");
    target.overlayText2 = finder.castView(view, R.id.overlay_text2, "field 'overlayText2'");
    view = finder.findRequiredView(source, R.id.cell_container1, "field 'cellContainer1'");
    target.cellContainer1 = finder.castView(view, R.id.cell_container1, "field 'cellContainer1'");
    view = finder.findRequiredView(source, R.id.cell_container2, "field 'cellContainer2'");
    target.cellContainer2 = finder.castView(view, R.id.cell_container2, "field 'cellContainer2'");
    // The video icons are plain View fields, so they are stored without castView.
    view = finder.findRequiredView(source, R.id.video_icon1, "field 'videoIcon1'");
    target.videoIcon1 = view;
    view = finder.findRequiredView(source, R.id.video_icon2, "field 'videoIcon2'");
    target.videoIcon2 = view;
  }

  /**
   * Clears every field inject set, leaving the holder with no references to the row's views.
   */
  @Override public void reset(T target) {
    target.photo1 = null;
    target.photo2 = null;
    target.photoFlagged1 = null;
    target.photoFlagged2 = null;
    target.overlayText1 = null;
    target.overlayText2 = null;
    target.cellContainer1 = null;
    target.cellContainer2 = null;
    target.videoIcon1 = null;
    target.videoIcon2 = null;
  }
}
