package com.synetro.android.models;

import java.util.ArrayList;

/**
 * All contacts that share one display name, merged: their phones and emails (nulls kept; readers
 * skip them), and the cluster user id, Facebook id and photo of the merged entry.
 */
public class InvitedContact {

    private String name;
    private final ArrayList<String> phones = new ArrayList<String>();
    private final ArrayList<String> emails = new ArrayList<String>();
    private String clusterUserId;
    private String facebookId;
    private String photoUri;

    public InvitedContact() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addPhone(String phone) {
        phones.add(phone);
    }

    public void addEmail(String email) {
        emails.add(email);
    }

    /**
     * @return the phones added, in order; may contain null
     */
    public ArrayList<String> getPhones() {
        return phones;
    }

    /**
     * @return the emails added, in order; may contain null
     */
    public ArrayList<String> getEmails() {
        return emails;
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

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }
}
