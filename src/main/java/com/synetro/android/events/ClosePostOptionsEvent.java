package com.synetro.android.events;

/**
 * Asks the activity to close the post-options screen.
 */
public class ClosePostOptionsEvent {
}
