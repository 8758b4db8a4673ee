/*
 * Public surface that host apps call: event methods that each take a map of custom params,
 * lifecycle hooks, listener setters and a device-info query. BaseReflectUtil declares most of the
 * same event methods for the Adjust and AppsFlyer bridges.
 */
package com.peldevo.www.api;

import com.peldevo.www.http.base.FTHttpCallBack;

import java.util.Map;

import org.json.JSONObject;

/**
 * FTD SDK对外接口
 */
public interface IFTDSdkApi {

    void sendAttributeData(String channel, JSONObject coversionData);

    void logEventLogin(String loginChannel, String name, String way, long intime, long outtime,
                       Map<String, String> customParams);

    void logEventRegist(String registChannel, String name, Map<String, String> customParams);

    /**
     * The Adjust bridge takes revenue from price, not usdPrice.
     */
    void logEventPurchase(String channel, String itemid, String itemName, int usdPrice,
                          int price, String currency, Map<String, String> params);

    void logEventCompletedTutorial(boolean isSuccess, Map<String, String> customParams);

    void logCustomEvent(String eventName, String eventId, Map<String, String> params);

    /**
     * The bridges get the tags joined by commas. The back end gets them as a JSON array, for
     * example ["vip","new"].
     */
    void setTags(String... tags);

    /**
     * Successive calls are merged: {a:1,b:2} followed by {b:3} yields an online report carrying
     * {a:1,b:3}.
     */
    void setOnlineTimeParams(Map<String, String> params);

    void setOnAttributeListener(FTAttributionListener mListener);

    void setHttpCallback(FTHttpCallBack callback);

    void onResume();

    void onPause();

    void adDisplayEvent(String ad_app, String ad_media_source, String ad_campaign, String ad_channel, String ad,
                        Map<String, String> params);

    void adClickEvent(String ad_app, String ad_media_source, String ad_campaign, String ad_channel, String ad,
                      Map<String, String> params);

    void trackEventLoading(boolean isSuccess, Map<String, String> customParams);

    void trackLevelIn(String level, String way, long intime, long outtime, Map<String, String> customParams);

    void trackLevelDone(boolean isSuccess, String level, Map<String, String> customParams);

    void trackPropPurchase(String propid, String propname, int propnum, String coinid, String coinname,
                           int costcoin, Map<String, String> customParams);

    void trackPropUse(String propid, String propname, int propnum, Map<String, String> customParams);

    /**
     * Returns null before init. After init, the test expects the device block of the common params
     * as JSON text.
     */
    String getDeviceInfo();
}
