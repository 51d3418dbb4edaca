/*
 * Reads and writes strings in the SDK's private SharedPreferences file, looked up through
 * DeviceUtil's context on every call, so DeviceUtil.init must come first.
 */
package com.fl.saas.config.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * the SDK's SharedPreferences
 */
public class SPUtil {

    public static final String UPLOAD_DATE = "upload_date";
    private static final SPUtil sInstance = new SPUtil();

    public static SPUtil getInstance() {
        return sInstance;
    }

    private SharedPreferences sp() {
        return DeviceUtil.getContext().getSharedPreferences("fl_saas", Context.MODE_PRIVATE);
    }

    /**
     * Returns Object though the stored value is a String, so callers cast it.
     */
    public Object get(String key, String defaultValue) {
        return sp().getString(key, defaultValue);
    }

    public void put(String key, String value) {
        putString(key, value);
    }

    public void putString(String key, String value) {
        // apply writes to disk in the background, but later reads see the value at once.
        sp().edit().putString(key, value).apply();
    }
}
