package com.synetro.android.events;

/**
 * Asks the open cluster to fetch its details again.
 */
public class RefreshClusterDetailsEvent {
}
