// Stand-in for the Tapjoy SDK's placement video listener.
package com.tapjoy;

public interface TJPlacementVideoListener {
    void onVideoStart(TJPlacement placement);

    void onVideoComplete(TJPlacement placement);

    void onVideoError(TJPlacement placement, String errorMessage);
}
