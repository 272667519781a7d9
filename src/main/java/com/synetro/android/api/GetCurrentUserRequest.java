/*
 * Fetches the signed-in user from the fixed path users/me, mapped straight to ClusterUser;
 * ClusterApplication sends it at startup.
 */
package com.synetro.android.api;

import com.synetro.android.models.ClusterUser;

/**
 * GET users/me: the signed-in user.
 */
public class GetCurrentUserRequest extends ApiRequest {

    public GetCurrentUserRequest() {
    }

    @Override
    protected String getPath() {
        return "users/me";
    }

    @Override
    protected Class<?> getResultClass() {
        return ClusterUser.class;
    }
}
