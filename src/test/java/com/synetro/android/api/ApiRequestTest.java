/*
 * Runs ApiRequest subclasses against the test server and checks which listener callback runs and
 * that it runs on the main thread. The cases are a 404, a body that is not the expected JSON, a
 * normal success, and an unreachable server. outcome() starts the request, lets the listener write
 * its result into a shared array, and waits with waitFor, which pumps the main looper where the
 * callbacks are posted.
 */
package com.synetro.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import com.synetro.android.AppTestCase;
import com.synetro.android.responses.ApiResponse;
import com.synetro.android.responses.ClusterListReponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

public class ApiRequestTest extends AppTestCase {

    @Test
    public void answersOtherThanASuccessCallOnFailure() throws Exception {
        // A cluster the server does not have: 404.
        assertEquals("failure", outcome(new GetClusterDetailRequest("c404")));

        // A body that is not the expected JSON.
        assertEquals("failure", outcome(new ApiRequest() {
            // An image path: the server answers 200, but the body cannot be read as the result
            // class.
            protected String getPath() {
                return "media/red.jpg";
            }

            protected Class<?> getResultClass() {
                return ClusterListReponse.class;
            }
        }));

        // The same request succeeds while the server is reachable...
        assertEquals("success", outcome(new GetClusterListRequest()));
    }

    @Test
    public void anUnreachableServerCallsOnFailure() throws Exception {
        // ...and fails when nothing listens: every connection goes through a port that was just closed.
        ServerSocket socket = new ServerSocket(0);
        // Binding to port 0 takes a free port; closing the socket right away leaves nothing
        // listening there.
        final int closedPort = socket.getLocalPort();
        socket.close();
        ProxySelector original = ProxySelector.getDefault();
        // Routes every URL through an HTTP proxy at that closed port, so each connection is
        // refused.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)));
            }

            // Nothing to do: the failure is reported through the request's listener.
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            assertEquals("failure", outcome(new GetClusterListRequest()));
        } finally {
            // Restored in finally so later tests can reach the server even if the assertion fails.
            ProxySelector.setDefault(original);
        }
    }

    /**
     * @return "success" or "failure", after checking that the listener ran on the main thread
     */
    private static String outcome(ApiRequest request) throws Exception {
        // A one-element array, because the anonymous listener can only capture an effectively
        // final local.
        final String[] outcome = new String[1];
        request.get(new ApiRequest.ApiResponseListener() {
            public void onSuccess(ApiResponse result) {
                // Records "wrong thread" instead of throwing, so the comparison in the test
                // reports which thread ran the callback.
                outcome[0] = Looper.myLooper() == Looper.getMainLooper() ? "success" : "wrong thread";
            }

            public void onFailure(ApiResponse result) {
                // A failed request must carry no deserialized result.
                assertNull(result.getDeserializedResult());
                outcome[0] = Looper.myLooper() == Looper.getMainLooper() ? "failure" : "wrong thread";
            }
        });
        // Polls for up to 10 s, running queued main-looper work each round.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return outcome[0] != null;
            }
        });
        return outcome[0];
    }
}
