package com.synetro.android.application;

import com.synetro.android.R;
import com.synetro.android.application.ClusterApplication.TAB_FRAGMENTS;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * App-wide constants.
 */
public class ApplicationConstants {

    /**
     * The tabs of a cluster, in display order. The screens need at least three; a fourth is shown
     * when present.
     */
    public static final TAB_FRAGMENTS[] TabFragmentSet = {
            TAB_FRAGMENTS.FEED_FRAGMENT,
            TAB_FRAGMENTS.GRID_FRAGMENT,
            TAB_FRAGMENTS.MILESTONE_FRAGMENT,
            TAB_FRAGMENTS.MEMBERS_FRAGMENT
    };

    /**
     * The icon of every tab. The callers unbox the value, so every tab has an entry.
     */
    public static final Map<TAB_FRAGMENTS, Integer> TabIcons;

    static {
        Map<TAB_FRAGMENTS, Integer> icons = new EnumMap<TAB_FRAGMENTS, Integer>(TAB_FRAGMENTS.class);
        icons.put(TAB_FRAGMENTS.FEED_FRAGMENT, R.drawable.ic_tab_feed);
        icons.put(TAB_FRAGMENTS.GRID_FRAGMENT, R.drawable.ic_tab_grid);
        icons.put(TAB_FRAGMENTS.MAP_FRAGMENT, R.drawable.ic_tab_map);
        icons.put(TAB_FRAGMENTS.ACTIVITY_FRAGMENT, R.drawable.ic_tab_activity);
        icons.put(TAB_FRAGMENTS.MILESTONE_FRAGMENT, R.drawable.ic_tab_milestone);
        icons.put(TAB_FRAGMENTS.MEMBERS_FRAGMENT, R.drawable.ic_tab_members);
        TabIcons = Collections.unmodifiableMap(icons);
    }
}
