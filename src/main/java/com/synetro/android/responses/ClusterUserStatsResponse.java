package com.synetro.android.responses;

import com.synetro.android.models.UserStats;

/**
 * One member's stats in a cluster: {stats: UserStats}.
 */
public class ClusterUserStatsResponse {

    private UserStats stats;

    public UserStats getStats() {
        return stats;
    }

    public void setStats(UserStats stats) {
        this.stats = stats;
    }
}
