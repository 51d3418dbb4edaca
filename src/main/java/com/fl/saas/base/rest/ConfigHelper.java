/*
 * Fetches, caches and parses per-placement ad configuration from a remote server, and sends
 * server-bidding and reward-verification requests. requestConfig first tries the policy cached in
 * SPUtil under "<place_id>_cs" as "<saveMillis>,<response>"; depending on its age it serves it
 * directly, races a fresh request against a timer, or refetches. startReq posts an AES-encrypted
 * body built by requestParam and, on reply, runs checkConfigObject and handleData, and then caches
 * the raw response. handleData turns the "adplace" object into an AdPlace whose source lists come
 * from buildAdSourceList. Every delivery path ends in sdkTrafficReq, which reports the request
 * through ReportHelper.
 */
package com.fl.saas.base.rest;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fl.saas.base.interfaces.VideoVerifyRequstListener;
import com.fl.saas.common.crash.CrashHandler;
import com.fl.saas.common.listener.ApiSaaSListener;
import com.fl.saas.common.listener.SdkBidListener;
import com.fl.saas.common.rest.AdHttpUtils;
import com.fl.saas.common.saas.bean.AdPlace;
import com.fl.saas.common.saas.bean.AdSource;
import com.fl.saas.config.http.HttpCallbackStringListener;
import com.fl.saas.config.http.NetDataUtils;
import com.fl.saas.config.utils.AesUtils;
import com.fl.saas.config.utils.DeviceUtil;
import com.fl.saas.config.utils.LogcatUtil;
import com.fl.saas.config.utils.SPUtil;
import com.fl.saas.ydsdk.manager.YdConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * config request and parse
 */
public class ConfigHelper {

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed instance.
     */
    private static volatile ConfigHelper sInstance;
    /**
     * Package names found installed during the last requestParam call; it is filled only while
     * YdConfig reports app-list access as disabled.
     */
    private List<String> installeds;
    /**
     * Maps a place id to the quick-app flag written by setEnableQuickApp; it is created lazily on
     * the first handleData call.
     */
    private Map<String, Boolean> enableQuickAppConfig;

    public static ConfigHelper getInstance() {
        if (sInstance == null) {
            synchronized (ConfigHelper.class) {
                // Second null check inside the lock, so two threads that both saw null create only
                // one instance.
                if (sInstance == null) {
                    sInstance = new ConfigHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Builds the server-bidding body: one "imp" entry per AdSource plus app and device info,
     * currency, timeout and request id. JSON errors are printed, and whatever was built so far is
     * returned.
     */
    private JSONObject requestSdkBidParam(List<AdSource> bidAdlist, String place_id, String id, int api_timeout) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("place_id", place_id);
            JSONArray imp = new JSONArray();
            // These stay empty for an empty list; otherwise they end up holding the group_id and
            // test_id of the last source in the list.
            String group_id = "";
            String test_id = "";

            for (AdSource bidAd : bidAdlist) {
                group_id = bidAd.group_id;
                test_id = bidAd.test_id;

                JSONObject adObject = new JSONObject();
                adObject.putOpt("bidfloor", bidAd.bidfloor);
                // Each impression carries the same fixed video spec: 1080x1920, 5 to 60 seconds,
                // floor in CNY, H.265 supported, splash zoom-out off.
                adObject.putOpt("bidfloorcur", "CNY");
                JSONObject videoObject = new JSONObject();
                videoObject.putOpt("h", 1920);
                videoObject.putOpt("w", 1080);
                videoObject.putOpt("minduration", 5);
                videoObject.putOpt("maxduration", 60);
                adObject.putOpt("video", videoObject);
                adObject.putOpt("app_id", bidAd.app_id);
                adObject.putOpt("tagid", bidAd.tagid);
                adObject.putOpt("adv_id", bidAd.adv_id);
                adObject.putOpt("slot_id", bidAd.slot_id);
                adObject.putOpt("buyer_id", bidAd.buyer_id);
                adObject.putOpt("support_h265", true);
                adObject.putOpt("support_splash_zoomout", false);
                adObject.putOpt("sdk_info", bidAd.sdk_info);
                adObject.putOpt("opensdk_ver", bidAd.opensdk_ver);
                adObject.putOpt("h", bidAd.adSizeH);
                adObject.putOpt("w", bidAd.adSizeW);

                imp.put(adObject);
            }

            jsonObject.putOpt("imp", imp);
            jsonObject.putOpt("app", DeviceUtil.getAppInfo());
            jsonObject.putOpt("device", DeviceUtil.getDeviceInfo());

            JSONArray cur = new JSONArray();
            cur.put("CNY");
            jsonObject.putOpt("cur", cur);
            jsonObject.putOpt("api_timeout", api_timeout);
            jsonObject.putOpt("version", "2.7.8");

            jsonObject.putOpt("group_id", group_id);
            jsonObject.putOpt("test_id", test_id);
            jsonObject.putOpt("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Flat body for reward verification; any exception is swallowed and the partly filled object
     * is returned.
     */
    private JSONObject requestServerVerifyParam(String user_id, String custom_param, String app_id, String place_id, String transaction_id, String reward_ecpm) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("user_id", user_id);
            jsonObject.putOpt("custom_parameters", custom_param);
            jsonObject.putOpt("app_id", app_id);
            jsonObject.putOpt("place_id", place_id);
            jsonObject.putOpt("transaction_id", transaction_id);
            jsonObject.putOpt("reward_ecpm", reward_ecpm);
        } catch (Exception e) {
        }
        return jsonObject;
    }

    /**
     * Builds the config request body. The installed-app list in DeviceUtil.appList is attached at
     * most once, because the list is cleared after being read.
     */
    private JSONObject requestParam(String place_id, String id) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("id", id);
            jsonObject.putOpt("version", "2.7.8");
            jsonObject.putOpt("place_id", place_id);
            jsonObject.putOpt("app", DeviceUtil.getAppInfo());
            jsonObject.putOpt("device", DeviceUtil.getDeviceInfo());
            // The caller-supplied custom map is sent as "user_defined" only when it has been set.
            if (DeviceUtil.customMap != null) {
                JSONObject udJson = new JSONObject(DeviceUtil.customMap);
                jsonObject.putOpt("user_defined", udJson);
            }

            if (null != DeviceUtil.appList && DeviceUtil.appList.length() > 0) {

                // With app-list access disabled, installeds is reset so that it reflects only this
                // scan; otherwise it is left as is, and may remain null.
                if (YdConfig.getInstance().hasDisableAppListAccess()) {
                    if (installeds == null) {
                        installeds = new ArrayList<>();
                    }
                    installeds.clear();
                }

                JSONArray array = new JSONArray();
                for (int i = 0; i < DeviceUtil.appList.length(); i++) {
                    JSONObject appJson = DeviceUtil.appList.optJSONObject(i);
                    if (appJson != null) {
                        String packName = appJson.optString("bundle");
                        // Only bundles that DeviceUtil.checkApkExist confirms are sent; an entry
                        // that is not an object is skipped.
                        if (DeviceUtil.checkApkExist(packName)) {
                            if (installeds != null) {
                                installeds.add(packName);
                            }
                            array.put(packName);
                        }
                    }
                }
                // An "app_list" key is sent only if at least one package was found.
                if (array.length() > 0) {
                    jsonObject.putOpt("app_list", array);
                }
                // Records the upload date and drops the list so that later requests omit it until
                // DeviceUtil supplies a new one.
                SPUtil.getInstance().put(SPUtil.UPLOAD_DATE, DeviceUtil.getDate());
                DeviceUtil.appList = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Entry point for loading a placement's policy. It decides between the cache and the network
     * from the cached entry's age and the adplace timing fields, and reports through
     * apiSaaSListener exactly as startReq would.
     */
    public void requestConfig(final String place_id, final ApiSaaSListener apiSaaSListener, final long start_nanos_time) {
        String config = "";
        try {
            // SPUtil read failures are swallowed; an empty string then forces a network request.
            config = (String) SPUtil.getInstance().get(place_id + "_cs", "");
        } catch (Throwable e) {
        }

        if (TextUtils.isEmpty(config)) {
            LogcatUtil.d("YdSDK-API", "request strategies");
        } else {
            String[] configs = config.split(",");
            // Only an entry that splits into exactly two parts is used; anything else falls
            // through to a fresh request with no timer.
            if (configs != null && configs.length == 2) {
                try {
                    long time = Long.parseLong(configs[0]);
                    JSONObject jsonObject = NetDataUtils.parseResponseNew(configs[1]);
                    // A cached response is accepted only with a positive save time, a parsable
                    // body and a "code" that reads as something other than -1.
                    if (time > 0 && jsonObject != null && jsonObject.optInt("code", -1) != -1) {
                        // Age in milliseconds of the cached entry; a non-positive age, such as
                        // after a clock change, skips both cache paths below.
                        long sp = System.currentTimeMillis() - time;

                        JSONObject adPlaceConfig = jsonObject.optJSONObject("adplace");
                        if (adPlaceConfig != null && sp > 0) {
                            // cache_time is in seconds. For example, cache_time 300 gives 300000
                            // ms, so an entry saved 120000 ms ago is served without any network
                            // call.
                            if (sp < adPlaceConfig.optInt("cache_time") * 1000) {
                                AdPlace adPlace = handleData(adPlaceConfig, jsonObject.optString("req_id"), place_id);
                                // Elapsed time in milliseconds since the caller's start stamp; for
                                // example, 250000000 ns gives 250.
                                long cost_time = (System.nanoTime() - start_nanos_time) / 1000000L;

                                String req_id = "";
                                String group_id = "";
                                String test_id = "";
                                String track_id = "";
                                if (adPlace != null) {
                                    apiSaaSListener.onSuccess(adPlace);
                                    req_id = adPlace.req_id;
                                    group_id = adPlace.group_id;
                                    test_id = adPlace.test_id;
                                    track_id = adPlace.track_id;
                                }
                                // The traffic report is sent even when handleData returned null,
                                // in which case it has empty ids and the listener is not called.
                                sdkTrafficReq(req_id, place_id, group_id, test_id, track_id, false, cost_time);
                                handleCrashReport(jsonObject);
                                return;
                            }
                        }

                        // Stale but not expired: for example, config_timeout 2000 and
                        // config_expiration_time 3600 with an age of 400000 ms (under 3600000)
                        // refetch with a 2 s timer that falls back to this cached policy.
                        if (adPlaceConfig != null && sp > 0 && adPlaceConfig.optInt("config_timeout") > 0 &&
                                sp < adPlaceConfig.optInt("config_expiration_time") * 1000) {

                            startReq(place_id, apiSaaSListener, adPlaceConfig.optInt("config_timeout"), start_nanos_time);
                            return;
                        }

                    } else {
                        LogcatUtil.d("YdSDK-API", "strategies error reacquire");
                    }
                    // Reached when the cache is past expiration, has no config_timeout, or the
                    // parsed entry was rejected; it refetches with no fallback timer.
                    startReq(place_id, apiSaaSListener, -1, start_nanos_time);
                    return;
                } catch (Throwable e) {
                }
            } else {
                LogcatUtil.d("YdSDK-API", "sp strategies error reacquire");
            }
        }
        // No usable cache entry at all, or parsing threw: plain network fetch with no timer.
        startReq(place_id, apiSaaSListener, -1, start_nanos_time);
    }

    /**
     * "A" initialises CrashHandler and uploads stored crash logs; any other value, including the
     * default "S" when the key is absent, deletes them.
     */
    private void handleCrashReport(JSONObject jsonObject) {
        String crash_log_sts = jsonObject.optString("crash_log_sts", "S");
        if ("A".equals(crash_log_sts)) {
            CrashHandler.getInstance().init(DeviceUtil.getContext());
            CrashHandler.getInstance().uploadCrashLog();
        } else {
            CrashHandler.getInstance().removeCrashLog(DeviceUtil.getContext());
        }
    }

    /**
     * Posts the encrypted config request. When timeout is positive, a main-looper timer races the
     * request and, if it fires first, serves the cached policy instead.
     */
    private void startReq(final String place_id, final ApiSaaSListener apiSaaSListener, int timeout, final long start_nanos_time) {
        final String url = "http://ads.sdkserver.example:8080/server/config";
        LogcatUtil.d("YdSDK-API", "URL: " + url);
        LogcatUtil.d("YdSDK-API", "请求的: appId:" + DeviceUtil.appId + "   posId:" + place_id);

        // One-element arrays let the timer and the HTTP callback share mutable flags, since
        // anonymous classes can capture only effectively final locals.
        final boolean[] isTimeout = {false};
        final boolean[] isReqDone = {false};

        // This id is sent as the request "id" and is also the req_id reported when the request
        // fails.
        final String id = DeviceUtil.getReqID(place_id);

        if (timeout > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The timer acts only while no callback has yet marked the request done;
                    // setting isTimeout makes the later callback skip the listener.
                    if (!isReqDone[0]) {
                        isTimeout[0] = true;
                        LogcatUtil.d("YdSDK-API", "Configure timeout and use the local policy");
                        String config = (String) SPUtil.getInstance().get(place_id + "_cs", "");
                        // Reads the same "<millis>,<response>" entry that requestConfig validated
                        // and takes the response part.
                        JSONObject jsonObject = NetDataUtils.parseResponseNew(config.split(",")[1]);
                        JSONObject adPlaceConfig = jsonObject.optJSONObject("adplace");
                        if (adPlaceConfig != null) {
                            AdPlace adPlace = handleData(adPlaceConfig, jsonObject.optString("req_id"), place_id);
                            long cost_time = (System.nanoTime() - start_nanos_time) / 1000000L;

                            String req_id = "";
                            String group_id = "";
                            String test_id = "";
                            String track_id = "";
                            if (adPlace != null) {
                                apiSaaSListener.onSuccess(adPlace);
                                req_id = adPlace.req_id;
                                group_id = adPlace.group_id;
                                test_id = adPlace.test_id;
                                track_id = adPlace.track_id;
                            }
                            // Reported here because the network callback skips its own traffic
                            // report once isTimeout is set.
                            sdkTrafficReq(req_id, place_id, group_id, test_id, track_id, false, cost_time);
                        }
                    }
                }
            }, timeout);
        }


        AdHttpUtils.getInstance().doPost(url, AesUtils.encrypt(requestParam(place_id, id).toString()), new HttpCallbackStringListener() {
            @Override
            public void onSuccess(String data) {
                LogcatUtil.d("YdSDK-API", "ResponseData: " + data);
                // Set first so that a timer firing later does nothing.
                isReqDone[0] = true;
                JSONObject jsonObject = NetDataUtils.parseResponseNew(data);
                long cost_time = (System.nanoTime() - start_nanos_time) / 1000000L;

                // After a timeout a null listener is passed, so a bad response is still reported
                // as traffic but the caller is not sent a failure after the cached result.
                if (!checkConfigObject(jsonObject, place_id, false, isTimeout[0] ? null : apiSaaSListener, cost_time)) {
                    return;
                }

                JSONObject adPlaceConfig = jsonObject.optJSONObject("adplace");
                AdPlace adPlace = handleData(adPlaceConfig, jsonObject.optString("req_id"), place_id);

                // A response arriving after the timeout is still parsed, acted on for crash logs
                // and cached below, but is not delivered or reported again.
                if (!isTimeout[0]) {
                    String req_id = "";
                    String group_id = "";
                    String track_id = "";
                    String test_id = "";
                    if (adPlace != null) {
                        apiSaaSListener.onSuccess(adPlace);
                        req_id = adPlace.req_id;
                        group_id = adPlace.group_id;
                        track_id = adPlace.track_id;
                        test_id = adPlace.test_id;
                    }
                    sdkTrafficReq(req_id, place_id, group_id, test_id, track_id, false, cost_time);
                }
                handleCrashReport(jsonObject);
                // Cached only after checkConfigObject accepted it, with the current time; this is
                // the format requestConfig expects.
                SPUtil.getInstance().putString(place_id + "_cs", System.currentTimeMillis() + "," + data);
                LogcatUtil.d("YdSDK-API", "保存策略成功");
            }

            @Override
            public void onError(Exception e) {
                LogcatUtil.d("YdSDK-API", "req onError: " + e.getMessage());
                isReqDone[0] = true;
                long cost_time = (System.nanoTime() - start_nanos_time) / 1000000L;
                // Failure traffic is always reported, with the local request id and empty group,
                // test and track ids.
                sdkTrafficReq(id, place_id, "", "", "", false, cost_time);
                // The caller hears of the failure only if the timer has not already served a
                // cached policy.
                if (!isTimeout[0]) {
                    apiSaaSListener.onFailed("config response error:" + e.getMessage());
                }
            }

            @Override
            public void onJump(String pData) {

            }
        });
    }

    /**
     * Validates a parsed response: it must be non-null, contain "code", and have a code that reads
     * as an int other than -1. On rejection it reports traffic with empty ids and notifies the
     * listener when one is given.
     */
    public boolean checkConfigObject(JSONObject jsonObject, String place_id, boolean isPreload, ApiSaaSListener apiSaaSListener, long cost_time) {

        if (jsonObject == null || !jsonObject.has("code")) {
            sdkTrafficReq("", place_id, "", "", "", isPreload, cost_time);
            if (apiSaaSListener != null) {
                apiSaaSListener.onFailed("Incorrect configuration information");
            }
            return false;
        }

        // optInt falls back to -1 for a non-numeric code, so such a response is rejected just like
        // an explicit -1.
        int ret = jsonObject.optInt("code", -1);
        if (ret == -1) {
            sdkTrafficReq("", place_id, "", "", "", isPreload, cost_time);
            if (apiSaaSListener != null) {
                apiSaaSListener.onFailed("ret==" + ret);
            }
            return false;
        }

        return true;
    }


    /**
     * Converts the "adplace" JSON into an AdPlace with defaults for missing fields. Any Throwable,
     * including one from buildAdSourceList, is printed and makes the result null.
     */
    public AdPlace handleData(JSONObject adPlaceJsonObject, String req_id, String place_id) {
        try {
            AdPlace adPlace = new AdPlace();
            // A fresh track id per call, shared by the AdPlace and every AdSource it builds.
            String track_id = DeviceUtil.getReqID(place_id);

            adPlace.all_time = adPlaceJsonObject.optInt("all_time");
            adPlace.cache_time = adPlaceJsonObject.optInt("cache_time");
            adPlace.group_id = adPlaceJsonObject.optString("group_id");
            adPlace.place_id = adPlaceJsonObject.optString("place_id");

            // If the response had no req_id, one is generated locally for this placement.
            adPlace.req_id = TextUtils.isEmpty(req_id) ? DeviceUtil.getReqID(place_id) : req_id;
            adPlace.test_id = adPlaceJsonObject.optString("test_id");
            adPlace.request_num = adPlaceJsonObject.optInt("request_num");
            adPlace.timeout = adPlaceJsonObject.optInt("timeout");
            adPlace.requestInterval = adPlaceJsonObject.optInt("request_interval", 500);
            adPlace.has_api_bid = adPlaceJsonObject.optBoolean("has_api_bid");
            adPlace.api_timeout = adPlaceJsonObject.optInt("api_timeout", 3000);

            adPlace.client_timeout = adPlaceJsonObject.optInt("client_timeout", 5000);
            adPlace.server_verify = adPlaceJsonObject.optBoolean("server_verify", false);

            String adv_cache_sts = adPlaceJsonObject.optString("adv_cache_sts", "S");
            // Cache mode and enhance_target are set only when adv_cache_sts is "A"; otherwise both
            // keep the AdPlace defaults.
            if ("A".equals(adv_cache_sts)) {
                adPlace.isOpenCache = true;
                adPlace.enhanceTarget = adPlaceJsonObject.optInt("enhance_target", 0);
            }

            // adv_cache_time is in minutes; for example, 10 becomes 600000 ms, and a missing value
            // becomes 0.
            adPlace.cacheValidTime = adPlaceJsonObject.optInt("adv_cache_time") * 60 * 1000L;
            adPlace.floatingRatio = adPlaceJsonObject.optDouble("floating_ratio", 1);
            JSONArray jsonArray = adPlaceJsonObject.optJSONArray("adv_cacheabled_list");
            // advCacheabledList stays unassigned when the array is missing or empty.
            if (jsonArray != null && jsonArray.length() > 0) {
                adPlace.advCacheabledList = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    adPlace.advCacheabledList.add(jsonArray.optInt(i));
                }
            }

            String quick_request = adPlaceJsonObject.optString("quick_request", "S");
            if ("A".equals(quick_request)) {
                adPlace.isOpenQuickModel = true;
            }

            adPlace.track_id = track_id;

            adPlace.refresh_num = adPlaceJsonObject.optInt("refresh_num", 0);
            adPlace.bid_notice_type = adPlaceJsonObject.optInt("bid_notice_type", 0);

            adPlace.impress_freq_hour = adPlaceJsonObject.optInt("impress_freq_hour", 0);
            adPlace.impress_freq_day = adPlaceJsonObject.optInt("impress_freq_day", 0);
            adPlace.impress_interval = adPlaceJsonObject.optInt("impress_interval", 0);

            int enable_quick_app = adPlaceJsonObject.optInt("enable_quick_app", 0);
            // Keyed by the place_id from the JSON rather than the place_id argument.
            setEnableQuickApp(adPlace.place_id, enable_quick_app);

            // All four lists are always non-null, and a key missing from the JSON yields an empty
            // list.
            adPlace.ad_sources = buildAdSourceList(adPlace.req_id, adPlaceJsonObject, "ad_sources", track_id);
            adPlace.bid_ad_sources = buildAdSourceList(adPlace.req_id, adPlaceJsonObject, "bid_ad_sources", track_id);
            adPlace.bottom_ad_sources = buildAdSourceList(adPlace.req_id, adPlaceJsonObject, "bottom_ad_sources", track_id);
            adPlace.c2s_bid_ad_sources = buildAdSourceList(adPlace.req_id, adPlaceJsonObject, "client_bid_ad_sources", track_id);

            return adPlace;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores true exactly when the server value is 0, which includes the case where
     * "enable_quick_app" is absent, since optInt defaults to 0.
     */
    private void setEnableQuickApp(String placeId, int enableQuickApp) {
        if (enableQuickAppConfig == null) {
            enableQuickAppConfig = new HashMap<>();
        }
        enableQuickAppConfig.put(placeId, enableQuickApp == 0);

    }

    /**
     * False for an unknown place id, or before any handleData call has created the map.
     */
    public boolean enableQuickApp(String placeId) {
        if (enableQuickAppConfig != null) {
            return Boolean.TRUE.equals(enableQuickAppConfig.get(placeId));
        }
        return false;
    }

    /**
     * Returns the live list, not a copy; it may be null, and it is cleared and refilled by the
     * next requestParam call.
     */
    public List<String> getInstalleds() {
        return installeds;
    }

    /**
     * Posts the encrypted server-bidding body and hands the parsed JSON to the listener; an
     * unparsable reply or a transport error goes to onFailed.
     */
    public void reqSDKBid(List<AdSource> bidAdlist, String place_id, String id, int api_timeout, final SdkBidListener listener) {
        AdHttpUtils.getInstance().doPost("http://ads.sdkserver.example:8080/api/server_bidding", AesUtils.encrypt(requestSdkBidParam(bidAdlist,
                place_id, id, api_timeout).toString()), new HttpCallbackStringListener() {
            @Override
            public void onSuccess(String data) {
                LogcatUtil.d("YdSDK-API", "ResponseData: " + data);
                JSONObject jsonObject = NetDataUtils.parseResponseNew(data);
                if (jsonObject != null) {
                    listener.onSuccess(jsonObject);
                    return;
                }
                listener.onFailed("config response is null");
            }

            @Override
            public void onError(Exception e) {
                LogcatUtil.d("YdSDK-API", "req onError: " + e.getMessage());
                listener.onFailed("config response error:" + e.getMessage());
            }

            @Override
            public void onJump(String pData) {

            }
        });
    }

    /**
     * Posts the encrypted reward-verification body. The listener is called only when the reply is
     * exactly "success"; other replies and errors produce no callback.
     */
    public void reqVideoVerify(String user_id, String custom_param, String app_id, String place_id, String transaction_id, String reward_ecpm, final VideoVerifyRequstListener listener) {
        AdHttpUtils.getInstance().doPost("http://ads.sdkserver.example:8080/server/serverVerify", AesUtils.encrypt(requestServerVerifyParam(user_id, custom_param, app_id, place_id, transaction_id, reward_ecpm).toString()), new HttpCallbackStringListener() {
            @Override
            public void onSuccess(String data) {
                LogcatUtil.d("YdSDK-API", "VideoVerify:" + data);
                if (!TextUtils.isEmpty(data) && data.equals("success")) {
                    listener.onResult();
                }
            }

            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onJump(String pData) {

            }
        });
    }


    /**
     * Builds one AdSource per element of the named array, with sequence set to the element's index
     * so that server order is kept. An element that is not an object gives a null mAdSourceJson,
     * and the resulting exception reaches handleData.
     */
    private synchronized List<AdSource> buildAdSourceList(String req_id, JSONObject adPlaceJsonObject, String ad_sources, String track_id) {
        JSONArray ad_sources_array = adPlaceJsonObject.optJSONArray(ad_sources);
        List<AdSource> ad_sourcesList = new ArrayList<AdSource>();
        if (null != ad_sources_array && ad_sources_array.length() != 0) {
            for (int i = 0; i < ad_sources_array.length(); i++) {

                AdSource adSource = new AdSource();
                JSONObject mAdSourceJson = ad_sources_array.optJSONObject(i);
                adSource.adv_id = mAdSourceJson.optInt("adv_id");
                // adv_id and tagid are each written to two fields from the same JSON value.
                adSource.mAdv_id = mAdSourceJson.optInt("adv_id");
                adSource.app_id = mAdSourceJson.optString("app_id");
                adSource.app_key = mAdSourceJson.optString("app_key");
                adSource.slot_id = mAdSourceJson.optString("slot_id");
                adSource.bidfloor = mAdSourceJson.optInt("bidfloor");
                adSource.bidfloor_filter_sts = mAdSourceJson.optString("bidfloor_filter_sts", "S");
                adSource.tagid = mAdSourceJson.optString("tagid");
                adSource.mTagid = mAdSourceJson.optString("tagid");
                adSource.price = mAdSourceJson.optInt("price");
                adSource.skip = mAdSourceJson.optString("skip", "S");
                adSource.is_download = mAdSourceJson.optString("is_download", "S");
                adSource.setCloseButtonShow(mAdSourceJson.optString("close_button_type", "A"));
                adSource.count_down = mAdSourceJson.optInt("count_down", 5);
                adSource.button_size = mAdSourceJson.optInt("button_size", 50);
                adSource.sensitivity = mAdSourceJson.optInt("sensitivity", 50);
                adSource.sequence = i;
                adSource.advName = mAdSourceJson.optString("adv_name", "广告");
                adSource.req_id = req_id;
                // Group, place and test ids come from the enclosing adplace object, so every
                // source in a list shares them.
                adSource.group_id = adPlaceJsonObject.optString("group_id");
                adSource.place_id = adPlaceJsonObject.optString("place_id");
                adSource.test_id = adPlaceJsonObject.optString("test_id");
                // parseJson runs after the common fields are set, while track_id and the adapter
                // fields below are assigned afterwards.
                adSource.parseJson(mAdSourceJson);
                adSource.track_id = track_id;
                //如果存在自定义配置信息。就把自定义的信息赋值上去
                adSource.customClassName = mAdSourceJson.optString("adapter_class");
                adSource.customParameJson = mAdSourceJson.optString("ext");
                ad_sourcesList.add(adSource);
            }
        }
        return ad_sourcesList;
    }

    /**
     * Packs request-level ids and timing into an otherwise empty AdSource so that ReportHelper can
     * report one config request; isPreload is false on every path in this class.
     */
    public void sdkTrafficReq(String req_id, String place_id, String group_id, String test_id, String track_id, boolean isPreload, long cost_time) {
        AdSource sdkAdSource = new AdSource();
        sdkAdSource.req_id = req_id;
        sdkAdSource.place_id = place_id;
        sdkAdSource.group_id = group_id;
        sdkAdSource.test_id = test_id;
        sdkAdSource.isPreload = isPreload;
        sdkAdSource.track_id = track_id;
        sdkAdSource.cost_time = cost_time;
        ReportHelper.getInstance().reportRequestAd(sdkAdSource);
    }
}
