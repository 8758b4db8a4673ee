package com.appsflyer;

import java.util.Map;

/**
 * Plain stand-in for the AppsFlyer SDK's conversion listener.
 */
public interface AppsFlyerConversionListener {

    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String error);

    void onAppOpenAttribution(Map<String, String> attribution);

    void onAttributionFailure(String error);
}
