/*
 * Runs the SDK once inside Robolectric against a local back end and prints what each party
 * received. The BackEndServer starts first, and its URL goes into FTDHttpAgency.serverUrl before
 * init. The manifest meta-data that the Adjust and AppsFlyer bridges read is injected into the
 * package info before the SDK is initialised with an activity. Events queue on the SDK's data
 * thread, and its looper is drained before the server stops, so each request has an answer before
 * the kept requests and both SDKs' recorded events are printed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.peldevo.www.api.FTAttributionListener;
import com.peldevo.www.http.FTDHttpAgency;
import com.peldevo.www.http.base.FTHttpCallBack;
import com.peldevo.www.logical.PELDEVOLogical;

import backend.BackEndServer;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 宿主应用接入SDK的示例，以Robolectric为宿主，对着本机的后台替身(stubs/backend)运行：
 * mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        BackEndServer backEnd = new BackEndServer("demo-app", "demo-key");
        // Set before init, because the init request already posts to this address.
        FTDHttpAgency.serverUrl = backEnd.url();

        // 宿主manifest中的meta-data
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("ADJUST_APP_TOKEN", "adjust-app-token");
        metaData.putString("ADJUST_LOGIN", "adjust-login-token");
        metaData.putString("ADJUST_PURCHASE", "adjust-purchase-token");
        metaData.putString("APPSFLYER_DEV_KEY", "appsflyer-dev-key");
        // The bridges need the app token and dev key to start. The login and purchase tokens
        // decide which events Adjust receives.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The app id and key must match the ones the BackEndServer was built with, or the back end
        // rejects the signature.
        PELDEVOLogical.init(activity, "demo-app", "demo-key", "MD5");
        PELDEVOLogical sdk = (PELDEVOLogical) PELDEVOLogical.getInstance();
        sdk.setHttpCallback(new FTHttpCallBack() {
            public void onSuccess(String event, String result) {
                System.out.println("callback: " + event + " ok " + result);
            }

            public void onFailure(String event, String error) {
                System.out.println("callback: " + event + " failed " + error);
            }
        });
        sdk.setOnAttributeListener(new FTAttributionListener() {
            public void onAttributionSuccess(String channel, JSONObject attribution) {
                System.out.println("attribution: " + channel + " " + attribution);
            }

            public void onAttributionFail(String channel, String error) {
                System.out.println("attribution failed: " + channel + " " + error);
            }
        });

        Map<String, String> server = Collections.singletonMap("server", "s1");
        sdk.onResume();
        // Login and purchase have Adjust tokens above, so Adjust gets them. level_done has no
        // token and reaches only AppsFlyer.
        sdk.logEventLogin("google", "player1", "auto", System.currentTimeMillis(), 0L, server);
        sdk.logEventPurchase("googleplay", "gem100", "100 Gems", 1, 7, "CNY", server);
        // This overload takes the custom params as JSON text, which is parsed into the request's
        // custom params.
        sdk.trackLevelDone(true, "3", "{\"stars\":\"2\"}");
        sdk.sendAttributeData("google", new JSONObject().put("campaign", "spring"));
        sdk.setOnlineTimeParams(server);
        sdk.onPause();

        // 等待SDK的数据处理线程发完所有请求
        shadowOf(PELDEVOLogical.mDataProcessHandler.getLooper()).idle();
        // Stopped only after the drain, so no queued request meets a stopped server.
        backEnd.stop();

        System.out.println("\nThe back end kept:");
        for (BackEndServer.Request request : backEnd.requests) {
            System.out.println("  " + request.event + " " + request.body.get("data"));
        }
        // The Adjust and AppsFlyer classes on this class path keep what they received in public
        // static lists.
        System.out.println("Adjust received: " + Adjust.events + ", lifecycle " + Adjust.lifecycle);
        System.out.println("AppsFlyer received: " + AppsFlyerLib.getInstance().events
                + ", lifecycle " + AppsFlyerLib.getInstance().lifecycle);
    }
}
