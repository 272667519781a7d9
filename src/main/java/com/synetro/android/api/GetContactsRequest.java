package com.synetro.android.api;

import com.synetro.android.responses.ContactsResponse;

/**
 * GET contacts: the current user's recent and friend members.
 */
public class GetContactsRequest extends ApiRequest {

    public GetContactsRequest() {
    }

    @Override
    protected String getPath() {
        return "contacts";
    }

    @Override
    protected Class<?> getResultClass() {
        return ContactsResponse.class;
    }
}
