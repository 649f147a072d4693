// Stand-in for the Vungle publisher SDK's event listener.
package com.vungle.publisher;

public interface EventListener {
    void onAdStart();

    void onAdPlayableChanged(boolean isAdPlayable);

    /** @deprecated replaced by onAdEnd; still called before it. */
    @Deprecated
    void onVideoView(boolean isCompletedView, int watchedMillis, int videoMillis);

    void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked);

    void onAdUnavailable(String reason);
}
