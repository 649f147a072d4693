package com.nordezo.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad platform of a block: its adapter NAME, its own ids and its share of the shows.
 */
public class ThirdPartyVideoPlatformInfo {
    public String thirdPartyName;
    public String thirdPartyAppkey;
    public String thirdPartyBlockId;
    public String thirdPartyAppsecret;
    public double rate;

    public void decode(JSONObject json) {
        thirdPartyName = json.optString("thirdPartyName");
        thirdPartyAppkey = json.optString("thirdPartyAppkey");
        thirdPartyBlockId = json.optString("thirdPartyBlockId");
        thirdPartyAppsecret = json.optString("thirdPartyAppsecret");
        rate = json.optDouble("rate", 0);
    }

    public JSONObject encode() throws JSONException {
        return new JSONObject().put("thirdPartyName", thirdPartyName).put("thirdPartyAppkey", thirdPartyAppkey)
                .put("thirdPartyBlockId", thirdPartyBlockId).put("thirdPartyAppsecret", thirdPartyAppsecret).put("rate", rate);
    }

    @Override
    public String toString() {
        return "ThirdPartyVideoPlatformInfo{" + thirdPartyName + ", blockId=" + thirdPartyBlockId + ", rate=" + rate + "}";
    }
}
