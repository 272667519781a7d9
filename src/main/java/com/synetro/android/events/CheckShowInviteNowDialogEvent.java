package com.synetro.android.events;

/**
 * Asks the cluster screen to check again whether to offer the invite-now dialog (the cluster now has content).
 */
public class CheckShowInviteNowDialogEvent {
}
