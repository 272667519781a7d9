package com.synetro.android.events;

/**
 * Asks the clusters list to set its custom action bar.
 */
public class UpdateClustersListActionbarEvent {
}
