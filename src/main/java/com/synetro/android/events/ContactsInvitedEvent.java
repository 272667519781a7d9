package com.synetro.android.events;

import com.synetro.android.models.Contact;

import java.util.ArrayList;

/**
 * Posted by the add-members screen: the contacts to invite with a message, or a skip.
 */
public class ContactsInvitedEvent {

    private final ArrayList<Contact> contacts;
    private final String message;
    private final boolean isCreatingCluster;
    private final boolean includesPending;
    private final boolean skipped;

    /**
     * @param includesPending true when the cluster already had pending members
     */
    public ContactsInvitedEvent(ArrayList<Contact> contacts, String message, boolean isCreatingCluster, boolean includesPending) {
        this.contacts = contacts;
        this.message = message;
        this.isCreatingCluster = isCreatingCluster;
        this.includesPending = includesPending;
        this.skipped = false;
    }

    /**
     * The "skip" form: no contacts and no message.
     */
    public ContactsInvitedEvent(boolean isCreatingCluster, boolean skipped) {
        this.contacts = null;
        this.message = null;
        this.isCreatingCluster = isCreatingCluster;
        this.includesPending = false;
        this.skipped = skipped;
    }

    /**
     * @return the contacts, or null for a skip
     */
    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCreatingCluster() {
        return isCreatingCluster;
    }

    public boolean isIncludesPending() {
        return includesPending;
    }

    public boolean isSkipped() {
        return skipped;
    }
}
