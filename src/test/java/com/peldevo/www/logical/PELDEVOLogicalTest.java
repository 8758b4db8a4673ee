/*
 * Robolectric tests for the SDK end to end. A local BackEndServer checks signatures and records
 * the requests it accepts. The manifest meta-data is injected so the Adjust and AppsFlyer bridges
 * can start. The HTTP and attribution callbacks append to lists that the assertions read. Each
 * test calls init, which queues work on the data thread, then drains that thread's looper before
 * asserting on the requests, the callbacks and both SDKs' recorded events. setUp clears the SDK's
 * static state and the SDK classes' static lists, so each test starts from nothing.
 */
package com.peldevo.www.logical;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AppsFlyerLib;
import com.peldevo.www.api.FTAttributionListener;
import com.peldevo.www.http.FTDHttpAgency;
import com.peldevo.www.http.base.FTHttpCallBack;
import com.peldevo.www.utils.SharedPreferencesHelper;

import backend.BackEndServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PELDEVOLogicalTest {

    private static final String APP_ID = "app-1";
    private static final String APP_KEY = "key-1";

    /**
     * Callbacks are called on the data thread and read on the test thread; copy-on-write lists
     * allow both without locking.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final List<String> attributions = new CopyOnWriteArrayList<>();
    private final Map<String, String> params = Collections.singletonMap("k", "v");
    private BackEndServer backEnd;
    private Application app;
    private Activity activity;
    private PELDEVOLogical sdk;

    @Before
    public void setUp() throws Exception {
        backEnd = new BackEndServer(APP_ID, APP_KEY);
        FTDHttpAgency.serverUrl = backEnd.url();
        // Reset so each test starts uninitialised, whatever the previous test left in the static
        // fields.
        PELDEVOLogical.isInit = false;
        PELDEVOLogical.isLaunching = false;
        PELDEVOLogical.mSharedPreferencesHelper = null;
        PELDEVOLogical.mDataProcessHandler = null;
        PELDEVOLogical.setUnitySDKVer(null);
        Adjust.events.clear();
        Adjust.lifecycle.clear();
        AppsFlyerLib.getInstance().events.clear();
        AppsFlyerLib.getInstance().lifecycle.clear();

        app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("ADJUST_APP_TOKEN", "adj-app");
        metaData.putString("ADJUST_LOGIN", "adj-login");
        metaData.putString("ADJUST_PURCHASE", "adj-purchase");
        metaData.putString("APPSFLYER_DEV_KEY", "af-key");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Listeners are set before init, so every callback from init onward is recorded.
        sdk = (PELDEVOLogical) PELDEVOLogical.getInstance();
        sdk.setHttpCallback(new FTHttpCallBack() {
            public void onSuccess(String event, String result) {
                results.add("ok " + event);
            }

            public void onFailure(String event, String error) {
                results.add("fail " + event + " " + error);
            }
        });
        sdk.setOnAttributeListener(new FTAttributionListener() {
            public void onAttributionSuccess(String channel, JSONObject attribution) {
                attributions.add(channel + " " + attribution);
            }

            public void onAttributionFail(String channel, String error) {
                attributions.add("fail " + channel + " " + error);
            }
        });
    }

    @After
    public void tearDown() {
        if (PELDEVOLogical.mDataProcessHandler != null) {
            // Stops the data thread's looper once its queued messages are done, so threads from
            // earlier tests do not keep running.
            PELDEVOLogical.mDataProcessHandler.getLooper().quitSafely();
        }
        backEnd.stop();
    }

    /**
     * Each init is followed by a drain, so the init request has been answered before the test goes
     * on.
     */
    private void init(String appKey, String signWay) {
        PELDEVOLogical.init(activity, APP_ID, appKey, signWay);
        drain();
    }

    // 等待数据处理线程处理完已发出的消息
    private void drain() {
        // idle runs everything already queued; messages posted afterwards need another drain.
        shadowOf(PELDEVOLogical.mDataProcessHandler.getLooper()).idle();
    }

    private List<String> events() {
        return backEnd.requests.stream().map(request -> request.event).collect(Collectors.toList());
    }

    /**
     * Indexes count from the init request at 0.
     */
    private JSONObject data(int request) throws Exception {
        return backEnd.requests.get(request).body.getJSONObject("data");
    }

    @Test
    public void initSendsInitAndCorrectsAWrongStoredTimeDif() throws Exception {
        SharedPreferencesHelper preferences = new SharedPreferencesHelper(app);
        // A stale offset of 10 hours (36,000,000 ms) is stored before init.
        preferences.put("timeDif", 36_000_000L);

        init(APP_KEY, "MD5");

        assertEquals(asList("init"), events());
        JSONObject body = backEnd.requests.get(0).body;
        // The init request is expected to carry the stored offset, more than 35,000,000 ms ahead.
        // The server's answer then brings the offset under 5 s, and the new value is stored.
        assertTrue(body.getLong("time") - System.currentTimeMillis() > 35_000_000);
        assertEquals(APP_ID, body.getJSONObject("common").getString("appid"));
        assertTrue(Math.abs(FTDHttpAgency.timeDif) < 5_000);
        assertEquals(FTDHttpAgency.timeDif, preferences.getSharedPreference("timeDif", 0L));
    }

    @Test
    public void httpCallbackHearsSuccessAndABadSignOrSignWayFails() {
        // Three inits in turn. The wrong key gets the back end's "bad sign" answer, and the
        // unknown digest fails before sending. SHA-256 succeeds, so the back end keeps only that
        // one request.
        init("wrong-key", "MD5");
        init(APP_KEY, "NO-SUCH-DIGEST");
        init(APP_KEY, "SHA-256");

        assertEquals("fail init bad sign", results.get(0));
        assertTrue(results.get(1).startsWith("fail init NO-SUCH-DIGEST"));
        assertEquals("ok init", results.get(2));
        assertEquals(asList("init"), events());
    }

    @Test
    public void eventsBeforeInitAreDropped() {
        // None of these calls may queue or forward anything before init.
        sdk.logEventLogin("google", "ann", "auto", 1L, 2L, params);
        sdk.setTags("vip");
        sdk.setOnlineTimeParams(params);
        sdk.onResume();
        sdk.onPause();
        assertNull(sdk.getDeviceInfo());

        init(APP_KEY, "MD5");

        assertEquals(asList("init"), events());
        assertTrue(AppsFlyerLib.getInstance().events.isEmpty());
    }

    @Test
    public void attributionIsAnsweredWithTheDevicesFirstOne() throws Exception {
        init(APP_KEY, "MD5");

        sdk.sendAttributeData("google", new JSONObject().put("campaign", "spring"));
        sdk.sendAttributeData("facebook", new JSONObject().put("campaign", "summer"));
        drain();

        // data(2) is the third request, the facebook one, so the data sent is the caller's own.
        assertEquals("summer", data(2).getJSONObject("attribution").getString("campaign"));
        // Both answers carry the device's first attribution, google/spring.
        assertEquals(Collections.nCopies(2, "google {\"campaign\":\"spring\"}"), attributions);
    }

    @Test
    public void eachEventSendsOneRequestUnderItsName() throws Exception {
        init(APP_KEY, "MD5");

        sdk.logEventLogin("google", "ann", "auto", 1L, 2L, params);
        sdk.logEventRegist("google", "ann", params);
        sdk.logEventPurchase("gp", "gem", "Gem", 1, 7, "CNY", params);
        sdk.logEventCompletedTutorial(true, params);
        sdk.logCustomEvent("open", "e1", params);
        sdk.setTags("vip", "new");
        sdk.adDisplayEvent("app", "src", "camp", "chan", "ad1", params);
        sdk.adClickEvent("app", "src", "camp", "chan", "ad1", params);
        sdk.trackEventLoading(true, params);
        sdk.trackLevelIn("3", "normal", 1L, 2L, params);
        sdk.trackLevelDone(true, "3", params);
        sdk.trackPropPurchase("sword", "Sword", 1, "gold", "Gold", 50, params);
        sdk.trackPropUse("sword", "Sword", 1, params);
        drain();

        // The 13 calls plus init give 14 requests in call order, each under its EVENTS name.
        assertEquals(asList("init", "login", "regist", "purchase", "tutorial", "custom", "tags", "ad_display",
                "ad_click", "loading", "level_in", "level_done", "prop_purchase", "prop_use"), events());
        // data(1) is login, and custom params go under "customparams".
        assertEquals("v", data(1).getJSONObject("customparams").getString("k"));
        assertEquals(7, data(3).getInt("price"));
        // The setTags varargs reach the back end as a JSON array.
        assertEquals("[\"vip\",\"new\"]", data(6).getJSONArray("tags").toString());
        assertEquals(14, results.stream().filter(result -> result.startsWith("ok ")).count());
    }

    @Test
    public void jsonStringParamsAreParsedAndBadTextSendsEmptyParamsButDropsAdEvents() throws Exception {
        init(APP_KEY, "MD5");

        // The String overloads take params as JSON text.
        sdk.trackLevelDone(true, "3", "{\"stars\":\"2\"}");
        sdk.logEventLogin("google", "ann", "auto", 1L, 2L, "not json");
        sdk.adDisplayEvent("app", "src", "camp", "chan", "ad1", "not json");
        sdk.adClickEvent("app", "src", "camp", "chan", "ad1", "");
        drain();

        // Bad text on adDisplayEvent drops the whole event, while "" on adClickEvent still sends.
        // Login with bad text also still sends.
        assertEquals(asList("init", "level_done", "login", "ad_click"), events());
        assertEquals("2", data(1).getJSONObject("customparams").getString("stars"));
        // data(2) is login, where unparsable text leaves customparams empty.
        assertEquals(0, data(2).getJSONObject("customparams").length());
    }

    @Test
    public void pauseReportsOnlineTimeWithMergedParamsAndFirstResumeReplaysToAppsFlyer() throws Exception {
        init(APP_KEY, "MD5");
        Map<String, String> first = new HashMap<>();
        first.put("a", "1");
        first.put("b", "2");
        sdk.setOnlineTimeParams(first);
        // Merged with the earlier map, so b becomes 3 and a stays 1.
        sdk.setOnlineTimeParams(Collections.singletonMap("b", "3"));

        // A pause with no resume yet sends no online request.
        sdk.onPause();
        sdk.onResume();
        sdk.onResume();
        sdk.onPause();
        drain();

        // Two resumes followed by one pause give a single online report.
        assertEquals(asList("init", "online"), events());
        JSONObject online = data(1);
        assertEquals("1", online.getJSONObject("customparams").getString("a"));
        assertEquals("3", online.getJSONObject("customparams").getString("b"));
        assertTrue(online.getLong("outtime") >= online.getLong("intime"));
        // AppsFlyer records a single start and resume, while Adjust records every lifecycle call.
        assertEquals(asList("started", "resumed"), AppsFlyerLib.getInstance().lifecycle);
        assertEquals(asList("pause", "resume", "resume", "pause"), Adjust.lifecycle);
    }

    @Test
    public void deviceInfoAndUnitySdkVersionTravelInTheCommonParams() throws Exception {
        // Set before init, so the init request's common params already carry it.
        PELDEVOLogical.setUnitySDKVer("2.1");
        init(APP_KEY, "MD5");

        JSONObject common = backEnd.requests.get(0).body.getJSONObject("common");
        assertEquals("2.1", common.getString("unitysdkver"));
        // getDeviceInfo returns the same device JSON text that is sent in the common params.
        assertEquals(common.getJSONObject("device").toString(), sdk.getDeviceInfo());
    }

    @Test
    public void eventsAreForwardedToAdjustAndAppsFlyer() {
        init(APP_KEY, "MD5");

        // No drain follows, so the bridges are expected to have received each event before the
        // call returns.
        sdk.logEventLogin("google", "ann", "auto", 1L, 2L, params);
        sdk.logEventPurchase("gp", "gem", "Gem", 1, 7, "CNY", params);
        sdk.trackLevelDone(true, "3", params);

        assertEquals("adj-app", Adjust.config.appToken);
        assertEquals("af-key", AppsFlyerLib.getInstance().devKey);
        // Only login and purchase have ADJUST_ tokens, so level_done does not reach Adjust.
        assertEquals(2, Adjust.events.size());
        AdjustEvent login = Adjust.events.get(0);
        assertEquals("adj-login", login.eventToken);
        assertEquals("v", login.callbackParameters.get("k"));
        assertEquals("ann", login.callbackParameters.get("name"));
        // Revenue is price 7, not usdPrice 1.
        assertEquals("adj-purchase 7.0 CNY", Adjust.events.get(1).eventToken + " " + Adjust.events.get(1).revenue
                + " " + Adjust.events.get(1).currency);
        List<String> forwarded = AppsFlyerLib.getInstance().events;
        // AppsFlyer needs no token, so it gets all three events.
        assertEquals(3, forwarded.size());
        assertTrue(forwarded.get(0).startsWith("login ") && forwarded.get(0).contains("k=v"));
        assertTrue(forwarded.get(2).startsWith("level_done ") && forwarded.get(2).contains("level=3"));
    }

    @Test
    public void bridgesHandTheSdksAttributionToTheListener() {
        init(APP_KEY, "MD5");
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = "organic";

        // The listeners the bridges registered are called directly, as each SDK would call them.
        Adjust.config.listener.onAttributionChanged(attribution);
        AppsFlyerLib.getInstance().listener.onConversionDataFail("timeout");

        // Adjust's public fields become JSON, and a method name containing Fail goes to
        // onAttributionFail.
        assertEquals(asList("adjust {\"network\":\"organic\"}", "fail appsflyer timeout"), attributions);
    }
}
