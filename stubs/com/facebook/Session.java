/*
 * A plain stand-in for the Facebook SDK's Session class. Facebook sign-in is an outside sign-in
 * service that this project cannot use, so no session is ever open here: getActiveSession()
 * returns null and the callers take their "no Facebook" path.
 */
package com.facebook;

public class Session {

    private Session() {
    }

    /**
     * @return the open session, which is always null here (nobody has signed in to Facebook).
     */
    public static Session getActiveSession() {
        return null;
    }

    public boolean isOpened() {
        return false;
    }
}
