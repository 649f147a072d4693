// Stand-in for the sign-in SDK: the app's key and secret (the stand-in checks neither).
package com.skynet.android;

public class SkynetSettings {
    public SkynetSettings(String appKey, String appSecret) {
    }
}
