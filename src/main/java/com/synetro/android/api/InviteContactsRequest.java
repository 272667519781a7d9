/*
 * Invites contacts to an existing cluster and maps the answer to ClusterDetailResponse. The JSON
 * body comes from invitationBody, which CreateClusterRequest also calls, so both requests send the
 * same contact shape, and changing a key there changes both.
 */
package com.synetro.android.api;

import com.synetro.android.models.Contact;
import com.synetro.android.responses.ClusterDetailResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * POST clusters/{id}/invitations {contacts:[{name, phoneNumber, emailAddress, clusterUserId,
 * facebookId}], message}: invites the contacts to the cluster; answers with the updated cluster.
 */
public class InviteContactsRequest extends ApiRequest {

    private final String clusterId;
    private final ArrayList<Contact> contacts;
    private final String message;

    public InviteContactsRequest(String clusterId, ArrayList<Contact> contacts, String message) {
        this.clusterId = clusterId;
        this.contacts = contacts;
        this.message = message;
    }

    @Override
    protected String getPath() {
        return "clusters/" + encode(clusterId) + "/invitations";
    }

    @Override
    protected Object getBody() {
        return invitationBody(contacts, message);
    }

    @Override
    protected Class<?> getResultClass() {
        return ClusterDetailResponse.class;
    }

    /**
     * The body shared with {@link CreateClusterRequest}.
     */
    static Map<String, Object> invitationBody(List<Contact> contacts, String message) {
        // Each contact becomes its own map. Null contacts are skipped, and a null list yields an
        // empty array rather than a missing key.
        ArrayList<Map<String, Object>> contactsJson = new ArrayList<Map<String, Object>>();
        if (contacts != null) {
            for (Contact contact : contacts) {
                if (contact == null) {
                    continue;
                }
                // LinkedHashMap keeps insertion order, so each contact's fields are iterated in
                // this order; a getter that returns null still puts its key with a null value.
                Map<String, Object> json = new LinkedHashMap<String, Object>();
                json.put("name", contact.getName());
                json.put("phoneNumber", contact.getPhoneNumber());
                json.put("emailAddress", contact.getEmailAddress());
                json.put("clusterUserId", contact.getClusterUserId());
                json.put("facebookId", contact.getFacebookId());
                contactsJson.add(json);
            }
        }
        // The outer map keeps no key order. The message may be null and is still put under its
        // key.
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("contacts", contactsJson);
        body.put("message", message);
        return body;
    }
}
