// Stand-in for the Chartboost SDK's error type: the impression errors the Chartboost stand-in reports.
package com.chartboost.sdk.Model;

public final class CBError {
    public enum CBImpressionError {
        SESSION_NOT_STARTED, INTERNET_UNAVAILABLE, NO_AD_FOUND
    }

    private CBError() {
    }
}
