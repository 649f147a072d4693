package com.nordezo.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad block of the game: its show rate (0..1), daily show limit (0 = none) and platforms.
 */
public class BlockConfig {
    public String blockId;
    public String blockIdName;
    public double rate;
    public int showLimit;
    public List<ThirdPartyVideoPlatformInfo> configs = new ArrayList<>();

    public void decode(JSONObject json) {
        if (json == null) {
            return;
        }
        blockId = json.optString("blockId");
        blockIdName = json.optString("blockIdName");
        rate = json.optDouble("rate", 0);
        showLimit = json.optInt("showLimit");
        decodeConfigs(json.optJSONArray("configs"));
    }

    /** The configs as the JSON array text that decodeConfigs reads back. */
    public String encodeConfigs() throws JSONException {
        JSONArray array = new JSONArray();
        for (ThirdPartyVideoPlatformInfo info : configs) {
            array.put(info.encode());
        }
        return array.toString();
    }

    public void decodeConfigs(String text) throws JSONException {
        decodeConfigs(text == null ? null : new JSONArray(text));
    }

    private void decodeConfigs(JSONArray array) {
        configs = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                ThirdPartyVideoPlatformInfo info = new ThirdPartyVideoPlatformInfo();
                info.decode(item);
                configs.add(info);
            }
        }
    }

    @Override
    public String toString() {
        return "BlockConfig{" + blockId + ", rate=" + rate + ", showLimit=" + showLimit + ", configs=" + configs + "}";
    }
}
