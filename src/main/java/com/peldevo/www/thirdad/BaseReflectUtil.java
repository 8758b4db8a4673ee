/*
 * Shared part of the Adjust and AppsFlyer bridges. Each public event method packs its arguments
 * into key/value pairs for forward. forward merges them over the caller's custom params and hands
 * one map to the subclass's track. Exceptions from track do not reach the caller; they go to the
 * log and to the HTTP callback. attributionProxy builds the object a third-party SDK calls back
 * with attribution results. The context and meta-data come from PELDEVOLogical.appContext, so that
 * field must be set before any bridge is used.
 */
package com.peldevo.www.thirdad;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.peldevo.www.api.FTAttributionListener;
import com.peldevo.www.http.base.FTHttpCallBack;
import com.peldevo.www.logical.PELDEVOLogical;
import com.peldevo.www.utils.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 第三方归因SDK桥接的公共部分
 *
 * 每个事件方法以事件名和调用方的参数交给子类的track，子类只负责SDK的启动和单个事件的上报。
 * 上报失败时告知setHttpCallback设置的回调。
 */
public abstract class BaseReflectUtil {

    private static final String TAG = "BaseReflectUtil";

    /**
     * Read inside each proxy call, so a listener set after an SDK has started still gets later
     * results.
     */
    private FTAttributionListener mListener;

    /**
     * Receives only forwarding failures; successful forwards are not reported from here.
     */
    private FTHttpCallBack mCallback;

    /**
     * 把一个事件交给第三方SDK
     */
    protected abstract void track(String event, Map<String, Object> values) throws Exception;

    protected static Context context() {
        return PELDEVOLogical.appContext;
    }

    /**
     * 宿主应用manifest中的meta-data，没有时返回null
     */
    protected static String metaData(String key) throws PackageManager.NameNotFoundException {
        // GET_META_DATA is needed for ApplicationInfo.metaData to be filled in.
        // NameNotFoundException is thrown only if the package itself is unknown.
        Bundle metaData = context().getPackageManager()
                .getApplicationInfo(context().getPackageName(), PackageManager.GET_META_DATA).metaData;
        return metaData == null ? null : metaData.getString(key);
    }

    /**
     * Like metaData, but a missing key is an error. Used for keys a bridge cannot start without.
     */
    protected static String requireMetaData(String key) throws PackageManager.NameNotFoundException {
        String value = metaData(key);
        if (value == null) {
            throw new IllegalStateException("manifest meta-data " + key + " is missing");
        }
        return value;
    }

    /**
     * SDK归因回调接口的代理：名称含Fail的方法交给onAttributionFail，其他交给onAttributionSuccess
     */
    protected Object attributionProxy(Class<?> listenerType, String channel) {
        // Implements the SDK's listener interface at runtime, so this class compiles without that
        // interface.
        return Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // equals, hashCode and toString are answered by this bridge object itself.
                return method.invoke(this, args);
            }
            // Calls with no arguments, or with no listener set, are ignored. Only the first
            // argument is used.
            if (mListener != null && args != null && args.length > 0) {
                // Chosen by method name. For example, AppsFlyer's onConversionDataFail("timeout")
                // becomes onAttributionFail("appsflyer", "timeout").
                if (method.getName().contains("Fail")) {
                    mListener.onAttributionFail(channel, String.valueOf(args[0]));
                } else {
                    mListener.onAttributionSuccess(channel, toJson(args[0]));
                }
            }
            // Returns null for each listener method that is not an Object method.
            return null;
        });
    }

    private static JSONObject toJson(Object attribution) throws Exception {
        if (attribution instanceof Map) {
            // A Map becomes a JSON object entry by entry.
            return new JSONObject((Map<?, ?>) attribution);
        }
        JSONObject json = new JSONObject();
        // Otherwise the public fields, inherited ones included, are copied. put drops null values,
        // so an AdjustAttribution with only network="organic" yields {"network":"organic"}.
        for (Field field : attribution.getClass().getFields()) {
            json.put(field.getName(), field.get(attribution));
        }
        return json;
    }

    // 调用方的自定义参数加上事件自身的字段（键值交替）
    private void forward(String event, Map<String, String> customParams, Object... fields) {
        // Custom params go in first and event fields after them, so a field overrides a custom
        // param with the same key. For example, custom {"name":"x"} with name "ann" sends "ann".
        Map<String, Object> values = new HashMap<>();
        if (customParams != null) {
            values.putAll(customParams);
        }
        // fields alternate key and value. For example, ("channel", "gp", "price", 7) gives
        // channel=gp and price=7, and 7 stays an Integer.
        for (int i = 0; i < fields.length; i += 2) {
            values.put((String) fields[i], fields[i + 1]);
        }
        try {
            track(event, values);
        } catch (Exception e) {
            // Reflection wraps the SDK's own exception, so the cause is logged and reported when
            // there is one.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            LogUtil.i(TAG, event + " not forwarded: " + cause);
            // The host learns of a failed forward through the same onFailure used for back-end
            // requests, under the event name.
            if (mCallback != null) {
                mCallback.onFailure(event, cause.toString());
            }
        }
    }

    public void setOnAttributeListener(FTAttributionListener mListener) {
        this.mListener = mListener;
    }

    public void setHttpCallback(FTHttpCallBack callback) {
        mCallback = callback;
    }

    /**
     * Does nothing unless a bridge overrides it; AppsFlyer does not override it.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void sendAttributeData(String channel, JSONObject coversionData) {
        // The attribution is passed as its JSON text, not as an object.
        forward("attribute", null, "channel", channel, "attribution", coversionData.toString());
    }

    public void logEventLogin(String loginChannel, String name, String way, long intime, long outtime,
                              Map<String, String> customParams) {
        forward("login", customParams, "channel", loginChannel, "name", name, "way", way,
                "intime", intime, "outtime", outtime);
    }

    public void logEventRegist(String registChannel, String name, Map<String, String> customParams) {
        forward("regist", customParams, "channel", registChannel, "name", name);
    }

    public void logEventPurchase(String channel, String itemid, String itemName, int usdPrice,
                                 int price, String currency, Map<String, String> params) {
        // Both prices are forwarded; the Adjust bridge takes its revenue from "price".
        forward("purchase", params, "channel", channel, "itemid", itemid, "itemname", itemName,
                "usdPrice", usdPrice, "price", price, "currency", currency);
    }

    public void logEventCompletedTutorial(boolean isSuccess, Map<String, String> customParams) {
        forward("tutorial", customParams, "isSuccess", isSuccess);
    }

    public void logCustomEvent(String eventName, String eventId, Map<String, String> params) {
        forward("custom", params, "eventName", eventName, "eventId", eventId);
    }

    public void setTags(String... tags) {
        // The tags are joined into one string, for example ("vip", "new") gives "vip,new".
        forward("tags", null, "tags", String.join(",", tags));
    }

    public void adDisplayEvent(String ad_app, String ad_media_source, String ad_campaign, String ad_channel, String ad,
                               Map<String, String> params) {
        forward("ad_display", params, "ad_app", ad_app, "ad_media_source", ad_media_source,
                "ad_campaign", ad_campaign, "ad_channel", ad_channel, "ad", ad);
    }

    public void adClickEvent(String ad_app, String ad_media_source, String ad_campaign, String ad_channel, String ad,
                             Map<String, String> params) {
        forward("ad_click", params, "ad_app", ad_app, "ad_media_source", ad_media_source,
                "ad_campaign", ad_campaign, "ad_channel", ad_channel, "ad", ad);
    }

    public void trackEventLoading(boolean isSuccess, Map<String, String> customParams) {
        forward("loading", customParams, "isSuccess", isSuccess);
    }

    public void trackLevelIn(String level, String way, long intime, long outtime, Map<String, String> customParams) {
        forward("level_in", customParams, "level", level, "way", way, "intime", intime, "outtime", outtime);
    }

    public void trackLevelDone(boolean isSuccess, String level, Map<String, String> customParams) {
        forward("level_done", customParams, "isSuccess", isSuccess, "level", level);
    }

    public void trackPropPurchase(String propid, String propname, int propnum, String coinid, String coinname,
                                  int costcoin, Map<String, String> customParams) {
        forward("prop_purchase", customParams, "propid", propid, "propname", propname, "propnum", propnum,
                "coinid", coinid, "coinname", coinname, "costcoin", costcoin);
    }

    public void trackPropUse(String propid, String propname, int propnum, Map<String, String> customParams) {
        forward("prop_use", customParams, "propid", propid, "propname", propname, "propnum", propnum);
    }
}
