package com.synetro.android.events;

/**
 * Asks the activity to show the empty detail pane (big tablets with no clusters).
 */
public class SetupEmptyClusterDetailEvent {
}
