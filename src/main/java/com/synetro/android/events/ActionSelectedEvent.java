package com.synetro.android.events;

/**
 * Posted by ListDialog when an entry is chosen.
 */
public class ActionSelectedEvent {

    private final String callerId;
    private final Enum<?> genericAction;

    /**
     * @param callerId the dialog's caller id; may be null
     * @param action   the chosen value
     */
    public ActionSelectedEvent(String callerId, Enum<?> action) {
        this.callerId = callerId;
        this.genericAction = action;
    }

    public String getCallerId() {
        return callerId;
    }

    public Enum<?> getGenericAction() {
        return genericAction;
    }
}
