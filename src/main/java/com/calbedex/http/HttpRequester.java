/*
 * Sends HTTP requests through one shared Apache HttpClient and packs each outcome into a Response.
 * The client's thread-safe connection manager allows 20 connections per route and 100 in total,
 * and only the plain "http" scheme on port 80 is registered. execute prefixes TrackConfig.baseUrl
 * and sends the parameter map either as a UTF-8 form body (POST) or as a query string (any other
 * method). It then reads err_code, err_msg and result from a JSON body. executeGet sends a
 * complete URL with no parameters. Asynchronous calls wrap the same work in a RequestTask on a
 * fixed pool of five threads, and failureCount is shared static state that a 200 resets.
 */
package com.calbedex.http;

import com.calbedex.track.config.TrackConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public final class HttpRequester {
    /**
     * Five worker threads; a sixth submission waits in the pool's queue until one of them is free.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(5);
    private static HttpClient httpClient;
    /**
     * Used only by the GET branch of execute to join each key to its encoded value.
     */
    private static String keyValueSeparator = "=";
    private static String paramSeparator = "&";
    /**
     * Set to 0 by a 200 in either execute method, and raised by one only for an IOException in
     * execute; runtime errors and executeGet failures leave it unchanged.
     */
    static int failureCount = 0;
    static ReentrantLock lock = new ReentrantLock();
    /**
     * Holds only the listener from the latest setCallback call.
     */
    static OnFinishCallback callback;

    static {
        HttpParams params = new BasicHttpParams();
        // The limits apply to the single client built below, so every caller and every pool thread
        // shares these 20-per-route and 100-total connections.
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(
                20));
        ConnManagerParams.setMaxTotalConnections(params, 100);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // No other scheme is registered, so the client has no socket factory for any other scheme.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));

        // A thread-safe manager is what lets the pool threads call httpClient at the same time.
        ClientConnectionManager connMgr = new ThreadSafeClientConnManager(
                params, schemeRegistry);
        httpClient = new DefaultHttpClient(connMgr, params);
    }

    private HttpRequester() {

    }

    /**
     * Queues the request on the pool with no callback, so its Response is dropped.
     */
    private static void submitAsync(String url, String method,
                                    Map<String, Object> params) {
        executor.submit(new RequestTask(url, method, params, null));
    }

    /**
     * Runs on the calling thread; execute catches its own I/O errors, so this catch mainly covers
     * failures thrown before execute's try, such as a null method.
     */
    private static void sendQuietly(String url, String method,
                                    Map<String, Object> params) {
        try {
            execute(url, false, method, params);
        } catch (Exception e) {
            if (TrackConfig.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The returned Future lets the caller wait for the task or cancel it, and the callback travels
     * with the RequestTask.
     */
    public static Future submitWithCallback(String url, String method,
                                            Map<String, Object> params, ResponseCallback callback) {
        return executor.submit(new RequestTask(url, method, params, callback));
    }

    public static Response execute(String url, boolean isCommon,
                                   String method, Map<String, Object> params) {
        HttpRequestBase httpRequest = null;
        // The method is compared in upper case, so "post" also posts; every other value, PUT
        // included, goes to the GET branch. A null method throws here, outside the try.
        if ("POST".equals(method.toUpperCase())) {
            DsLog.info("DsTrackstat", "POST URL===> " + TrackConfig.baseUrl + url);
            httpRequest = new HttpPost(TrackConfig.baseUrl + url);
            if (params != null && params.size() > 0) {
                Set<String> paramKeys = params.keySet();
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                for (String key : paramKeys) {
                    // String.valueOf turns a null value into the text "null" rather than dropping
                    // the pair.
                    nvps.add(new BasicNameValuePair(key, String
                            .valueOf(params.get(key))));
                }
                // UTF-8 is a charset every JVM must support, so this empty catch should never be
                // reached.
                try {
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps,
                            HTTP.UTF_8);
                    ((HttpPost) httpRequest).setEntity(entity);
                } catch (UnsupportedEncodingException e) {

                }
            }
        } else {
            // Example: baseUrl + "/a" with {k:"x y", n:1} becomes ".../a?k=x+y&n=1" in the map's
            // key order; only values are URL-encoded, keys go in as they are.
            StringBuilder queryParam = new StringBuilder();

            queryParam.append(TrackConfig.baseUrl).append(url);

            if (params != null && params.size() > 0) {
                queryParam.append("?");
                int index = 0;
                int size = params.size();
                Set<String> paramKeys = params.keySet();
                for (String key : paramKeys) {
                    queryParam.append(key).append(keyValueSeparator);
                    try {
                        queryParam.append(URLEncoder.encode(
                                String.valueOf(params.get(key)), HTTP.UTF_8));
                    } catch (UnsupportedEncodingException e) {
                    }
                    // Comparing the index with size - 1 keeps a separator off the end of the
                    // query.
                    if (index < size - 1) {
                        queryParam.append(paramSeparator);
                    }
                    index++;
                }
            }
            DsLog.info("DsTrackstat", "GET URL===> " + queryParam.toString());
            DsLog.flush();
            httpRequest = new HttpGet(queryParam.toString());
        }

        // The Response exists before the try so that every failure path still returns one; url is
        // filled only once a status line arrives, so it stays null when the connection fails.
        Response response = new Response();
        try {
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            int statusCode = httpResponse.getStatusLine()
                    .getStatusCode();
            response.url = url;
            // Only exactly 200 counts as success; any other 2xx status goes to the error branch.
            if (statusCode == HttpStatus.SC_OK) {
                failureCount = 0;
                response.resultCode = ResultCode.OK;
                String responseContent = EntityUtils.toString(httpResponse
                        .getEntity());
                response.body = responseContent;
                response.resultCode = ResultCode.OK;
                // A body that isn't JSON, or that lacks one of the keys, stops parsing at that
                // point. Fields set before it are kept, the rest keep their defaults, and
                // resultCode stays OK.
                try {
                    JSONObject jso = new JSONObject(responseContent);
                    response.errorCode = jso.getInt("err_code");
                    response.errorMessage = jso.getString("err_msg");
                    response.result = jso.getString("result");
                } catch (Exception e) {
                }
                DsLog.info("DsTrackstat", " request success "
                        + responseContent);
            } else {
                String error = "request error !!!" + statusCode;
                DsLog.error("DsTrackstat", error);
                // A non-200 status is thrown as an IOException with the status code as its
                // message, so it counts as a failure and reports IO_ERROR. The body is read
                // first so that the connection goes back to the pool.
                EntityUtils.consume(httpResponse.getEntity());
                throw new IOException(String.valueOf(statusCode));
            }
        } catch (IOException e) {
            // This also catches the IOException thrown above for a non-200 status.
            failureCount++;
            if (e instanceof ConnectTimeoutException) {
                response.resultCode = ResultCode.TIMEOUT_ERROR;
            } else {
                response.resultCode = ResultCode.IO_ERROR;
            }
            if (TrackConfig.debug) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            // Any other exception yields OTHER_ERROR without changing failureCount.
            response.resultCode = ResultCode.OTHER_ERROR;
            if (TrackConfig.debug) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * The url is sent exactly as given, without baseUrl, and params is not read. A non-200 status
     * is not thrown here, so resultCode stays null and body stays null.
     */
    public static Response executeGet(String url, Map<String, Object> params) {
        HttpRequestBase httpRequest = null;
        StringBuilder queryParam = new StringBuilder();
        queryParam.append(url);
        DsLog.info("DsTrackstat", "GET URL===> " + queryParam.toString());
        DsLog.flush();
        httpRequest = new HttpGet(queryParam.toString());
        Response response = new Response();
        try {
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            int statusCode = httpResponse.getStatusLine().getStatusCode();

            response.url = url;
            if (statusCode == HttpStatus.SC_OK) {
                failureCount = 0;
                response.resultCode = ResultCode.OK;
                String responseContent = EntityUtils.toString(httpResponse
                        .getEntity());
                response.body = responseContent;
                response.resultCode = ResultCode.OK;
                DsLog.info("DsTrackstat", " request success "
                        + responseContent);
            } else {
                String error = "request error !!!" + statusCode;
                DsLog.error("DsTrackstat", error);
                EntityUtils.consume(httpResponse.getEntity());
            }

        } catch (IOException e) {
            // Unlike execute, an I/O failure here does not raise failureCount.
            if (e instanceof ConnectTimeoutException) {
                response.resultCode = ResultCode.TIMEOUT_ERROR;
            } else {
                response.resultCode = ResultCode.IO_ERROR;
            }
            if (TrackConfig.debug) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            response.resultCode = ResultCode.OTHER_ERROR;
            if (TrackConfig.debug) {
                e.printStackTrace();
            }
        }
        return response;
    }

    public static void setCallback(OnFinishCallback finishCallback) {
        callback = finishCallback;
    }

    public static final class Response {
        public ResultCode resultCode;
        public String body;
        public String url;
        // 业务执行结果
        public String result = "";
        /**
         * The defaults -1 and "" remain whenever the request fails or the JSON body lacks these
         * keys.
         */
        public int errorCode = -1;
        public String errorMessage = "";
    }

    public static enum ResultCode {
        OK, TIMEOUT_ERROR, IO_ERROR, OTHER_ERROR;
    }

    public interface ResponseCallback {
        void onResponse(String url, boolean success, Response response);
    }

    public interface OnFinishCallback {
        void onFinished();
    }
}
