package com.synetro.android.api;

import java.util.HashMap;

/**
 * POST clusters/{id}/pending_invitations {message}: sends the invitations of the cluster's pending
 * members with this message. No answer body is mapped.
 */
public class AddPendingMembersRequest extends ApiRequest {

    private final String clusterId;
    private final String invitationMessage;

    public AddPendingMembersRequest(String clusterId, String invitationMessage) {
        this.clusterId = clusterId;
        this.invitationMessage = invitationMessage;
    }

    @Override
    protected String getPath() {
        return "clusters/" + encode(clusterId) + "/pending_invitations";
    }

    @Override
    protected Object getBody() {
        HashMap<String, Object> json = new HashMap<String, Object>();
        json.put("message", invitationMessage);
        return json;
    }
}
