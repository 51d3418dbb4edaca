/*
 * Builds a JSON traffic report from an AdSource's ids, preload flag and timing, encrypts it with
 * AesUtils and posts it through AdHttpUtils without waiting. Success is ignored and a failure is
 * only logged, so the caller never learns the outcome.
 */
package com.fl.saas.base.rest;

import com.fl.saas.common.rest.AdHttpUtils;
import com.fl.saas.common.saas.bean.AdSource;
import com.fl.saas.config.http.HttpCallbackStringListener;
import com.fl.saas.config.utils.AesUtils;
import com.fl.saas.config.utils.LogcatUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * traffic reports to the ad server
 */
public class ReportHelper {

    private static final ReportHelper sInstance = new ReportHelper();

    public static ReportHelper getInstance() {
        return sInstance;
    }

    public void reportRequestAd(AdSource adSource) {
        JSONObject jsonObject = new JSONObject();
        try {
            // putOpt skips null values, so a source without a req_id sends no req_id key, while
            // the boolean and the long always go out.
            jsonObject.putOpt("req_id", adSource.req_id);
            jsonObject.putOpt("place_id", adSource.place_id);
            jsonObject.putOpt("group_id", adSource.group_id);
            jsonObject.putOpt("test_id", adSource.test_id);
            jsonObject.putOpt("track_id", adSource.track_id);
            jsonObject.putOpt("is_preload", adSource.isPreload);
            jsonObject.putOpt("cost_time", adSource.cost_time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // encrypt throws IllegalStateException on failure, and that reaches the caller because
        // only JSONException is caught above.
        AdHttpUtils.getInstance().doPost("http://ads.sdkserver.example:8080/server/report", AesUtils.encrypt(jsonObject.toString()), new HttpCallbackStringListener() {
            @Override
            public void onSuccess(String data) {
            }

            @Override
            public void onError(Exception e) {
                LogcatUtil.d("YdSDK-API", "report onError: " + e.getMessage());
            }

            @Override
            public void onJump(String pData) {
            }
        });
    }
}
