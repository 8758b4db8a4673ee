/*
 * Receives an attribution result or error, tagged with its channel.
 */
package com.peldevo.www.api;

import org.json.JSONObject;

/**
 * 归因结果回调
 */
public interface FTAttributionListener {

    void onAttributionSuccess(String channel, JSONObject attribution);

    void onAttributionFail(String channel, String error);
}
