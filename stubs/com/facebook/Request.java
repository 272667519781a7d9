/*
 * A plain stand-in for the Facebook SDK's Graph API Request. Facebook sign-in is an outside
 * sign-in service that this project cannot use; without a session there is nothing to ask, so
 * executeAsync() answers with an empty Response (no graph object) on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {

    /** Called with the result of {@link #executeAsync()}. */
    public interface Callback {
        void onCompleted(Response response);
    }

    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.callback = callback;
    }

    /**
     * Answers asynchronously, on the main thread, with a Response that has no graph object.
     */
    public void executeAsync() {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(new Response(null));
            }
        });
    }
}
