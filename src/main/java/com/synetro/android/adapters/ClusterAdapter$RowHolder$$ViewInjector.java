/*
 * Binds the eight views of a cluster row to the matching fields of a ClusterAdapter.RowHolder by
 * resource id, and clears them again on reset.
 */
package com.synetro.android.adapters;

import android.view.View;

import butterknife.ButterKnife;

import com.synetro.android.R;

public class ClusterAdapter$RowHolder$$ViewInjector<T extends ClusterAdapter.RowHolder> implements ButterKnife.Injector<T> {
  /**
   * Each id is looked up with findRequiredView, which throws when the id is missing, so the row
   * layout must hold all eight ids; the quoted field name goes into that error message.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.radial_gradient_overlay, "field 'radialGradientOverlay'");
    // Fields typed as plain View are assigned directly, while the ImageView and TextView fields go
    // through castView to take their declared type.
    target.radialGradientOverlay = view;
    view = finder.findRequiredView(source, R.id.cluster_banner, "field 'clusterBanner'");
    target.clusterBanner = finder.castView(view, R.id.cluster_banner, "field 'clusterBanner'");
    view = finder.findRequiredView(source, R.id.cluster_name, "field 'clusterName'");
    target.clusterName = finder.castView(view, R.id.cluster_name, "field 'clusterName'");
    view = finder.findRequiredView(source, R.id.invited_view, "field 'invitedView'");
    target.invitedView = view;
    view = finder.findRequiredView(source, R.id.activity_container, "field 'activityContainer'");
    target.activityContainer = view;
    view = finder.findRequiredView(source, R.id.activity_count, "field 'activityCount'");
    target.activityCount = finder.castView(view, R.id.activity_count, "field 'activityCount'");
    view = finder.findRequiredView(source, R.id.activity_description, "field 'activityDescription'");
    target.activityDescription = finder.castView(view, R.id.activity_description, "field 'activityDescription'");
    view = finder.findRequiredView(source, R.id.cluster_info, "field 'clusterInfo'");
    target.clusterInfo = finder.castView(view, R.id.cluster_info, "field 'clusterInfo'");
  }

  @Override public void reset(T target) {
    // Sets every bound field back to null, which drops the holder's references to the row's views.
    target.radialGradientOverlay = null;
    target.clusterBanner = null;
    target.clusterName = null;
    target.invitedView = null;
    target.activityContainer = null;
    target.activityCount = null;
    target.activityDescription = null;
    target.clusterInfo = null;
  }
}
