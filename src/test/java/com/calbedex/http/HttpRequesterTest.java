/*
 * Robolectric tests of HttpRequester against a LoopbackServer that serves files from a temporary
 * folder, with TrackConfig.baseUrl pointed at it. They check how replies are parsed into a
 * Response and how parameters are encoded into a query or a POST body. They also check the order
 * of the per-request and global callbacks, and the error codes and failure count for missing paths
 * and refused connections.
 */
package com.calbedex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calbedex.track.config.TrackConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {

    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer(Files.createTempDirectory("track").toFile());
        // The stat reply holds the three JSON fields that execute reads into errorCode,
        // errorMessage and result.
        server.put("stat", "{\"err_code\":3,\"err_msg\":\"slow down\",\"result\":\"kept\"}".getBytes("UTF-8"));
        // The URL is set before each test because one test points baseUrl at a stopped server.
        TrackConfig.baseUrl = server.url();
    }

    @After
    public void tearDown() {
        // The global callback is static, so it is cleared to keep it from firing in later tests.
        HttpRequester.setCallback(null);
        server.stop();
    }

    private static Map<String, Object> params() {
        // A LinkedHashMap keeps insertion order, so the encoded form is exactly "a=1&b=x+y", with
        // the space in "x y" form-encoded as "+".
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("a", 1);
        p.put("b", "x y");
        return p;
    }

    @Test
    public void getParsesTheJsonFields() {
        // The method is given in lower case, and the parameters must still arrive in the query.
        HttpRequester.Response r = HttpRequester.execute("stat", false, "get", params());
        assertEquals(HttpRequester.ResultCode.OK, r.resultCode);
        assertEquals(3, r.errorCode);
        assertEquals("slow down", r.errorMessage);
        assertEquals("kept", r.result);
        assertEquals("a=1&b=x+y", server.requestsTo("/stat").get(0).query);

        // executeGet takes the url as given and parses nothing.
        r = HttpRequester.executeGet(server.url() + "stat", null);
        assertEquals(HttpRequester.ResultCode.OK, r.resultCode);
        // The errorCode stays -1, and the JSON text is only available through body.
        assertEquals(-1, r.errorCode);
        assertTrue(r.body.contains("slow down"));
    }

    @Test
    public void postWithCallbackSendsAFormThenCallsBothCallbacks() throws Exception {
        final List<String> calls = new ArrayList<String>();
        HttpRequester.setCallback(() -> calls.add("finished"));
        // The future's value is the Response, and the 10 second limit keeps a hung request from
        // stalling the run.
        HttpRequester.Response r = (HttpRequester.Response) HttpRequester.submitWithCallback("stat", "POST", params(),
                (url, success, response) -> calls.add(url + " " + success + " " + response.result)).get(10, TimeUnit.SECONDS);
        assertEquals("kept", r.result);
        // The per-request callback, which gets the path, the success flag and the response, must
        // run before the global one.
        assertEquals(List.of("stat true kept", "finished"), calls);
        LoopbackServer.Request sent = server.requestsTo("/stat").get(0);
        assertEquals("POST", sent.method);
        assertEquals("a=1&b=x+y", sent.body);
    }

    @Test
    public void failuresGiveTheirErrorCodes() throws Exception {
        // failureCount is static and shared by every test, so it is reset before counting.
        HttpRequester.failureCount = 0;
        HttpRequester.Response missing = HttpRequester.execute("missing", false, "GET", null);
        assertEquals(HttpRequester.ResultCode.IO_ERROR, missing.resultCode);
        assertEquals(1, HttpRequester.failureCount);

        // A server started and stopped at once leaves a port that nothing listens on, so requests
        // to it are refused.
        LoopbackServer gone = new LoopbackServer(server.root);
        gone.stop();
        TrackConfig.baseUrl = gone.url();
        HttpRequester.Response refused = HttpRequester.execute("stat", false, "POST", params());
        assertEquals(HttpRequester.ResultCode.IO_ERROR, refused.resultCode);
        // A refused connection yields no body at all.
        assertNull(refused.body);
        assertEquals(2, HttpRequester.failureCount);
        // executeGet reports a refused connection as IO_ERROR too.
        assertEquals(HttpRequester.ResultCode.IO_ERROR, HttpRequester.executeGet(TrackConfig.baseUrl + "stat", null).resultCode);

        // error replies give their connections back: more of them than a route's 20 don't block
        TrackConfig.baseUrl = server.url();
        // The loop runs on another thread under a 30 second limit, so leaked connections show up
        // as a timeout instead of a hung test.
        assertEquals(HttpRequester.ResultCode.OK, CompletableFuture.supplyAsync(() -> {
            // 21 rounds of two failing requests make 42 in all; the last request then succeeds
            // only if each failed one gave its connection back.
            for (int i = 0; i < 21; i++) {
                HttpRequester.execute("missing", false, "GET", null);
                HttpRequester.executeGet(server.url() + "missing", null);
            }
            return HttpRequester.execute("stat", false, "GET", null).resultCode;
        }).get(30, TimeUnit.SECONDS));
    }
}
