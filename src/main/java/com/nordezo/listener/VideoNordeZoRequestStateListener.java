package com.nordezo.listener;

/**
 * Progress of one config request.
 */
public interface VideoNordeZoRequestStateListener {

    void onRequestStart();

    void onRequestFailed();

    void onRequestSuccess();

    void onConfigRequestFinished(String ourAppkey);
}
