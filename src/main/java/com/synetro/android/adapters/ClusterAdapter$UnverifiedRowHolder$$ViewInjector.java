/*
 * Binds the three views of the unverified-cluster row to the fields of a
 * ClusterAdapter.UnverifiedRowHolder by resource id, and sets them back to null on reset.
 */
package com.synetro.android.adapters;

import android.view.View;

import butterknife.ButterKnife;

import com.synetro.android.R;

public class ClusterAdapter$UnverifiedRowHolder$$ViewInjector<T extends ClusterAdapter.UnverifiedRowHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when an id is missing, so the row layout must hold all three ids.
    view = finder.findRequiredView(source, R.id.unverified_cluster_banner, "field 'unverifiedClusterBanner'");
    target.unverifiedClusterBanner = finder.castView(view, R.id.unverified_cluster_banner, "field 'unverifiedClusterBanner'");
    view = finder.findRequiredView(source, R.id.unverified_cluster_count_field, "field 'unverifiedClusterCount'");
    target.unverifiedClusterCount = finder.castView(view, R.id.unverified_cluster_count_field, "field 'unverifiedClusterCount'");
    view = finder.findRequiredView(source, R.id.verify_email_description, "field 'verifyEmailDescription'");
    target.verifyEmailDescription = finder.castView(view, R.id.verify_email_description, "field 'verifyEmailDescription'");
  }

  @Override public void reset(T target) {
    // Clears every field so the holder no longer refers to the row's views.
    target.unverifiedClusterBanner = null;
    target.unverifiedClusterCount = null;
    target.verifyEmailDescription = null;
  }
}
