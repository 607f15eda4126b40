/*
 * A Robolectric test runs HttpSceneQueue against a local MockWebServer. Each case queues an
 * HttpScene that posts {"a":1} to /api, then waits for the string its callback recorded. A body
 * with ret 0 reaches onSceneSuccess with the response. A non-zero ret reaches onSceneFailed with
 * the response. Bad JSON, a missing ret and an HTTP error status all fail with null. Cancelling
 * one scene, or all of them, fails calls the server never answers.
 */
package com.cynoria.scenes;

import static org.junit.Assert.*;

import android.os.Looper;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpSceneQueueTest {
    private final MockWebServer server = new MockWebServer();
    private final HttpSceneQueue queue = new HttpSceneQueue();

    /**
     * Each callback is recorded as "ok " or "failed " plus the response text in a blocking queue.
     * The test thread can then wait on it with a timeout, whatever thread delivers the result.
     */
    static class Cb implements HttpScene.SceneCallback {
        final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();
        public void onSceneFailed(HttpScene scene, JSONObject resp) { results.add("failed " + resp); }
        public void onSceneSuccess(HttpScene scene, JSONObject resp) { results.add("ok " + resp); }
    }

    @After
    public void tearDown() throws Exception {
        // Shutting the server down after each test also closes the connections left open by the
        // no-response cases.
        server.shutdown();
    }

    // Starts a scene against a response and returns its callback.
    private Cb run(MockResponse response) throws Exception {
        server.enqueue(response);
        Cb cb = new Cb();
        // The same queue instance serves every scene in a test, so a later scene shows whether
        // earlier cancels left the queue usable.
        queue.doScene(new HttpScene(server.url("/api").toString(), new JSONObject("{\"a\":1}"),
                Looper.getMainLooper()), cb);
        return cb;
    }

    private static String result(Cb cb) throws InterruptedException {
        // poll gives null after 5 seconds without a callback, which turns a lost callback into a
        // "no callback" failure instead of a hang.
        String r = cb.results.poll(5, TimeUnit.SECONDS);
        assertNotNull("no callback", r);
        return r;
    }

    @Test
    public void postsJsonAndPassesTheResponseOnSuccess() throws Exception {
        Cb cb = run(new MockResponse().setBody("{\"ret\":0,\"data\":\"x\"}"));
        assertEquals("ok {\"ret\":0,\"data\":\"x\"}", result(cb));
        // takeRequest hands back what the server received, so the method, the JSON content type
        // and the exact body can be checked.
        RecordedRequest req = server.takeRequest();
        assertEquals("POST", req.getMethod());
        assertEquals("application/json; charset=utf-8", req.getHeader("Content-Type"));
        assertEquals("{\"a\":1}", req.getBody().readUtf8());
    }

    @Test
    public void nonZeroRetBadJsonAndHttpErrorFail() throws Exception {
        assertEquals("failed {\"ret\":3,\"errmsg\":\"no\"}",
                result(run(new MockResponse().setBody("{\"ret\":3,\"errmsg\":\"no\"}"))));
        // Worked cases: "not json" cannot be parsed and {"data":1} has no ret, so both fail with
        // null. Status 500 also fails with null, even though its body carries ret 0.
        assertEquals("failed null", result(run(new MockResponse().setBody("not json"))));
        assertEquals("failed null", result(run(new MockResponse().setBody("{\"data\":1}"))));
        assertEquals("failed null", result(run(new MockResponse().setResponseCode(500).setBody("{\"ret\":0}"))));
    }

    @Test
    public void cancelAndCancelAllFailSlowScenes() throws Exception {
        // no answer at all: only a cancel ends these calls within the 5 s wait (OkHttp times out at 10 s)
        MockResponse slow = new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
        Cb cancelled = run(slow);
        // takeRequest blocks until the request has reached the server, so the cancel hits a call
        // already in flight rather than one not yet sent.
        server.takeRequest();
        queue.cancel(cancelled);
        assertEquals("failed null", result(cancelled));
        Cb all = run(slow);
        server.takeRequest();
        queue.cancelAll();
        assertEquals("failed null", result(all));
        // A normal scene still succeeds after cancelAll, so the queue keeps working once its
        // pending calls are cancelled.
        assertEquals("ok {\"ret\":0}", result(run(new MockResponse().setBody("{\"ret\":0}"))));
    }
}
