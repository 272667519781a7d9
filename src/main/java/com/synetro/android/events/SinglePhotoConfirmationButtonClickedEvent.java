/*
 * Reports which button of SinglePhotoConfirmationDialog was pressed, using
 * ConfirmationButtonClickedEvent's SelectedButton enum, along with the request code and the id of
 * the post that the dialog was about.
 */
package com.synetro.android.events;

/**
 * Posted by SinglePhotoConfirmationDialog. It does not extend ConfirmationButtonClickedEvent, so
 * that event's subscribers do not receive it.
 */
public class SinglePhotoConfirmationButtonClickedEvent {

    private final ConfirmationButtonClickedEvent.SelectedButton selectedButton;
    private final int requestCode;
    /**
     * Carrying the post id lets a subscriber act on the right post without keeping its own record
     * of which post the dialog was shown for.
     */
    private final String clusterPhotoId;

    public SinglePhotoConfirmationButtonClickedEvent(ConfirmationButtonClickedEvent.SelectedButton selectedButton,
                                                     int requestCode, String clusterPhotoId) {
        this.selectedButton = selectedButton;
        this.requestCode = requestCode;
        this.clusterPhotoId = clusterPhotoId;
    }

    public ConfirmationButtonClickedEvent.SelectedButton getSelectedButton() {
        return selectedButton;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String getClusterPhotoId() {
        return clusterPhotoId;
    }
}
