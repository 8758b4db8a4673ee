package com.adjust.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plain stand-in for the Adjust SDK's entry point: keeps what it is handed and calls nothing back.
 */
public class Adjust {

    public static AdjustConfig config;
    public static final List<AdjustEvent> events = new CopyOnWriteArrayList<>();
    public static final List<String> lifecycle = new CopyOnWriteArrayList<>();

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void onResume() {
        lifecycle.add("resume");
    }

    public static void onPause() {
        lifecycle.add("pause");
    }

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
    }
}
