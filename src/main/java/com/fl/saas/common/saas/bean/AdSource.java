/*
 * Holds one ad source's ids, pricing and display settings in public fields; two methods fill a few
 * of them from raw values.
 */
package com.fl.saas.common.saas.bean;

import org.json.JSONObject;

/**
 * one ad source of a place
 */
public class AdSource {

    public String place_id;
    public String req_id;
    public String group_id;
    public String test_id;
    public String track_id;
    public int adv_id;
    public int mAdv_id;
    public String advName;
    public String app_id;
    public String app_key;
    public String slot_id;
    public String tagid;
    public String mTagid;
    public int bidfloor;
    public String bidfloor_filter_sts;
    public int price;
    public String skip;
    public String is_download;
    public boolean isCloseButtonShow;
    public int count_down;
    public int button_size;
    public int sensitivity;
    public int sequence;
    public String customClassName;
    public String customParameJson;
    public String buyer_id;
    public String sdk_info;
    public String opensdk_ver;
    public int adSizeW;
    public int adSizeH;
    public boolean isPreload;
    public long cost_time;

    public void setCloseButtonShow(String close_button_type) {
        // Only the exact text "A" sets the flag; null, "a" or any other value clears it.
        isCloseButtonShow = "A".equals(close_button_type);
    }

    /**
     * Reads only these five keys and leaves the other fields as they were. With org.json, a
     * missing key gives an empty string or 0: {"w":640} sets adSizeW to 640 and leaves buyer_id
     * empty.
     */
    public void parseJson(JSONObject json) {
        buyer_id = json.optString("buyer_id");
        sdk_info = json.optString("sdk_info");
        opensdk_ver = json.optString("opensdk_ver");
        adSizeW = json.optInt("w");
        adSizeH = json.optInt("h");
    }
}
