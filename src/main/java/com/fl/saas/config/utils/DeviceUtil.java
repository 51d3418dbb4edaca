/*
 * Keeps the application context and app id given to init, and builds app and device JSON, package
 * checks, dates and request ids from them. init must run before any method that uses the context,
 * or that method throws NullPointerException. appList and customMap are public statics that the
 * app sets directly.
 */
package com.fl.saas.config.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * the app and device that the SDK runs in, as the app hands them over
 */
public class DeviceUtil {

    public static String appId;
    /** the app's own values, sent as user_defined */
    public static Map<String, String> customMap;
    /** apps to look for, each {"bundle": package} */
    public static JSONArray appList;
    private static Context context;

    public static void init(Context context, String appId) {
        // Keeps the application context, so that an Activity passed in is not held in a static
        // field.
        DeviceUtil.context = context.getApplicationContext();
        DeviceUtil.appId = appId;
    }

    public static Context getContext() {
        return context;
    }

    public static JSONObject getAppInfo() throws JSONException, PackageManager.NameNotFoundException {
        JSONObject app = new JSONObject();
        app.put("app_id", appId);
        app.put("bundle", context.getPackageName());
        // Reads the version name of the app's own package; NameNotFoundException goes to the
        // caller.
        app.put("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        return app;
    }

    public static JSONObject getDeviceInfo() throws JSONException {
        JSONObject device = new JSONObject();
        device.put("os", "android");
        device.put("osv", Build.VERSION.RELEASE);
        device.put("model", Build.MODEL);
        device.put("make", Build.MANUFACTURER);
        return device;
    }

    public static boolean checkApkExist(String packageName) {
        try {
            // Flag 0 only asks whether the package manager knows the package, with no extra
            // details loaded.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getDate() {
        // Uses the default time zone, and Locale.US keeps the digits ASCII whatever the device
        // language.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String getReqID(String place_id) {
        // Place "1001" gives "1001-" plus a random UUID, so ids differ on every call even for one
        // place.
        return place_id + "-" + UUID.randomUUID();
    }
}
