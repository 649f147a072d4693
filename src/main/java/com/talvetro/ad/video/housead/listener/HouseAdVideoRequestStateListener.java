/*
 * Reports a request's start, success, failure with an error code, and finish per appkey.
 */
package com.talvetro.ad.video.housead.listener;

public interface HouseAdVideoRequestStateListener {
    void onRequestStart();

    void onRequestSuccess();

    void onRequestFailed(int errorCode);

    void onConfigRequestFinished(String appkey);
}
