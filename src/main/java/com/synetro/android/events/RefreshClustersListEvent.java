package com.synetro.android.events;

/**
 * Asks the clusters list to fetch the list again.
 */
public class RefreshClustersListEvent {
}
