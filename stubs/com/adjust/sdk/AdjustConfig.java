package com.adjust.sdk;

import android.content.Context;

/**
 * Plain stand-in for the Adjust SDK's configuration: keeps what it is handed.
 */
public class AdjustConfig {

    public final String appToken;
    public final String environment;
    public OnAttributionChangedListener listener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        this.listener = listener;
    }
}
