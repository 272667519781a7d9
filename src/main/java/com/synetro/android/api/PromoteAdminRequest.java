package com.synetro.android.api;

/**
 * POST clusters/{id}/members/{userId}/promote: makes the member an admin. No answer body is mapped.
 */
public class PromoteAdminRequest extends ApiRequest {

    private final String clusterId;
    private final String userId;

    public PromoteAdminRequest(String clusterId, String userId) {
        this.clusterId = clusterId;
        this.userId = userId;
    }

    @Override
    protected String getPath() {
        return "clusters/" + encode(clusterId) + "/members/" + encode(userId) + "/promote";
    }
}
