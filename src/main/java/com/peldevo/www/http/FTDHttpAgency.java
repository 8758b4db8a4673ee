/*
 * Sends one event to the back end synchronously and reports the outcome. post builds the body from
 * the corrected clock, the common params and the event data, then signs it with a digest of the
 * body text plus the app key. It POSTs to serverUrl/event and accepts only HTTP 200 with code 0 in
 * the answer. Both outcomes go to PELDEVOLogical.callback before the method returns or rethrows,
 * so the data thread sees the exception and the host sees the callback.
 */
package com.peldevo.www.http;

import com.peldevo.www.logical.PELDEVOLogical;
import com.peldevo.www.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * 后台请求
 */
public class FTDHttpAgency {

    private static final String TAG = "FTDHttpAgency";

    // 后台时钟与本机时钟之差（毫秒）
    public static long timeDif = 0;

    // 后台地址，宿主在init之前设置
    public static String serverUrl;

    /**
     * 同步发送一个事件：POST {serverUrl}/{event}，请求体为 {"time","common","data"}，
     * 以signWay摘要(请求体 + appKey)签名。成功返回后台的应答，失败时抛出异常；
     * 两种结果都告知PELDEVOLogical.callback。
     */
    public static JSONObject post(String event, Object data) throws Exception {
        try {
            JSONObject body = new JSONObject();
            // Local time shifted by the server offset. For example, local 1,000,000 with timeDif
            // 5,000 sends 1,005,000.
            body.put("time", System.currentTimeMillis() + timeDif);
            body.put("common", new JSONObject(FTCommParams.getInstance().getParams()));
            // wrap keeps a JSONObject as it is and turns a Map or array into JSON.
            body.put("data", JSONObject.wrap(data));
            String text = body.toString();

            // The digest covers the exact text that is sent, so the body must not change after
            // this point. An unknown algorithm name throws here, before any connection is opened.
            byte[] hash = MessageDigest.getInstance(PELDEVOLogical.getSignWay())
                    .digest((text + PELDEVOLogical.getAppKey()).getBytes(StandardCharsets.UTF_8));
            // Zero-padded lowercase hex of the whole digest. MD5 gives 16 bytes, so the format
            // becomes %032x, and a leading zero byte still yields 32 digits.
            String sign = String.format("%0" + hash.length * 2 + "x", new BigInteger(1, hash));

            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/" + event).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("appid", PELDEVOLogical.getAppId());
            connection.setRequestProperty("signway", PELDEVOLogical.getSignWay());
            connection.setRequestProperty("sign", sign);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and reads the status. Any status other than 200
            // counts as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            String result;
            try (InputStream in = connection.getInputStream()) {
                result = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONObject answer = new JSONObject(result);
            // A missing code reads as -1, so only an explicit 0 counts as success. The server's
            // msg, or the raw answer if there is no msg, becomes the error text.
            if (answer.optInt("code", -1) != 0) {
                throw new IOException(answer.optString("msg", result));
            }
            LogUtil.i(TAG, event + " => " + result);
            if (PELDEVOLogical.callback != null) {
                PELDEVOLogical.callback.onSuccess(event, result);
            }
            return answer;
        } catch (Exception e) {
            LogUtil.i(TAG, event + " failed: " + e);
            if (PELDEVOLogical.callback != null) {
                // An exception without a message is reported by its toString, so onFailure does
                // not get a null error.
                PELDEVOLogical.callback.onFailure(event, e.getMessage() == null ? e.toString() : e.getMessage());
            }
            // Rethrown so that DataProcessHandler skips any step that needs the answer.
            throw e;
        }
    }
}
