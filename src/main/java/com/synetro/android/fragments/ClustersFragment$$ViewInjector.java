package com.synetro.android.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.synetro.android.R;

public class ClustersFragment$$ViewInjector<T extends ClustersFragment> extends Object implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is missing from the inflated layout. The description
    // string names the field or method in that error.
    view = (View) finder.findRequiredView(source, R.id.clusters_list, "field 'clustersList' and method 'onClustersListItemClicked'");
    target.clustersList = (ListView) finder.castView(view, R.id.clusters_list, "field 'clustersList'");
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(
        AdapterView<?> p0,
        View p1,
        int p2,
        long p3
      ) {
        // Passes the raw ListView position, header included. onClustersListItemClicked subtracts
        // the header count.
        target.onClustersListItemClicked(p0, p1, p2, p3);
      }
    });
    view = (View) finder.findRequiredView(source, R.id.create_new_space_container, "field 'createNewSpaceContainer'");
    target.createNewSpaceContainer = view;
    view = (View) finder.findRequiredView(source, R.id.loading_spinner, "field 'loadingSpinner'");
    target.loadingSpinner = (ProgressBar) finder.castView(view, R.id.loading_spinner, "field 'loadingSpinner'");
    view = (View) finder.findRequiredView(source, R.id.empty_clusters_container, "field 'emptyClustersContainer'");
    target.emptyClustersContainer = (RelativeLayout) finder.castView(view, R.id.empty_clusters_container, "field 'emptyClustersContainer'");
    view = (View) finder.findRequiredView(source, R.id.create_new_space, "field 'createNewSpaceButton'");
    target.createNewSpaceButton = view;
    view = (View) finder.findRequiredView(source, R.id.navigation_bar, "field 'navigationBar'");
    target.navigationBar = view;
    view = (View) finder.findRequiredView(source, R.id.fourth_tab, "field 'fourthTab'");
    target.fourthTab = view;
    view = (View) finder.findRequiredView(source, R.id.first_tab_icon, "field 'firstTabIcon'");
    target.firstTabIcon = (ImageView) finder.castView(view, R.id.first_tab_icon, "field 'firstTabIcon'");
    view = (View) finder.findRequiredView(source, R.id.second_tab_icon, "field 'secondTabIcon'");
    target.secondTabIcon = (ImageView) finder.castView(view, R.id.second_tab_icon, "field 'secondTabIcon'");
    view = (View) finder.findRequiredView(source, R.id.third_tab_icon, "field 'thirdTabIcon'");
    target.thirdTabIcon = (ImageView) finder.castView(view, R.id.third_tab_icon, "field 'thirdTabIcon'");
    view = (View) finder.findRequiredView(source, R.id.fourth_tab_icon, "field 'fourthTabIcon'");
    target.fourthTabIcon = (ImageView) finder.castView(view, R.id.fourth_tab_icon, "field 'fourthTabIcon'");
  }

  /**
   * After reset, every bound view is null. loadClusters returns early in that state.
   */
  @Override public void reset(T target) {
    target.clustersList = null;
    target.createNewSpaceContainer = null;
    target.loadingSpinner = null;
    target.emptyClustersContainer = null;
    target.createNewSpaceButton = null;
    target.navigationBar = null;
    target.fourthTab = null;
    target.firstTabIcon = null;
    target.secondTabIcon = null;
    target.thirdTabIcon = null;
    target.fourthTabIcon = null;
  }
}
