// Stand-in for the Yumi ads SDK's media listener.
package com.yumi.android.sdk.ads.publish.listener;

public interface IYumiMediaListener {
    void onMediaExposure();

    void onMediaClicked();

    void onMediaIncentived();

    void onMediaClosed();
}
