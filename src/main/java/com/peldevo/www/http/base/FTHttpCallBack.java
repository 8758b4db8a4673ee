/*
 * Receives the outcome of each back-end request, keyed by event name.
 */
package com.peldevo.www.http.base;

/**
 * 请求结果回调
 */
public interface FTHttpCallBack {

    void onSuccess(String event, String result);

    void onFailure(String event, String error);
}
