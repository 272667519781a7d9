package com.synetro.android.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.synetro.android.R;
import com.synetro.android.fragments.SinglePhotoFragment;
import com.synetro.android.models.ClusterPost;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pages through a cluster's posts full screen, one SinglePhotoFragment per post, starting at the
 * tapped one. Started by the feed and grid tabs with the extras below.
 */
public class PhotoSliderActivity extends FragmentActivity {

    private static final String CLUSTER_ID = "cluster_id";
    private static final String PHOTO_INDEX = "photo_index";
    private static final String CLUSTER_OWNER_ID = "cluster_owner_id";
    private static final String CLUSTER_PHOTO_IDS = "cluster_photo_ids";
    private static final String CACHED_PHOTOS = "cached_photos";

    private String clusterId;
    private String clusterOwnerId;
    private ArrayList<String> clusterPhotoIds;
    /**
     * Holds the tapped post only; the other pages load theirs.
     */
    private HashMap<String, ClusterPost> cachedPhotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_slider);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Intent intent = getIntent();
        clusterId = intent.getStringExtra(CLUSTER_ID);
        clusterOwnerId = intent.getStringExtra(CLUSTER_OWNER_ID);
        clusterPhotoIds = (ArrayList<String>) intent.getSerializableExtra(CLUSTER_PHOTO_IDS);
        cachedPhotos = (HashMap<String, ClusterPost>) intent.getSerializableExtra(CACHED_PHOTOS);
        if (cachedPhotos == null) {
            cachedPhotos = new HashMap<String, ClusterPost>();
        }
        if (clusterPhotoIds == null || clusterPhotoIds.isEmpty()) {
            // Without the list, the tapped post is the only page.
            clusterPhotoIds = new ArrayList<String>(cachedPhotos.keySet());
        }

        // -1 means the tapped post was not in the list.
        int photoIndex = intent.getIntExtra(PHOTO_INDEX, 0);
        if (photoIndex < 0 || photoIndex >= clusterPhotoIds.size()) {
            photoIndex = 0;
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.photo_pager);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                String photoId = clusterPhotoIds.get(position);
                return SinglePhotoFragment.newInstance(clusterId, clusterOwnerId, photoId, clusterPhotoIds.size(),
                        position, cachedPhotos.get(photoId), true, false);
            }

            @Override
            public int getCount() {
                return clusterPhotoIds.size();
            }
        });

        // A recreated pager restores its own page.
        if (savedInstanceState == null) {
            viewPager.setCurrentItem(photoIndex, false);
        }
    }
}
