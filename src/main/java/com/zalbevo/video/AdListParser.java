/*
 * Turns the ad server's list reply into an AdListResponse, with defaults for missing fields. Text
 * that is not a JSON object, or an item that is not an object, gives code -1 and no items.
 */
package com.zalbevo.video;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads {"code":1,"message":"","interval":60,"trackId":"..","items":[{"landscapeUrl":"..",
 * "portraitUrl":".."}]} (interval in seconds).
 */
class AdListParser {
    static AdListResponse parse(String json) {
        AdListResponse r = new AdListResponse();
        try {
            JSONObject o = new JSONObject(json);
            // A reply without "code" keeps -1, which callers treat as an invalid list.
            r.code = o.optInt("code", -1);
            r.message = o.optString("message");
            r.interval = o.optInt("interval");
            r.trackId = o.optString("trackId");
            JSONArray items = o.optJSONArray("items");
            // A missing "items" array gives an empty list, not a failure.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                r.items.add(new AdItem(item.optString("landscapeUrl"), item.optString("portraitUrl")));
            }
        } catch (JSONException e) {
            r.code = -1;
            r.message = "Invalid ad list";
            // Items read before the failure are dropped, so a failed parse returns no items.
            r.items.clear();
        }
        return r;
    }
}
