/*
 * Reports the outcome of SendInvitationsDialog as SEND_INVITATIONS or DISMISSED. Nothing here ties
 * the message to the action, so a DISMISSED event may still carry one.
 */
package com.synetro.android.events;

/**
 * Posted by SendInvitationsDialog.
 */
public class SendInvitationsEvent {

    public enum Action {
        SEND_INVITATIONS,
        DISMISSED
    }

    private final Action action;
    private final String invitationMessage;

    public SendInvitationsEvent(Action action, String invitationMessage) {
        this.action = action;
        this.invitationMessage = invitationMessage;
    }

    public Action getAction() {
        return action;
    }

    public String getInvitationMessage() {
        return invitationMessage;
    }
}
