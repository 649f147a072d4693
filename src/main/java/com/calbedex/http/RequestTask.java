package com.calbedex.http;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * One queued request: the response goes to the callback (when given), then HttpRequester's finish
 * callback (when set) is called; the Future gives the response too.
 */
final class RequestTask implements Callable<HttpRequester.Response> {
    private final String url;
    private final String method;
    private final Map<String, Object> params;
    private final HttpRequester.ResponseCallback callback;

    RequestTask(String url, String method, Map<String, Object> params, HttpRequester.ResponseCallback callback) {
        this.url = url;
        this.method = method;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public HttpRequester.Response call() {
        HttpRequester.Response response = HttpRequester.execute(url, false, method, params);
        try {
            if (callback != null) {
                callback.onResponse(url, response.resultCode == HttpRequester.ResultCode.OK, response);
            }
        } finally {
            HttpRequester.OnFinishCallback finish = HttpRequester.callback;
            if (finish != null) {
                finish.onFinished();
            }
        }
        return response;
    }
}
