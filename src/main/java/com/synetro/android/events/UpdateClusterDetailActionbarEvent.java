package com.synetro.android.events;

/**
 * Asks the open cluster to rebuild its custom action bar.
 */
public class UpdateClusterDetailActionbarEvent {
}
