package com.synetro.android.api;

/**
 * POST clusters/{id}/members/{userId}/remove: removes the member from the cluster. No answer body
 * is mapped.
 */
public class RemoveMemberRequest extends ApiRequest {

    private final String clusterId;
    private final String userId;

    /**
     * The only constructor, so that a literal null third argument is not ambiguous.
     *
     * @param unused not sent (callers pass null)
     */
    public RemoveMemberRequest(String clusterId, String userId, String unused) {
        this.clusterId = clusterId;
        this.userId = userId;
    }

    @Override
    protected String getPath() {
        return "clusters/" + encode(clusterId) + "/members/" + encode(userId) + "/remove";
    }
}
