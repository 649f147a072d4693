package com.talvetro.ad.video.housead.bean;

import org.json.JSONObject;

/**
 * A bean that reads itself from, and writes itself to, a JSON object.
 */
public abstract class BaseModel {

    public abstract void decode(JSONObject jsonObject);

    public abstract JSONObject encode(Object params);
}
