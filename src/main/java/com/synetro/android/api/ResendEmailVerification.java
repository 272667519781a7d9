package com.synetro.android.api;

/**
 * POST users/me/resend_verification: resends the verification email to the current user. No answer
 * body is mapped.
 */
public class ResendEmailVerification extends ApiRequest {

    public ResendEmailVerification() {
    }

    @Override
    protected String getPath() {
        return "users/me/resend_verification";
    }
}
