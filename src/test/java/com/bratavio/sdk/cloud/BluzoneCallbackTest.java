/*
 * Checks how BluzoneCallback sorts Retrofit answers into onSuccess and onFail. startServer runs a
 * loopback HttpServer that answers every path with the status and body last set by respond, and
 * points the shared BluzoneClient at it; stopServer undoes both after each test. run enqueues a
 * call with a callback that records into an Outcome, then pumps the main looper until one side is
 * hit. Each test therefore sets a response, runs a service call and inspects the response or the
 * Error.
 */
package com.bratavio.sdk.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class BluzoneCallbackTest {

    private HttpServer mServer;
    /**
     * Volatile because the server's handler thread reads what the test thread set through respond.
     */
    private volatile int mStatus;
    private volatile String mBody;

    /** What a BluzoneCallback was handed. */
    private static class Outcome<T> {
        /**
         * done is written after response or error and is polled in run's loop.
         */
        volatile boolean done;
        Response<T> response;
        Error error;
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and the handler serves every path the same way.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            byte[] body = mBody == null ? null : mBody.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // A length of -1 tells HttpServer there is no body, which a 204 needs; otherwise the
            // exact byte count is sent.
            exchange.sendResponseHeaders(mStatus, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        mServer.start();
        BluzoneClient.getInstance().overrideBaseUrl("http://127.0.0.1:" + mServer.getAddress().getPort());
    }

    @After
    public void stopServer() {
        mServer.stop(0);
        // The client is a shared instance, so the override is cleared with null before the next
        // test.
        BluzoneClient.getInstance().overrideBaseUrl(null);
    }

    private void respond(int status, String body) {
        mStatus = status;
        mBody = body;
    }

    private static BluzoneService service() {
        return BluzoneClient.getInstance().getBluzoneService();
    }

    /** Enqueues the call and runs the main looper, where Retrofit delivers, until it is answered. */
    private static <T> Outcome<T> run(Call<T> call) throws InterruptedException {
        final Outcome<T> outcome = new Outcome<>();
        call.enqueue(new BluzoneCallback<T>() {
            @Override
            void onSuccess(Response<T> response) {
                outcome.response = response;
                outcome.done = true;
            }

            @Override
            void onFail(Error error) {
                outcome.error = error;
                outcome.done = true;
            }
        });
        // Waits ten seconds at most. Each round runs whatever the main looper has queued, then
        // sleeps 5 ms so the HTTP threads can progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (!outcome.done && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertTrue("no callback within 10 s", outcome.done);
        return outcome;
    }

    @Test
    public void successStatusesGoToOnSuccess() throws Exception {
        respond(200, "[{\"projectId\":7,\"name\":\"Depot\"}]");
        Outcome<List<Project>> projects = run(service().getProjects());
        assertNull(projects.error);
        // The JSON array is parsed into Project objects, giving projectId 7.
        assertEquals(7, projects.response.body().get(0).getProjectId());

        // A 204 with no body still counts as success.
        respond(204, null);
        Outcome<ResponseBody> logout = run(service().logout());
        assertNull(logout.error);
        assertEquals(204, logout.response.code());
    }

    @Test
    public void errorBodyCodeAndMessageGoToOnFail() throws Exception {
        // The code in the body, 50404, wins over the HTTP status 409, and the body's message is
        // passed on.
        respond(409, "{\"code\":50404,\"message\":\"Already provisioned\"}");
        Outcome<List<Project>> outcome = run(service().getProjects());
        assertNull(outcome.response);
        assertEquals(50404, outcome.error.getCode());
        assertEquals("Already provisioned", outcome.error.getMessage());
    }

    @Test
    public void errorWithoutCodeTakesTheHttpStatus() throws Exception {
        // With no code in the body, the HTTP status becomes the code, and the body's message is
        // kept.
        respond(400, "{\"message\":\"Bad filter\"}");
        Error messageOnly = run(service().getProjects()).error;
        assertEquals(400, messageOnly.getCode());
        assertEquals("Bad filter", messageOnly.getMessage());

        // An empty body and an HTML body both fall back to the status as code, and a message is
        // still supplied.
        respond(500, null);
        Error noBody = run(service().getProjects()).error;
        assertEquals(500, noBody.getCode());
        assertNotNull(noBody.getMessage());
        assertFalse(noBody.getMessage().isEmpty());

        respond(502, "<html>gateway</html>");
        Error notJson = run(service().getProjects()).error;
        assertEquals(502, notJson.getCode());
        assertNotNull(notJson.getMessage());
    }

    @Test
    public void networkFailureGoesToOnFail() throws Exception {
        int closedPort;
        // Binding and then closing a loopback socket yields a port nothing listens on, so the call
        // fails before any HTTP status arrives.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        BluzoneClient.getInstance().overrideBaseUrl("http://127.0.0.1:" + closedPort);

        Error error = run(service().getProjects()).error;
        assertEquals(BluzoneCallback.NETWORK_ERROR_CODE, error.getCode());
        assertNotNull(error.getMessage());
    }
}
