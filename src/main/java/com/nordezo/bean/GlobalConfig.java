package com.nordezo.bean;

import com.nordezo.videoAdControlDemo.Config;

import org.json.JSONObject;

/**
 * Settings for all blocks of one appkey. supportNetworkType 0 preloads on Wi-Fi only, any other
 * value on any network.
 */
public class GlobalConfig {
    public int supportNetworkType;
    public long lifeCycle;
    public long timeStamp;
    public String appkey;

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void decode(JSONObject json) {
        if (json == null) {
            return;
        }
        supportNetworkType = json.optInt("supportNetworkType", 1);
        lifeCycle = json.optLong("lifeCycle", Config.CONFIG_LIFECYCLE);
        timeStamp = json.optLong("timeStamp");
        appkey = json.optString("appkey", null);
    }

    @Override
    public String toString() {
        return "GlobalConfig{supportNetworkType=" + supportNetworkType + ", lifeCycle=" + lifeCycle
                + ", timeStamp=" + timeStamp + ", appkey=" + appkey + "}";
    }
}
