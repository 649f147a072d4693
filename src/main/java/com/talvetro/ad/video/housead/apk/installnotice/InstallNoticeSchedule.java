/*
 * Holds one start/end pair of a notice item and converts it to and from a JSON object under the
 * same two keys.
 */
package com.talvetro.ad.video.housead.apk.installnotice;

import com.talvetro.ad.video.housead.bean.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One time window of a notice item, "yyyy-MM-dd HH:mm:ss" start and end as InstallNoticeManager
 * parses them.
 */
public class InstallNoticeSchedule extends BaseModel {
    public static final String KEY_START = "start";
    public static final String KEY_END = "end";

    public String start;
    public String end;

    @Override
    public void decode(JSONObject jsonObject) {
        // A missing key decodes as the empty string, not null, so an absent bound reads as "".
        this.start = jsonObject.optString(KEY_START);
        this.end = jsonObject.optString(KEY_END);
    }

    @Override
    public JSONObject encode(Object params) {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null field is left out of the object rather than written as null; decode then
            // reads it back as "".
            jsonObject.put(KEY_START, this.start);
            jsonObject.put(KEY_END, this.end);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
