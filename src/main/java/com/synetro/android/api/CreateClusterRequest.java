package com.synetro.android.api;

import com.synetro.android.models.Contact;
import com.synetro.android.responses.ClusterDetailResponse;

import java.util.ArrayList;

/**
 * POST clusters {contacts:[...], message}: creates a cluster owned by the current user with these
 * contacts invited; answers with the new cluster.
 */
public class CreateClusterRequest extends ApiRequest {

    private final ArrayList<Contact> contacts;
    private final String message;

    public CreateClusterRequest(ArrayList<Contact> contacts, String message) {
        this.contacts = contacts;
        this.message = message;
    }

    @Override
    protected String getPath() {
        return "clusters";
    }

    @Override
    protected Object getBody() {
        return InviteContactsRequest.invitationBody(contacts, message);
    }

    @Override
    protected Class<?> getResultClass() {
        return ClusterDetailResponse.class;
    }
}
