/*
 * Runs on the SDK's data thread and turns each queued message into back-end requests, one at a
 * time in queue order. msg.what picks the work. Init stores the server clock offset, and attribute
 * passes the answer to the attribution listener. Resume and online measure a session, tags become
 * a JSON array, and any other code maps through EVENTS with msg.obj as the data. The resume time
 * lives only in this handler instance, so resume and online messages must reach the same handler.
 */
package com.peldevo.www.logical;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.peldevo.www.api.FTAttributionListener;
import com.peldevo.www.http.FTDHttpAgency;
import com.peldevo.www.utils.LogUtil;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据处理handler：每条消息发送一个请求，事件名由msg.what决定
 */
public class DataProcessHandler extends Handler {

    private static final String TAG = "DataProcessHandler";

    // 下标为 msg.what - 120001
    private static final String[] EVENTS = {"init", "attribute", null, "login", "regist", "purchase", "tutorial",
            "custom", null, "online", "tags", "ad_display", "ad_click", "loading", "level_in", "level_done",
            "prop_purchase", "prop_use"};

    // 最近一次onResume的时间，0表示没有未结束的resume
    private long resumeTime = 0;

    public DataProcessHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 120001:
                    JSONObject answer = FTDHttpAgency.post("init", new JSONObject());
                    // Offset is server time minus local time. For example, an answer of 1,000,500
                    // at local 1,000,000 gives 500, which is also persisted. If init fails, this
                    // line is skipped and the previous offset stays.
                    FTDHttpAgency.timeDif = answer.getLong("time") - System.currentTimeMillis();
                    PELDEVOLogical.mSharedPreferencesHelper.put("timeDif", FTDHttpAgency.timeDif);
                    break;
                case 120002:
                    sendAttribute((JSONObject) msg.obj);
                    break;
                case 120009:
                    // Only records the time. A second resume before online overwrites it, so the
                    // interval starts at the latest resume.
                    resumeTime = System.currentTimeMillis();
                    break;
                case 120010:
                    sendOnline();
                    break;
                case 120011:
                    JSONObject tags = new JSONObject();
                    // msg.obj must be the String array passed to setTags.
                    tags.put("tags", new JSONArray(Arrays.asList((String[]) msg.obj)));
                    FTDHttpAgency.post("tags", tags);
                    break;
                default:
                    // The index is the code minus 120001. For example, 120004 gives index 3,
                    // "login", and 120018 gives index 17, "prop_use".
                    FTDHttpAgency.post(EVENTS[msg.what - 120001], msg.obj);
            }
        } catch (Exception e) {
            // Failures are only logged. post has already told the HTTP callback, and the message
            // is not retried.
            LogUtil.i(TAG, "message " + msg.what + " failed: " + e);
        }
    }

    // 上报归因，后台的应答交给归因监听
    private void sendAttribute(JSONObject attribution) {
        FTAttributionListener listener = PELDEVOLogical.mFTAttributionListener;
        try {
            // The listener receives the back end's answer, not the data that was sent. In the
            // test, a second call is answered with the device's first attribution.
            JSONObject answer = FTDHttpAgency.post("attribute", attribution).getJSONObject("attribution");
            if (listener != null) {
                listener.onAttributionSuccess(answer.optString("channel"), answer.optJSONObject("attribution"));
            }
        } catch (Exception e) {
            if (listener != null) {
                // The channel is read from the sent JSON, because a failed request has no answer
                // to read it from.
                listener.onAttributionFail(attribution.optString("channel"), e.getMessage());
            }
        }
    }

    // 上报从上次onResume到现在的在线时长，带上setOnlineTimeParams保存的参数
    private void sendOnline() throws Exception {
        // No open resume, either none yet or one already reported, means there is nothing to
        // report.
        if (resumeTime == 0) {
            return;
        }
        String params = (String) PELDEVOLogical.mSharedPreferencesHelper
                .getSharedPreference(PELDEVOLogical.SPONLINETIMEPARAMSNAME, "");
        JSONObject online = new JSONObject();
        online.put("intime", resumeTime);
        online.put("outtime", System.currentTimeMillis());
        // The stored params are JSON text. Empty text, meaning nothing is stored, gives an empty
        // object.
        online.put("customparams", TextUtils.isEmpty(params) ? new JSONObject() : new JSONObject(params));
        // Cleared before posting, so a failed post still closes the session and a later pause with
        // no new resume sends nothing.
        resumeTime = 0;
        FTDHttpAgency.post("online", online);
    }
}
