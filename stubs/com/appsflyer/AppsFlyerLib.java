package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plain stand-in for the AppsFlyer SDK: keeps what it is handed and calls nothing back. start
 * registers one lifecycle callback of its own that notes started and resumed.
 */
public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public String devKey;
    public AppsFlyerConversionListener listener;
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final List<String> lifecycle = new CopyOnWriteArrayList<>();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.listener = listener;
        return this;
    }

    /**
     * Only registers a lifecycle callback in this stub; the AppsFlyer SDK also reports the launch
     * and later calls the conversion listener.
     */
    public void start(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Lifecycle());
    }

    /**
     * Only records the event in this stub; the AppsFlyer SDK sends it to its servers.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        events.add(eventName + " " + eventValues);
    }

    private class Lifecycle implements Application.ActivityLifecycleCallbacks {
        public void onActivityStarted(Activity activity) {
            lifecycle.add("started");
        }

        public void onActivityResumed(Activity activity) {
            lifecycle.add("resumed");
        }

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    }
}
