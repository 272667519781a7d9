/*
 * Immutable pair of flags for the cluster's post button. The one-argument constructor delegates
 * with shouldShowPlusButton set to false, so new TogglePostButtonEvent(true) hides the button and
 * does not ask for the plus form.
 */
package com.synetro.android.events;

/**
 * Hides or shows the cluster's post button, optionally turning it into "+".
 */
public class TogglePostButtonEvent {

    private final boolean shouldHidePostButton;
    private final boolean shouldShowPlusButton;

    public TogglePostButtonEvent(boolean shouldHidePostButton) {
        this(shouldHidePostButton, false);
    }

    public TogglePostButtonEvent(boolean shouldHidePostButton, boolean shouldShowPlusButton) {
        this.shouldHidePostButton = shouldHidePostButton;
        this.shouldShowPlusButton = shouldShowPlusButton;
    }

    public boolean isShouldHidePostButton() {
        return shouldHidePostButton;
    }

    public boolean isShouldShowPlusButton() {
        return shouldShowPlusButton;
    }
}
