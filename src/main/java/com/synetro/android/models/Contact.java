package com.synetro.android.models;

/**
 * A person who can be invited: a device contact, a recent or friend member from the server, or a
 * Facebook friend. Used as an adapter item and a token, so it keeps identity equals.
 */
public class Contact {

    /**
     * Where the contact came from.
     */
    public enum ContactType {
        DEVICE,
        RECENT,
        FRIEND
    }

    private String name;
    private String phoneNumber;
    private String emailAddress;
    private String clusterUserId;
    private String facebookId;
    private String photoUri;
    private boolean installed;
    private ContactType type;

    public Contact() {
    }

    public Contact(String name, String phoneNumber, String emailAddress, String clusterUserId, ContactType type) {
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.emailAddress = emailAddress;
        this.clusterUserId = clusterUserId;
        this.type = type;
    }

    /**
     * A Facebook friend.
     *
     * @param facebookId  the numeric Facebook id as a decimal string
     * @param isInstalled true when the friend has the app
     */
    public Contact(String name, String facebookId, boolean isInstalled, String photoUri) {
        this.name = name;
        this.facebookId = facebookId;
        this.installed = isInstalled;
        this.photoUri = photoUri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the name; the key contacts are merged by
     */
    public String getDisplayName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getClusterUserId() {
        return clusterUserId;
    }

    public void setClusterUserId(String clusterUserId) {
        this.clusterUserId = clusterUserId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    /**
     * @return a content or web URI of the contact's photo, or null
     */
    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    /**
     * @return true when the Facebook friend has the app
     */
    public boolean isInstalled() {
        return installed;
    }

    /**
     * @return where the contact came from, or null when not known
     */
    public ContactType getType() {
        return type;
    }
}
