package com.synetro.android.events;

/**
 * Asks the activity to rebuild its options menu.
 */
public class InvalidateOptionsMenuEvent {
}
