/*
 * Bridge to Adjust through reflection. Adjust_OnCreate starts the SDK with the app token and an
 * attribution proxy on channel "adjust". onResume and onPause are passed on to Adjust. track turns
 * a forwarded event into an AdjustEvent only when the meta-data holds a token for it.
 */
package com.peldevo.www.thirdad.adjust;

import android.content.Context;

import com.peldevo.www.thirdad.BaseReflectUtil;
import com.peldevo.www.utils.ReflectionUtils;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

/**
 * Adjust SDK桥接，全部通过反射调用；宿主应用没有集成Adjust时getInstance抛出异常
 */
public class AdjustReflectUtil extends BaseReflectUtil {

    private static AdjustReflectUtil mInstance;

    private final Class<?> mAdjust;

    private AdjustReflectUtil() throws ClassNotFoundException {
        // Resolved once. Static Adjust methods are later looked up on this class object.
        mAdjust = Class.forName("com.adjust.sdk.Adjust");
    }

    public static synchronized AdjustReflectUtil getInstance() throws ClassNotFoundException {
        if (mInstance == null) {
            mInstance = new AdjustReflectUtil();
        }
        return mInstance;
    }

    /**
     * 以manifest meta-data ADJUST_APP_TOKEN启动Adjust，缺少时抛出异常
     */
    public void Adjust_OnCreate() throws Exception {
        Class<?> configType = Class.forName("com.adjust.sdk.AdjustConfig");
        Class<?> listenerType = Class.forName("com.adjust.sdk.OnAttributionChangedListener");
        // The app token is required: without it requireMetaData throws and Adjust is not started.
        Object config = configType.getConstructor(Context.class, String.class, String.class)
                .newInstance(context(), requireMetaData("ADJUST_APP_TOKEN"), "production");
        // ReflectionUtils logs a failure and returns null, so a failed listener or onCreate call
        // does not stop this method.
        ReflectionUtils.invokeMethod(config, "setOnAttributionChangedListener", new Class<?>[]{listenerType},
                new Object[]{attributionProxy(listenerType, "adjust")});
        ReflectionUtils.invokeMethod(mAdjust, "onCreate", new Class<?>[]{configType}, new Object[]{config});
    }

    @Override
    public void onResume() {
        ReflectionUtils.invokeMethod(mAdjust, "onResume", null, null);
    }

    @Override
    public void onPause() {
        ReflectionUtils.invokeMethod(mAdjust, "onPause", null, null);
    }

    /**
     * 事件token取自meta-data ADJUST_<大写事件名>，没有token的事件不发给Adjust
     */
    @Override
    protected void track(String event, Map<String, Object> values) throws Exception {
        // Locale.ROOT keeps the key the same in every locale, so "level_done" becomes
        // ADJUST_LEVEL_DONE. With only the LOGIN and PURCHASE tokens set, level_done is skipped.
        String token = metaData("ADJUST_" + event.toUpperCase(Locale.ROOT));
        if (token == null) {
            return;
        }
        Class<?> eventType = Class.forName("com.adjust.sdk.AdjustEvent");
        Object adjustEvent = eventType.getConstructor(String.class).newInstance(token);
        Method addCallbackParameter = eventType.getMethod("addCallbackParameter", String.class, String.class);
        for (Map.Entry<String, Object> value : values.entrySet()) {
            // Each value, whether a custom param or an event field, becomes a string callback
            // parameter. For example, intime 1 is sent as "1".
            addCallbackParameter.invoke(adjustEvent, value.getKey(), String.valueOf(value.getValue()));
        }
        if ("purchase".equals(event)) {
            // Revenue is price as a double, plus the currency. For example, price 7 with "CNY"
            // gives 7.0 CNY.
            eventType.getMethod("setRevenue", double.class, String.class)
                    .invoke(adjustEvent, ((Number) values.get("price")).doubleValue(), values.get("currency"));
        }
        // trackEvent is static, so it is invoked with a null receiver.
        mAdjust.getMethod("trackEvent", eventType).invoke(null, adjustEvent);
    }
}
