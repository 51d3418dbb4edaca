/*
 * Holds one ad place's settings and its four lists of ad sources in public mutable fields, with no
 * logic of its own.
 */
package com.fl.saas.common.saas.bean;

import java.util.List;

/**
 * an ad place's configuration, as the config answer gives it
 */
public class AdPlace {

    public String place_id;
    public String req_id;
    public String group_id;
    public String test_id;
    public String track_id;
    public int all_time;
    public int cache_time;
    public int request_num;
    public int timeout;
    public int requestInterval;
    public boolean has_api_bid;
    public int api_timeout;
    public int client_timeout;
    public boolean server_verify;
    public boolean isOpenCache;
    public int enhanceTarget;
    public long cacheValidTime;
    public double floatingRatio;
    public List<Integer> advCacheabledList;
    public boolean isOpenQuickModel;
    public int refresh_num;
    public int bid_notice_type;
    public int impress_freq_hour;
    public int impress_freq_day;
    public int impress_interval;
    /**
     * Unset fields keep Java's defaults (null lists, zero numbers, false flags), so readers must
     * check each list for null before use.
     */
    public List<AdSource> ad_sources;
    public List<AdSource> bid_ad_sources;
    public List<AdSource> bottom_ad_sources;
    public List<AdSource> c2s_bid_ad_sources;
}
