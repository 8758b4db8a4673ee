/*
 * Bridge to AppsFlyer through reflection, holding the object that AppsFlyerLib.getInstance
 * returns. appsFlyer_OnCreate initialises the SDK with the dev key and an attribution proxy on
 * channel "appsflyer", then starts it. track hands the event name and the merged map to logEvent.
 */
package com.peldevo.www.thirdad.appflyer;

import android.content.Context;

import com.peldevo.www.thirdad.BaseReflectUtil;
import com.peldevo.www.utils.ReflectionUtils;

import java.util.Map;

/**
 * AppsFlyer SDK桥接，全部通过反射调用；宿主应用没有集成AppsFlyer时getInstance抛出异常。
 * AppsFlyer以自己注册的生命周期回调跟随activity，onResume/onPause无需转发。
 */
public class AppflyerReflectUtil extends BaseReflectUtil {

    private static AppflyerReflectUtil mInstance;

    private final Object mAppsFlyerLib;

    private AppflyerReflectUtil() throws Exception {
        mAppsFlyerLib = Class.forName("com.appsflyer.AppsFlyerLib").getMethod("getInstance").invoke(null);
    }

    public static synchronized AppflyerReflectUtil getInstance() throws Exception {
        if (mInstance == null) {
            mInstance = new AppflyerReflectUtil();
        }
        return mInstance;
    }

    /**
     * 以manifest meta-data APPSFLYER_DEV_KEY初始化并启动AppsFlyer，缺少时抛出异常
     */
    public void appsFlyer_OnCreate() throws Exception {
        Class<?> listenerType = Class.forName("com.appsflyer.AppsFlyerConversionListener");
        // init runs before start. Both go through ReflectionUtils, so their failures are logged
        // rather than thrown. A missing dev key throws before either call.
        ReflectionUtils.invokeMethod(mAppsFlyerLib, "init", new Class<?>[]{String.class, listenerType, Context.class},
                new Object[]{requireMetaData("APPSFLYER_DEV_KEY"), attributionProxy(listenerType, "appsflyer"), context()});
        ReflectionUtils.invokeMethod(mAppsFlyerLib, "start", new Class<?>[]{Context.class}, new Object[]{context()});
    }

    @Override
    protected void track(String event, Map<String, Object> values) throws Exception {
        // Values keep their types (Long, Integer, Boolean), unlike in the Adjust bridge, which
        // turns them into strings.
        mAppsFlyerLib.getClass().getMethod("logEvent", Context.class, String.class, Map.class)
                .invoke(mAppsFlyerLib, context(), event, values);
    }
}
