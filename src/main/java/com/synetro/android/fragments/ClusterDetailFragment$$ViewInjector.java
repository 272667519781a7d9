/*
 * Binds the views of the cluster detail layout to the fragment's fields, wires its click handlers,
 * and later clears those fields. inject looks up each view by resource id through the Finder and
 * casts it where the field's type is narrower than View. Clicks on the four tab containers go to
 * onTabClicked with the clicked view, and clicks on the post button go to onPostContent; each
 * passes through a debouncing listener. Every lookup is required except the down arrow, which may
 * be absent from the layout. reset nulls the fields that inject assigned.
 */
package com.synetro.android.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.synetro.android.R;

public class ClusterDetailFragment$$ViewInjector<T extends com.synetro.android.fragments.ClusterDetailFragment> implements ButterKnife.Injector<T> {
  /**
   * Each lookup passes a description naming the field or method it serves, and the Finder uses
   * that text in its error when a required id is missing from source. The fragment calls this with
   * its inflated root view as source.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.cluster_banner_container, "field 'clusterBannerContainer'");
    target.clusterBannerContainer = view;
    view = finder.findRequiredView(source, R.id.empty_cluster_detail_container, "field 'emptyClusterDetailContainer'");
    target.emptyClusterDetailContainer = view;
    view = finder.findRequiredView(source, R.id.photo_layout_container, "field 'photoLayoutContainer'");
    target.photoLayoutContainer = view;
    view = finder.findRequiredView(source, R.id.navigation_bar, "field 'navigationBar'");
    target.navigationBar = view;
    view = finder.findRequiredView(source, R.id.share_with_container, "field 'shareWithContainer'");
    // castView is used only for fields declared as a View subclass (LinearLayout, ImageView,
    // TextView, ProgressBar). Plain View fields take the found view directly.
    target.shareWithContainer = finder.castView(view, R.id.share_with_container, "field 'shareWithContainer'");
    view = finder.findRequiredView(source, R.id.banner_image, "field 'bannerImage'");
    target.bannerImage = finder.castView(view, R.id.banner_image, "field 'bannerImage'");
    view = finder.findRequiredView(source, R.id.cluster_name, "field 'clusterName'");
    target.clusterName = finder.castView(view, R.id.cluster_name, "field 'clusterName'");
    view = finder.findRequiredView(source, R.id.cluster_info, "field 'clusterInfo'");
    target.clusterInfo = finder.castView(view, R.id.cluster_info, "field 'clusterInfo'");
    view = finder.findRequiredView(source, R.id.upload_photos_text, "field 'uploadPhotosText'");
    target.uploadPhotosText = view;
    // This is the only optional lookup, so it carries no description. When the layout has no
    // down_arrow, the field stays null, and the fragment checks downArrow for null before each
    // use.
    view = finder.findOptionalView(source, R.id.down_arrow, null);
    target.downArrow = view;
    // The fourth tab is both stored in a field and bound to onTabClicked, so its description names
    // both. The fragment later hides this view when only three tabs are configured.
    view = finder.findRequiredView(source, R.id.fourth_tab, "field 'fourthTab' and method 'onTabClicked'");
    target.fourthTab = view;
    // Taps go through ButterKnife's debouncing listener, so a rapid second tap does not fire the
    // handler twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          // The view is passed on so that onTabClicked can map its id to a tab position.
          target.onTabClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.first_tab_icon, "field 'firstTabIcon'");
    target.firstTabIcon = finder.castView(view, R.id.first_tab_icon, "field 'firstTabIcon'");
    view = finder.findRequiredView(source, R.id.second_tab_icon, "field 'secondTabIcon'");
    target.secondTabIcon = finder.castView(view, R.id.second_tab_icon, "field 'secondTabIcon'");
    view = finder.findRequiredView(source, R.id.third_tab_icon, "field 'thirdTabIcon'");
    target.thirdTabIcon = finder.castView(view, R.id.third_tab_icon, "field 'thirdTabIcon'");
    view = finder.findRequiredView(source, R.id.fourth_tab_icon, "field 'fourthTabIcon'");
    target.fourthTabIcon = finder.castView(view, R.id.fourth_tab_icon, "field 'fourthTabIcon'");
    view = finder.findRequiredView(source, R.id.first_tab_selector, "field 'firstTabSelector'");
    target.firstTabSelector = view;
    view = finder.findRequiredView(source, R.id.second_tab_selector, "field 'secondTabSelector'");
    target.secondTabSelector = view;
    view = finder.findRequiredView(source, R.id.third_tab_selector, "field 'thirdTabSelector'");
    target.thirdTabSelector = view;
    view = finder.findRequiredView(source, R.id.fourth_tab_selector, "field 'fourthTabSelector'");
    target.fourthTabSelector = view;
    view = finder.findRequiredView(source, R.id.upload_progress_bar, "field 'uploadProgressBar'");
    target.uploadProgressBar = finder.castView(view, R.id.upload_progress_bar, "field 'uploadProgressBar'");
    view = finder.findRequiredView(source, R.id.upload_progress_bar_container, "field 'uploadProgressBarContainer'");
    target.uploadProgressBarContainer = view;
    view = finder.findRequiredView(source, R.id.upload_progress_bar_text, "field 'uploadProgressBarText'");
    target.uploadProgressBarText = finder.castView(view, R.id.upload_progress_bar_text, "field 'uploadProgressBarText'");
    view = finder.findRequiredView(source, R.id.post_content_button, "field 'postContentButton' and method 'onPostContent'");
    target.postContentButton = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          // onPostContent takes no argument, so the clicked view is dropped. The fragment may
          // later replace this listener with its own when posting is not permitted.
          target.onPostContent();
        }
      });
    // The first three tab containers have no field, only a click binding. The local view is kept
    // just long enough to attach the listener, and reset has nothing to clear for these three.
    view = finder.findRequiredView(source, R.id.first_tab, "method 'onTabClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onTabClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.second_tab, "method 'onTabClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onTabClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.third_tab, "method 'onTabClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onTabClicked(p0);
        }
      });
  }

  /**
   * Nulls every field that inject assigned, including the optional downArrow. The click listeners
   * set on the views are left in place.
   */
  @Override public void reset(T target) {
    target.clusterBannerContainer = null;
    target.emptyClusterDetailContainer = null;
    target.photoLayoutContainer = null;
    target.navigationBar = null;
    target.shareWithContainer = null;
    target.bannerImage = null;
    target.clusterName = null;
    target.clusterInfo = null;
    target.uploadPhotosText = null;
    target.downArrow = null;
    target.fourthTab = null;
    target.firstTabIcon = null;
    target.secondTabIcon = null;
    target.thirdTabIcon = null;
    target.fourthTabIcon = null;
    target.firstTabSelector = null;
    target.secondTabSelector = null;
    target.thirdTabSelector = null;
    target.fourthTabSelector = null;
    target.uploadProgressBar = null;
    target.uploadProgressBarContainer = null;
    target.uploadProgressBarText = null;
    target.postContentButton = null;
  }
}
