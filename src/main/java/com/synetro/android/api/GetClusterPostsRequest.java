package com.synetro.android.api;

import com.synetro.android.responses.ClusterPostsResponse;

/**
 * GET clusters/{id}/posts?type=..&amp;sort=..[&amp;start=..][&amp;limit=..]: one page of the
 * cluster's posts.
 */
public class GetClusterPostsRequest extends ApiRequest {

    /**
     * The order of the posts. UPLOAD_TIME is the default; CANCEL is the sort dialog's cancel entry
     * and is sent as UPLOAD_TIME.
     */
    public enum SortAction {
        UPLOAD_TIME,
        PHOTOGRAPHER,
        TIME_TAKEN,
        FAVORITES,
        CANCEL
    }

    /**
     * Which posts: the feed, the grid or the milestones.
     */
    public enum REQUEST_TYPE {
        FEED_REQUEST,
        GRID_REQUEST,
        MILESTONES_REQUEST
    }

    private final String clusterId;
    private final SortAction sortAction;
    private final String startPostId;
    private final int limit;
    private final REQUEST_TYPE requestType;

    /**
     * @param startPostId null for the first page, otherwise the posts after this one
     * @param limit       0 for the server's default page size
     */
    public GetClusterPostsRequest(String clusterId, SortAction sortAction, String startPostId, int limit,
                                  REQUEST_TYPE requestType) {
        this.clusterId = clusterId;
        this.sortAction = sortAction;
        this.startPostId = startPostId;
        this.limit = limit;
        this.requestType = requestType;
    }

    @Override
    protected String getPath() {
        StringBuilder path = new StringBuilder("clusters/").append(encode(clusterId)).append("/posts");
        path.append("?type=").append(typeValue()).append("&sort=").append(sortValue());
        if (startPostId != null) {
            path.append("&start=").append(encode(startPostId));
        }
        if (limit > 0) {
            path.append("&limit=").append(limit);
        }
        return path.toString();
    }

    @Override
    protected Class<?> getResultClass() {
        return ClusterPostsResponse.class;
    }

    private String typeValue() {
        if (requestType == REQUEST_TYPE.GRID_REQUEST) {
            return "grid";
        }
        if (requestType == REQUEST_TYPE.MILESTONES_REQUEST) {
            return "milestones";
        }
        return "feed";
    }

    private String sortValue() {
        if (sortAction == null) {
            return "upload_time";
        }
        switch (sortAction) {
            case PHOTOGRAPHER:
                return "photographer";
            case TIME_TAKEN:
                return "time_taken";
            case FAVORITES:
                return "favorites";
            default:
                return "upload_time";
        }
    }
}
