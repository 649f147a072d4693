/*
 * Holds one ad's fields and reads them from JSON with optString and optInt, so a missing key
 * becomes "", 0, or "0" for the four button fields, and writes them back under the same keys.
 * Parcelling goes through that JSON: writeToParcel stores encode(null) as one string, and the
 * Parcel constructor parses it and calls decode. A new field therefore needs adding only to decode
 * and encode to survive both JSON and Parcel round trips. toString reuses encode for logging.
 */
package com.talvetro.ad.video.housead.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One house ad as the ad config server describes it. The JSON keys are the field names.
 * jumpType: 0 download, 1 app market, 2 system browser, 3 in-app browser, 7 forced download.
 * A button field of "0" shows that button; closeButton and downloadButton default to "0".
 */
public class AdConfig extends BaseModel implements Parcelable {

    public String requestId;
    public String adUnitId;
    public String adId;
    public String adName;
    public String originalityId;
    public String targetUrl;
    public String adType;
    public int jumpType;
    public String packageName;
    public String imgUrl;
    public String iconUrl;
    public String videoUrl;
    public String htmlUrl;
    public String muteButton;
    public String closeButton;
    public String downloadButton;
    public String progressButton;
    public String closeButtonDelayShow;
    public String closeButtonDelayShowTimes;

    public AdConfig() {
    }

    @Override
    public void decode(JSONObject json) {
        requestId = json.optString("requestId");
        adUnitId = json.optString("adUnitId");
        adId = json.optString("adId");
        adName = json.optString("adName");
        originalityId = json.optString("originalityId");
        targetUrl = json.optString("targetUrl");
        adType = json.optString("adType");
        // A missing or non-numeric jumpType gives 0, which is the download jump.
        jumpType = json.optInt("jumpType");
        packageName = json.optString("packageName");
        imgUrl = json.optString("imgUrl");
        iconUrl = json.optString("iconUrl");
        videoUrl = json.optString("videoUrl");
        htmlUrl = json.optString("htmlUrl");
        // The four button fields fall back to "0", which shows the button, when their key is
        // absent; the two delay fields fall back to "".
        muteButton = json.optString("muteButton", "0");
        closeButton = json.optString("closeButton", "0");
        downloadButton = json.optString("downloadButton", "0");
        progressButton = json.optString("progressButton", "0");
        closeButtonDelayShow = json.optString("closeButtonDelayShow");
        closeButtonDelayShowTimes = json.optString("closeButtonDelayShowTimes");
    }

    @Override
    public JSONObject encode(Object params) {
        JSONObject json = new JSONObject();
        try {
            // Each put returns the same object, so the chain fills one JSON object; a null String
            // field is dropped instead of stored.
            json.put("requestId", requestId).put("adUnitId", adUnitId).put("adId", adId).put("adName", adName)
                    .put("originalityId", originalityId).put("targetUrl", targetUrl).put("adType", adType)
                    .put("jumpType", jumpType).put("packageName", packageName).put("imgUrl", imgUrl)
                    .put("iconUrl", iconUrl).put("videoUrl", videoUrl).put("htmlUrl", htmlUrl)
                    .put("muteButton", muteButton).put("closeButton", closeButton).put("downloadButton", downloadButton)
                    .put("progressButton", progressButton).put("closeButtonDelayShow", closeButtonDelayShow)
                    .put("closeButtonDelayShowTimes", closeButtonDelayShowTimes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * A null or unparsable string falls back to an empty object, so decode still runs and leaves
     * every field at its default instead of failing the unparcel.
     */
    protected AdConfig(Parcel in) {
        JSONObject json;
        try {
            json = new JSONObject(in.readString());
        } catch (Exception e) {
            json = new JSONObject();
        }
        decode(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text is written, and the Parcel constructor reads exactly that one string,
        // so the two must stay in step.
        dest.writeString(encode(null).toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AdConfig> CREATOR = new Creator<AdConfig>() {
        @Override
        public AdConfig createFromParcel(Parcel in) {
            return new AdConfig(in);
        }

        @Override
        public AdConfig[] newArray(int size) {
            return new AdConfig[size];
        }
    };

    @Override
    public String toString() {
        return "AdConfig" + encode(null);
    }
}
