package com.synetro.android.events;

/**
 * Asks to switch the cluster to the feed layout.
 */
public class AttachFeedLayoutEvent {
}
