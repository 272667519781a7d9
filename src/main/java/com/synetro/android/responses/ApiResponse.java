package com.synetro.android.responses;

/**
 * What an {@link com.synetro.android.api.ApiRequest} hands to its listener.
 */
public class ApiResponse {

    private final Object deserializedResult;

    public ApiResponse(Object deserializedResult) {
        this.deserializedResult = deserializedResult;
    }

    /**
     * @return the parsed body, typed per request; null on failure or when the request maps no body
     */
    public Object getDeserializedResult() {
        return deserializedResult;
    }
}
