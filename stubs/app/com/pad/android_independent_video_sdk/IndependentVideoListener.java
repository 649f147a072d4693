// Stand-in for the Domob independent video SDK's listener.
package com.pad.android_independent_video_sdk;

public interface IndependentVideoListener {
    void videoDidStartLoad();

    void videoDidFinishLoad(boolean result);

    void videoDidLoadError(String message);

    void videoVailable(IndependentVideoAvailableState state);

    void videoWillPresent();

    void videoCompletePlay();

    void videoDidClosed();

    void videoPlayError(String message);
}
