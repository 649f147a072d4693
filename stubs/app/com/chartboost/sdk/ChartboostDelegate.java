// Stand-in for the Chartboost SDK's delegate: a class whose callbacks do nothing unless overridden.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public class ChartboostDelegate {
    public void didInitialize() {
    }

    public void didCacheRewardedVideo(String location) {
    }

    public void didClickRewardedVideo(String location) {
    }

    public void didDisplayRewardedVideo(String location) {
    }

    public void didDismissRewardedVideo(String location) {
    }

    public void didCompleteRewardedVideo(String location, int reward) {
    }

    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
    }

    public boolean shouldDisplayRewardedVideo(String location) {
        return true;
    }
}
