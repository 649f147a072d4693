package com.talvetro.ad.video.housead.view;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.talvetro.ad.video.housead.listener.HouseAdWebViewJavaScriptListener;

/**
 * Added to the landing page as MobgiNativeObject: the page calls MobgiNativeObject.replay(),
 * .download() and .close(). The calls arrive on the WebView's bridge thread and are handed to the
 * listener on the main thread.
 */
public class HouseAdWebViewJavaScriptInterface {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final HouseAdWebViewJavaScriptListener mListener;

    public HouseAdWebViewJavaScriptInterface(HouseAdWebViewJavaScriptListener listener) {
        mListener = listener;
    }

    @JavascriptInterface
    public void replay() {
        mHandler.post(mListener::onVideoReplay);
    }

    @JavascriptInterface
    public void download() {
        mHandler.post(mListener::onDownloadClick);
    }

    @JavascriptInterface
    public void close() {
        mHandler.post(mListener::onAdClose);
    }
}
