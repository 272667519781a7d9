package com.synetro.android.events;

/**
 * An empty event; nothing posts it.
 */
public class StubEvent {
}
