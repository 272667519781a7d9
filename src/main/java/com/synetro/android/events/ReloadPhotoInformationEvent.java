package com.synetro.android.events;

/**
 * Asks the single-photo screen to fetch the post again (e.g. after a comment change).
 */
public class ReloadPhotoInformationEvent {
}
