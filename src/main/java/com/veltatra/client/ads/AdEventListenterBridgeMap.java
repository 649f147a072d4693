/*
 * Dispatches numbered ad event calls to an AdEventListener, casting each argument to the
 * listener's parameter type. AYAdParams hands an instance of it over as the sdkListener init
 * entry.
 */
package com.veltatra.client.ads;

public class AdEventListenterBridgeMap extends MapBridge {
    /**
     * Never null when built through AYAdParams.InitParamsBuilder, which throws instead of wrapping
     * a missing listener.
     */
    private AdEventListener listener;

    public AdEventListenterBridgeMap(AdEventListener adEventListener) {
        this.listener = adEventListener;
    }

    @Override
    public Object get(int funcId, BridgeArgs args) {
        switch (funcId) {
            case 1:
                // Id 1 is the only event with two arguments, a Boolean and a Long.
                listener.onAdExist((Boolean)args.getArg(0), (Long)args.getArg(1));
                break;
            case 2:
                listener.onVideoCached((Boolean)args.getArg(0));
                break;
            case 3:
                listener.onVideoStart();
                break;
            case 4:
                listener.onVideoCompletion((Boolean)args.getArg(0));
                break;
            case 5:
                listener.onVideoClose((Integer)args.getArg(0));
                break;
            case 6:
                listener.onVideoError((String)args.getArg(0));
                break;
            case 7:
                listener.onLandingPageClose((Boolean)args.getArg(0));
                break;
            case 8:
                listener.onDownloadStart();
                break;
            case 9:
                listener.onNetRequestError((String)args.getArg(0));
                break;
            default:
                // Unknown ids are ignored silently, and every id returns null.
                break;
        }
        return null;
    }
}
