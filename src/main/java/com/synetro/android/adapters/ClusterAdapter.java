/*
 * Backs a list of clusters that can carry an extra first row about clusters waiting for email
 * verification. setUnverifiedClusters sets listIncrement to 1 when the map is non-empty. getCount,
 * getItem and getItemViewType all shift positions by that amount, so row 0 becomes the unverified
 * cell and cluster i moves to position i + 1. Cluster rows show a banner, name, member and photo
 * counts, an invited marker and unread activity. On big tablets the dimming overlay is hidden for
 * the selected cluster. Every setter ends with notifyDataSetChanged so the list redraws with the
 * new state.
 */
package com.synetro.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.synetro.android.R;
import com.synetro.android.models.Cluster;
import com.synetro.android.models.validators.ClusterValidator;
import com.synetro.android.utils.CrashLog;
import com.synetro.android.utils.ViewUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Adapter to display a list of clusters.
 */
public class ClusterAdapter extends BaseAdapter {

    /**
     * View type values must stay within 0 to getViewTypeCount() - 1 for ListView's recycling.
     */
    public static final int UNVERIFIED_CELL = 0;
    public static final int CLUSTER_CELL = 1;

    private Context context;
    private ArrayList<Cluster> clusters;
    /**
     * Compared ignoring case with each cluster's id, and only on big tablets.
     */
    private String selectedClusterId;

    /**
     * Read once from a boolean resource, so it follows the device configuration at construction
     * time.
     */
    private boolean isBigTablet;

    /**
     * Both this flag and listIncrement are set only in setUnverifiedClusters and must agree: true
     * goes with 1, false with 0.
     */
    private boolean areUnverifiedClusters = false;
    private LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters;
    private int listIncrement = 0;

    /**
     * Set during each unverified-cell bind to the last key of unverifiedClusters.
     */
    private String emailToVerify;


    /**
     * Bind views to viewholders with ButterKnife.inject.
     */
   static class RowHolder {
        @InjectView(R.id.radial_gradient_overlay)View radialGradientOverlay;
        @InjectView(R.id.cluster_banner) ImageView clusterBanner;
        @InjectView(R.id.cluster_name) TextView clusterName;
        @InjectView(R.id.invited_view)View invitedView;
        @InjectView(R.id.activity_container)View activityContainer;
        @InjectView(R.id.activity_count) TextView activityCount;
        @InjectView(R.id.activity_description) TextView activityDescription;
        @InjectView(R.id.cluster_info)TextView clusterInfo;

        /**
         * ButterKnife.inject fills the annotated fields from the row view, through the matching
         * view injector.
         */
        public RowHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    static class UnverifiedRowHolder {
        @InjectView(R.id.unverified_cluster_banner) ImageView unverifiedClusterBanner;
        @InjectView(R.id.unverified_cluster_count_field) TextView unverifiedClusterCount;
        @InjectView(R.id.verify_email_description) TextView verifyEmailDescription;

        public UnverifiedRowHolder(View view) {
            ButterKnife.inject(this, view);
        }

    }

    /**
     * Cached for drawables, strings and the tablet flag.
     */
    private final android.content.res.Resources resources;

    public ClusterAdapter(Context context,
                          ArrayList<Cluster> clusters,
                          LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters) {
        // clusters must not be null because its size is read here, while a null unverifiedClusters
        // is allowed and counts as 0.
        CrashLog.log("ClusterAdapter ctor.  Clusters: %d, unverified: %d",
                clusters.size(), (unverifiedClusters != null ? unverifiedClusters.size() : 0));
        resources = context.getResources();
        isBigTablet = resources.getBoolean(R.bool.isBigTablet);
        this.context = context;
        this.clusters = clusters;
        // Goes through the setter so the header flag and listIncrement are set the same way as on
        // later updates.
        setUnverifiedClusters(unverifiedClusters);
    }

    /**
    * Set list of clusters displayed.
    */
    public void setClusters(ArrayList<Cluster> clusters) {
        CrashLog.log("ClusterAdapter.setClusters size:%d", clusters.size());
        // clusters must not be null; getCount reads its size on the next layout.
        this.clusters = clusters;
        notifyDataSetChanged();
    }

    /**
    * Set clusterId for cluster that should be highlighted in the UI
    * because it is currently selected.  Typically only useful on Tablets.
    */
    public void setSelectedClusterId(String clusterId) {
        CrashLog.log("ClusterAdapter.setSelectedClusterId id:%s", clusterId);
        selectedClusterId = clusterId;
        notifyDataSetChanged();
    }

    /**
     * Set unverified clusters displayed in list.
     */
     public void setUnverifiedClusters(LinkedHashMap<String, ArrayList<Cluster>> unverifiedClusters) {
        CrashLog.log("ClusterAdapter.setUnverifiedClusters size:%s", (unverifiedClusters == null ? 0 : unverifiedClusters.size()));
        this.unverifiedClusters = unverifiedClusters;
        // A null or empty map gives no header row.
        this.areUnverifiedClusters = unverifiedClusters != null && unverifiedClusters.size() > 0;
        listIncrement = areUnverifiedClusters ? 1 : 0;
        notifyDataSetChanged();
     }

    @Override
    public int getCount() {
        // With 5 clusters and a header this returns 6; without one it returns 5.
        return clusters.size() + listIncrement;
    }

    @Override
    public Cluster getItem(int position) {
        // With a header, position 3 gives clusters.get(2). Position 0 would ask for index -1, so
        // it must not be passed while the header is shown; getView sends that position to the
        // unverified path instead.
        return position < getCount() ? clusters.get(position - listIncrement) : null;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the unverified cell, and only while the map is non-empty.
        return (areUnverifiedClusters && position == 0) ? UNVERIFIED_CELL : CLUSTER_CELL;
    }

    @Override
    public int getViewTypeCount() {
        // Two row layouts; ListView reuses views per type, so getClusterCellView never gets a view
        // holding an UnverifiedRowHolder.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        View view = v;

        switch (getItemViewType(position)) {
            case UNVERIFIED_CELL:
                CrashLog.log("ClusterAdapter.getView UNVERIFIED_CELL listInc:%d, areUnverified:%b",
                        listIncrement, areUnverifiedClusters);
                view = getUnverifiedCellView(view, parent);
                break;
            case CLUSTER_CELL:
                CrashLog.log("ClusterAdapter.getView CLUSTER_CELL listInc:%d, areUnverified:%b",
                        listIncrement, areUnverifiedClusters);
                view = getClusterCellView(position, view, parent);
                break;
            default:
                // Never reached, since getItemViewType returns only the two types handled above.
                view = new View(context);
        }
        return view;
    }

    private View getClusterCellView(int position, View view, ViewGroup parent) {
         RowHolder rowHolder;
         if (view == null) {
             // Inflating with the parent but without attaching gives the row the parent's layout
             // params; the ListView attaches it itself.
             view = LayoutInflater.from(context).inflate(R.layout.cluster_row_item, parent, false);
             rowHolder = new RowHolder(view);
             view.setTag(rowHolder);
         } else {
             rowHolder = (RowHolder) view.getTag();
         }

        Cluster cluster = getItem(position);
        if (cluster != null) {
            // On phones the overlay is always shown. A null selectedClusterId never matches, and
            // cluster.getId() must not be null.
            boolean hideDimmer = isBigTablet && cluster.getId().equalsIgnoreCase(selectedClusterId);
            ViewUtils.setVisibility(rowHolder.radialGradientOverlay, !hideDimmer);

            if (cluster.getBannerPhotoId() != null) {
                Picasso.with(context)
                        .load(cluster.getBannerImages().getBanner())
                        .into(rowHolder.clusterBanner);
            } else {
                // Clearing the drawable keeps a reused row from showing the previous cluster's
                // banner behind the blue background.
                rowHolder.clusterBanner.setImageDrawable(null);
                ViewUtils.setBackground(rowHolder.clusterBanner, resources.getDrawable(R.color.cluster_blue));
            }

            rowHolder.clusterName.setText(cluster.getName());
            // The format string takes the member count, then the photo count.
            rowHolder.clusterInfo.setText(resources.getString(R.string.cluster_row_info_string,
            		cluster.getMembersCount(), cluster.getPhotosCount()));

            // The invited marker shows only for clusters not yet visited.
            boolean shouldShowInvitedView = !ClusterValidator.hasBeenVisitied(cluster);
            ViewUtils.setVisibility(rowHolder.invitedView, shouldShowInvitedView);

            // update activity
            boolean shouldShowUnreadUpdates = ClusterValidator.hasUnreadUpdates(cluster);
            ViewUtils.setVisibility(rowHolder.activityContainer, shouldShowUnreadUpdates);
            if (ClusterValidator.hasUnreadUpdates(cluster)) {
                // The count is turned into a String first, because setText with an int would look
                // it up as a string resource id.
                rowHolder.activityCount.setText("" + cluster.getUnreadKinds().getTotalActivityCount());
                rowHolder.activityDescription.setText(cluster.getUnreadKinds().getActivityDescription());
            }

            // INVISIBLE keeps the row's space in the list; a recycled row shows again.
            view.setVisibility(cluster.isVisible() ? View.VISIBLE : View.INVISIBLE);
         }
        return view;

    }

    private View getUnverifiedCellView(View view, ViewGroup parent) {
        UnverifiedRowHolder unverifiedRowHolder;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.unverified_cluster_row_item, parent, false);
            unverifiedRowHolder = new UnverifiedRowHolder(view);
            view.setTag(unverifiedRowHolder);
        } else {
            unverifiedRowHolder = (UnverifiedRowHolder) view.getTag();
        }

        // Only display content regarding unverified clusters that match
        // the last email with unverified clusters.
        for (String e: unverifiedClusters.keySet()) {
            // LinkedHashMap keeps insertion order, so for keys added as "a" then "b" this ends
            // holding "b".
            emailToVerify = e;
        }

        // The email's cluster list must hold at least one cluster, or get(0) throws.
        String clusterName = unverifiedClusters.get(emailToVerify).get(0).getName(); // just use the first one
        String imageUrl = unverifiedClusters.get(emailToVerify).get(0).getBannerImages().getBanner();
        String clusterCount;
        // A count of 1 picks the singular string; 3 fills the plural string with 3.
        int unverifiedClustersCount = unverifiedClusters.get(emailToVerify).size();
        if (unverifiedClustersCount == 1) {
            clusterCount = resources.getString(R.string.one_unverified_cluster);
        } else {
            clusterCount = resources.getString(R.string.x_unverified_clusters, unverifiedClustersCount);
        }
        // The message names the email to verify and the first cluster's name.
        String verifyEmail = resources.getString(R.string.verify_to_access, emailToVerify, clusterName);

        // The first unverified cluster's banner stands for the whole group.
        Picasso.with(context).load(imageUrl).into(unverifiedRowHolder.unverifiedClusterBanner);
        unverifiedRowHolder.unverifiedClusterCount.setText(clusterCount);
        unverifiedRowHolder.verifyEmailDescription.setText(verifyEmail);

        return view;
    }

}
