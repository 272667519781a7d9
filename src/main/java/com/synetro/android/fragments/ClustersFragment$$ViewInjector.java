/*
 * Binds the views of a ClustersFragment layout to its fields and forwards item clicks on the
 * clusters list to the fragment's handler. inject looks up each required view by id in source
 * through the ButterKnife Finder and casts it when the field's type is narrower than View. reset
 * later sets to null every field that inject filled.
 */
package com.synetro.android.fragments;

import android.view.View;
import android.widget.AdapterView;

import butterknife.ButterKnife;

import com.synetro.android.R;

public class ClustersFragment$$ViewInjector<T extends ClustersFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The same view fills clustersList and also receives the click listener, so its description
    // names both the field and the method.
    view = finder.findRequiredView(source, R.id.clusters_list, "field 'clustersList' and method 'onClustersListItemClicked'");
    target.clustersList = finder.castView(view, R.id.clusters_list, "field 'clustersList'");
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(
        AdapterView<?> p0,
        View p1,
        int p2,
        long p3
      ) {
        target.onClustersListItemClicked(p0, p1, p2, p3);
      }
    });
    view = finder.findRequiredView(source, R.id.create_new_space_container, "field 'createNewSpaceContainer'");
    // Fields declared as plain View take the found view directly, with no cast.
    target.createNewSpaceContainer = view;
    view = finder.findRequiredView(source, R.id.loading_spinner, "field 'loadingSpinner'");
    target.loadingSpinner = finder.castView(view, R.id.loading_spinner, "field 'loadingSpinner'");
    view = finder.findRequiredView(source, R.id.empty_clusters_container, "field 'emptyClustersContainer'");
    target.emptyClustersContainer = finder.castView(view, R.id.empty_clusters_container, "field 'emptyClustersContainer'");
    view = finder.findRequiredView(source, R.id.create_new_space, "field 'createNewSpaceButton'");
    target.createNewSpaceButton = view;
    view = finder.findRequiredView(source, R.id.navigation_bar, "field 'navigationBar'");
    target.navigationBar = view;
    view = finder.findRequiredView(source, R.id.fourth_tab, "field 'fourthTab'");
    target.fourthTab = view;
    view = finder.findRequiredView(source, R.id.first_tab_icon, "field 'firstTabIcon'");
    target.firstTabIcon = finder.castView(view, R.id.first_tab_icon, "field 'firstTabIcon'");
    view = finder.findRequiredView(source, R.id.second_tab_icon, "field 'secondTabIcon'");
    target.secondTabIcon = finder.castView(view, R.id.second_tab_icon, "field 'secondTabIcon'");
    view = finder.findRequiredView(source, R.id.third_tab_icon, "field 'thirdTabIcon'");
    target.thirdTabIcon = finder.castView(view, R.id.third_tab_icon, "field 'thirdTabIcon'");
    view = finder.findRequiredView(source, R.id.fourth_tab_icon, "field 'fourthTabIcon'");
    target.fourthTabIcon = finder.castView(view, R.id.fourth_tab_icon, "field 'fourthTabIcon'");
  }

  /**
   * Nulls all eleven fields that inject sets; the click listener set on the list is left in place.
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
