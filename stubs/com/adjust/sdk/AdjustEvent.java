package com.adjust.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the Adjust SDK's event: keeps its token, callback parameters and revenue.
 */
public class AdjustEvent {

    public final String eventToken;
    public final Map<String, String> callbackParameters = new HashMap<>();
    public Double revenue;
    public String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    /**
     * Keeps any key and value in this stub, unlike the Adjust SDK, which skips null or empty ones.
     */
    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    @Override
    public String toString() {
        return eventToken + " " + callbackParameters + (revenue == null ? "" : " revenue " + revenue + " " + currency);
    }
}
