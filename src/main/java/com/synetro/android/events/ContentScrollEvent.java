package com.synetro.android.events;

/**
 * Posted while the photo list scrolls, for the banner parallax.
 */
public class ContentScrollEvent {

    private final int top;

    public ContentScrollEvent(int top) {
        this.top = top;
    }

    public int getTop() {
        return top;
    }
}
