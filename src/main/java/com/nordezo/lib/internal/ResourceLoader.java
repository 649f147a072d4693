package com.nordezo.lib.internal;

import android.content.Context;

/**
 * Reads SDK settings that the host app declares as string resources (e.g. channel_id).
 */
public class ResourceLoader {

    private static ResourceLoader sDefault;
    private final Context mContext;

    private ResourceLoader(Context context) {
        mContext = context;
    }

    public static synchronized ResourceLoader getDefault(Context context) {
        if (sDefault == null) {
            sDefault = new ResourceLoader(context.getApplicationContext());
        }
        return sDefault;
    }

    /** The string resource named key, or null when the app has none. */
    public String getConfig(String key) {
        try {
            int id = mContext.getResources().getIdentifier(key, "string", mContext.getPackageName());
            return id == 0 ? null : mContext.getString(id);
        } catch (Exception e) {
            return null;
        }
    }
}
