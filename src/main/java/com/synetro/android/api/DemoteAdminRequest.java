package com.synetro.android.api;

/**
 * POST clusters/{id}/members/{userId}/demote: makes the admin a plain member. No answer body is mapped.
 */
public class DemoteAdminRequest extends ApiRequest {

    private final String clusterId;
    private final String userId;

    public DemoteAdminRequest(String clusterId, String userId) {
        this.clusterId = clusterId;
        this.userId = userId;
    }

    @Override
    protected String getPath() {
        return "clusters/" + encode(clusterId) + "/members/" + encode(userId) + "/demote";
    }
}
