package com.synetro.android.events;

/**
 * Asks the activity to open the create-cluster screen.
 */
public class AttachCreateClusterChooseFragmentEvent {

    private final boolean noClusters;

    /**
     * @param noClusters true when the user's verified cluster list is empty
     */
    public AttachCreateClusterChooseFragmentEvent(boolean noClusters) {
        this.noClusters = noClusters;
    }

    public boolean isNoClusters() {
        return noClusters;
    }
}
