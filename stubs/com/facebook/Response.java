/*
 * A plain stand-in for the Facebook SDK's Graph API Response (part of the sign-in service
 * stand-in: Facebook sign-in is an outside service that this project cannot use). Here a
 * Response carries no graph object unless one is given.
 */
package com.facebook;

import org.json.JSONObject;

public class Response {

    /** The Graph API answer as JSON. */
    public static class GraphObject {

        private final JSONObject innerJSONObject;

        public GraphObject(JSONObject innerJSONObject) {
            this.innerJSONObject = innerJSONObject;
        }

        public JSONObject getInnerJSONObject() {
            return innerJSONObject;
        }
    }

    private final GraphObject graphObject;

    public Response(GraphObject graphObject) {
        this.graphObject = graphObject;
    }

    /**
     * @return the answer, or null when there is none (always, with the stand-in Request).
     */
    public GraphObject getGraphObject() {
        return graphObject;
    }
}
