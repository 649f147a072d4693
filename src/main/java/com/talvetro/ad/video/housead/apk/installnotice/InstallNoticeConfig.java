/*
 * Holds the install-reminder settings and converts them to and from a JSONObject keyed by the
 * constants below. decode fills the flat fields and then rebuilds notice_list by decoding each
 * array element as an InstallNoticeItem. encode writes the same fields back and nests each item's
 * own encode output, so a config survives a round trip through JSON text.
 */
package com.talvetro.ad.video.housead.apk.installnotice;

import com.talvetro.ad.video.housead.bean.BaseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 安装提示配置
 */
public class InstallNoticeConfig extends BaseModel {
    /**
     * Both decode and encode use these key names, so renaming one changes the stored format and
     * the read format together.
     */
    public static final String KEY_MIN_NOTICE_INTERVAL = "min_notice_interval";
    public static final String KEY_NETWORK_TYPE = "network_type";
    public static final String KEY_MIN_DOWNLOAD_INTERVAL = "min_download_interval";
    public static final String KEY_NOTICE_TITLE = "notice_title";
    public static final String KEY_NOTICE_MSG = "notice_msg";
    public static final String KEY_NOTICE_LIST = "notice_list";
    public static final String KEY_TIMESTAMP = "timestamp";

    /** 最小提示间隔，单位：小时 */
    public long min_notice_interval;
    /** 网络类型 */
    public String network_type;
    /** 最小下载后到设置提示的间隔，单位：小时 */
    public long min_download_interval;
    /** 默认提示标题，就是普通的提示标题 */
    public String notice_title;
    /** 默认提示消息体 */
    public String notice_msg;
    /** 提示队列 */
    public List<InstallNoticeItem> notice_list;
    /** 配置上次更新时间戳 */
    public long timestamp;

    @Override
    public void decode(JSONObject jsonObject) {
        // optLong gives 0 and optString an empty string when a key is absent, so a partial object
        // decodes without throwing.
        this.min_notice_interval = jsonObject.optLong(KEY_MIN_NOTICE_INTERVAL);
        this.network_type = jsonObject.optString(KEY_NETWORK_TYPE);
        this.min_download_interval = jsonObject.optLong(KEY_MIN_DOWNLOAD_INTERVAL);
        this.notice_title = jsonObject.optString(KEY_NOTICE_TITLE);
        this.notice_msg = jsonObject.optString(KEY_NOTICE_MSG);
        JSONArray jsonArray_item = jsonObject.optJSONArray(KEY_NOTICE_LIST);
        // The existing list object is cleared and refilled rather than replaced, so any caller
        // still holding it sees the new contents. A null list is created only when there are
        // entries to add.
        if (jsonArray_item != null && jsonArray_item.length() > 0) {
            if (null == this.notice_list) {
                this.notice_list = new ArrayList<InstallNoticeItem>();
            } else {
                this.notice_list.clear();
            }
            InstallNoticeItem item = null;
            for (int i = 0, ilen = jsonArray_item.length(); i < ilen; i++) {
                item = new InstallNoticeItem();
                item.decode(jsonArray_item.optJSONObject(i));
                this.notice_list.add(item);
            }
        } else {
            // An absent or empty array empties an existing list but leaves a null list null.
            if (this.notice_list != null) {
                this.notice_list.clear();
            }
        }
        this.timestamp = jsonObject.optLong(KEY_TIMESTAMP);
    }

    @Override
    public JSONObject encode(Object params) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put(KEY_MIN_NOTICE_INTERVAL, this.min_notice_interval);
            jsonObject.put(KEY_NETWORK_TYPE, this.network_type);
            jsonObject.put(KEY_MIN_DOWNLOAD_INTERVAL, this.min_download_interval);
            jsonObject.put(KEY_NOTICE_TITLE, this.notice_title);
            jsonObject.put(KEY_NOTICE_MSG, this.notice_msg);
            // A null or empty list writes no notice_list key at all, and decode treats that the
            // same as an empty array.
            if (this.notice_list != null && this.notice_list.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (InstallNoticeItem item : this.notice_list) {
                    jsonArray.put(item.encode(null));
                }
                jsonObject.put(KEY_NOTICE_LIST, jsonArray);
            }
            // The object exists before any put, so even when a put throws, the partly filled
            // object is returned rather than null.
            jsonObject.put(KEY_TIMESTAMP, this.timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}
