package com.synetro.android.events;

/**
 * Posted by ConfirmationDialog when one of its buttons is pressed.
 */
public class ConfirmationButtonClickedEvent {

    public enum SelectedButton {
        POSITIVE_BUTTON,
        NEGATIVE_BUTTON
    }

    private final SelectedButton selectedButton;
    private final int requestCode;

    public ConfirmationButtonClickedEvent(SelectedButton selectedButton, int requestCode) {
        this.selectedButton = selectedButton;
        this.requestCode = requestCode;
    }

    public SelectedButton getSelectedButton() {
        return selectedButton;
    }

    /**
     * @return the request code the dialog was shown with
     */
    public int getRequestCode() {
        return requestCode;
    }
}
