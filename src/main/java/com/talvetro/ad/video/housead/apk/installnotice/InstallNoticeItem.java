/*
 * Describes one per-ad reminder entry, which the manager matches to stored records through
 * notice_key. It converts to and from JSON the same way as its parent config: scalar fields first,
 * then a schedule_list of InstallNoticeSchedule windows decoded or encoded one element at a time.
 */
package com.talvetro.ad.video.housead.apk.installnotice;

import com.talvetro.ad.video.housead.bean.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallNoticeItem extends BaseModel {
    public static final String KEY_GAME_NAME = "game_name";
    public static final String KEY_NOTICE_KEY = "notice_key";
    public static final String KEY_MIN_DOWNLOAD_INTERVAL = "min_download_interval";
    public static final String KEY_NOTICE_TITLE = "notice_title";
    public static final String KEY_NOTICE_MSG = "notice_msg";
    public static final String KEY_SCHEDULE_LIST = "schedule_list";

    /** 游戏名称 标识此数据 */
    public String game_name;
    /** 此数据的全局唯一Key值，就是广告的md5 */
    public String notice_key;
    /** 最小下载后到设置提示的间隔，单位：小时 */
    public long min_download_interval;
    /** 提示标题 */
    public String notice_title;
    /** 提示消息体 */
    public String notice_msg;
    /** 提示时间段队列 */
    public List<InstallNoticeSchedule> schedule_list;

    @Override
    public void decode(JSONObject jsonObject) {
        this.game_name = jsonObject.optString(KEY_GAME_NAME);
        this.notice_key = jsonObject.optString(KEY_NOTICE_KEY);
        // A missing key decodes to 0, and the manager then substitutes the config-wide minimum
        // download interval.
        this.min_download_interval = jsonObject.optLong(KEY_MIN_DOWNLOAD_INTERVAL);
        this.notice_title = jsonObject.optString(KEY_NOTICE_TITLE);
        this.notice_msg = jsonObject.optString(KEY_NOTICE_MSG);
        JSONArray jsonArray_item = jsonObject.optJSONArray(KEY_SCHEDULE_LIST);
        // As in the config, the list instance is reused. It is cleared and refilled when entries
        // exist, cleared when the array is missing or empty, and left null if it never existed.
        if (jsonArray_item != null && jsonArray_item.length() > 0) {
            if (null == this.schedule_list) {
                this.schedule_list = new ArrayList<InstallNoticeSchedule>();
            } else {
                this.schedule_list.clear();
            }
            InstallNoticeSchedule item = null;
            for (int i = 0, ilen = jsonArray_item.length(); i < ilen; i++) {
                item = new InstallNoticeSchedule();
                item.decode(jsonArray_item.optJSONObject(i));
                this.schedule_list.add(item);
            }
        } else {
            if (this.schedule_list != null) {
                this.schedule_list.clear();
            }
        }
    }

    @Override
    public JSONObject encode(Object params) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            // org.json drops a key whose value is put as null, so a null name, key, title or
            // message is simply absent from the output and decodes back as an empty string.
            jsonObject.put(KEY_GAME_NAME, this.game_name);
            jsonObject.put(KEY_NOTICE_KEY, this.notice_key);
            jsonObject.put(KEY_MIN_DOWNLOAD_INTERVAL, this.min_download_interval);
            jsonObject.put(KEY_NOTICE_TITLE, this.notice_title);
            jsonObject.put(KEY_NOTICE_MSG, this.notice_msg);
            // The schedule array is written only when it has at least one entry, and each element
            // is that schedule's own encode result.
            if (this.schedule_list != null && this.schedule_list.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (InstallNoticeSchedule item : this.schedule_list) {
                    jsonArray.put(item.encode(null));
                }
                jsonObject.put(KEY_SCHEDULE_LIST, jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
