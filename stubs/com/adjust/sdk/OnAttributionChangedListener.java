package com.adjust.sdk;

/**
 * Plain stand-in for the Adjust SDK's attribution listener.
 */
public interface OnAttributionChangedListener {

    void onAttributionChanged(AdjustAttribution attribution);
}
