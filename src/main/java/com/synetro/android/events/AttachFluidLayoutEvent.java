package com.synetro.android.events;

/**
 * Asks to switch the cluster to the grid (fluid) layout.
 */
public class AttachFluidLayoutEvent {
}
