package com.nordezo.listener;

/**
 * Result of the SDK's environment check at getInstance.
 */
public interface VideoNordeZoInitListener {

    void onInitFinished();

    void onInitFailed();
}
