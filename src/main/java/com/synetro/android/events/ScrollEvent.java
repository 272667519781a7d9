package com.synetro.android.events;

/**
 * Posted when the photo list scrolls far enough to hide or show the controls.
 */
public class ScrollEvent {

    private final boolean shouldHide;

    public ScrollEvent(boolean shouldHide) {
        this.shouldHide = shouldHide;
    }

    public boolean isShouldHide() {
        return shouldHide;
    }
}
