/*
 * Acts as the process-wide entry point of a tracking SDK, with all its state held in static
 * fields. init stores the Application (and optionally an Activity), restores a saved time offset
 * and sets up the AdjustReflectUtil and AppflyerReflectUtil bridges. It then starts
 * DataProcessThread, binds mDataProcessHandler to that thread's looper and posts an init task.
 * Each event method, once init has run, packs its arguments into a map, a JSONObject or an array,
 * and posts it as a Message with its own what code. It then hands the same arguments to each
 * bridge that exists, each call in its own try so an exception in one does not stop the other.
 * Methods that post to the handler return after a log line until init has run, and the JSON-string
 * overloads parse their text into a map and delegate to the map versions.
 */
package com.peldevo.www.logical;

import android.app.Activity;
import android.app.Application;
import android.os.Message;
import android.text.TextUtils;

import com.peldevo.www.api.FTAttributionListener;
import com.peldevo.www.api.IFTDSdkApi;
import com.peldevo.www.http.FTCommParams;
import com.peldevo.www.http.FTDHttpAgency;
import com.peldevo.www.http.base.FTHttpCallBack;
import com.peldevo.www.thirdad.adjust.AdjustReflectUtil;
import com.peldevo.www.thirdad.appflyer.AppflyerReflectUtil;
import com.peldevo.www.utils.JSONUtil;
import com.peldevo.www.utils.LogUtil;
import com.peldevo.www.utils.ReflectionUtils;
import com.peldevo.www.utils.SharedPreferencesHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * FTD事件业务逻辑处理类
 *
 * 单例类
 */
public class PELDEVOLogical implements IFTDSdkApi {

    private static String TAG = "PELDEVOLogical";

    // application实例
    public static Application appContext;

    // activity实例
    public static Activity mActivity;

    // 本地存储
    public static SharedPreferencesHelper mSharedPreferencesHelper;

    // 数据处理handler
    public static DataProcessHandler mDataProcessHandler;


    // 单例对象实例
    private static IFTDSdkApi mPeldeVoApiInstance;

    // 请求回调
    public static FTHttpCallBack callback;

    /**
     * Background thread whose looper mDataProcessHandler is bound to. Each init call replaces it
     * and asks the previous one to quitSafely.
     */
    private static DataProcessThread mDataProcessThread;

    // 签名使用的appId、appKey和签名方式
    private static String appId;
    /**
     * With appId above and signWay below, this is set by init before the thread starts and read
     * back through getAppId, getAppKey and getSignWay. All three are null until init runs.
     */
    private static String appKey;
    private static String signWay;

    // 读写在线参数存储
    public static String SPONLINETIMEPARAMSNAME = "onlineTimeParams";

    /**
     * Set only after init has created the handler and never reset to false, so a later init keeps
     * it true while replacing the handler. Every method that posts a message checks it first,
     * because mDataProcessHandler is null before init.
     */
    public static boolean isInit = false;
    /**
     * Becomes true on the first onResume after init that sees a non-null mActivity. While
     * mActivity is null it stays false, so the replay is tried again on the next onResume.
     */
    public static boolean isLaunching = false;  // 保证启动时的生命周期补发只执行一遍

    /**
     * Stored by setOnAttributeListener without an init check, so it may be set before init.
     */
    public static FTAttributionListener mFTAttributionListener;

    // 记录unity端的sdk版本
    private static String unitySDKVer = null;

    /**
     * Null until setUnitySDKVer is called, because init never sets it.
     */
    public static String getUnitySDKVer() {
        return unitySDKVer;
    }

    public static void setUnitySDKVer(String sdkVer) {
        unitySDKVer = sdkVer;
    }

    /**
     * Private so the only instance comes from getInstance. All state is static, so the instance
     * just carries the IFTDSdkApi methods.
     */
    private PELDEVOLogical() {

    }

    /**
     * Creates the instance lazily on the first call and returns that same object on every later
     * call.
     */
    public static IFTDSdkApi getInstance() {
        if (null == mPeldeVoApiInstance) {
            mPeldeVoApiInstance = new PELDEVOLogical();
        }

        return mPeldeVoApiInstance;
    }

    /**
     * Null until init obtains them, and every forwarding call checks for null, so events are not
     * forwarded to a bridge whose getInstance failed. If getInstance succeeds but the OnCreate
     * call throws, the field is already set and later events are still forwarded to it.
     */
    private static AdjustReflectUtil mAdjustReflectUtil = null;
    private static AppflyerReflectUtil mAppflyerReflectUtil = null;

    /**
     *
     * 初始化接口，传入activity实例
     * @param mActivity
     * @param appId appId
     * @param appKey appKey
     * @param signWay 签名类型
     */
    public synchronized static void init(Activity mActivity, String appId, String appKey, String signWay) {
        // Records the Activity before delegating, because onResume needs mActivity for its
        // one-time lifecycle replay. The Application-only init leaves mActivity as it was. Both
        // init methods lock the class, and the nested call re-enters the same lock.
        LogUtil.print("onResume ------- init mActivity");
        PELDEVOLogical.mActivity = mActivity;
        init(mActivity.getApplication(), appId, appKey, signWay);
    }

    /**
     * 初始化接口，传入application实例
     * @param context
     * @param appId appId
     * @param appKey appKey
     * @param signWay 签名类型
     */
    public synchronized static void init(Application context, String appId, String appKey, String signWay) {
        LogUtil.print("onResume ------- init Application");
        try {
            // The whole setup runs inside one try, so an exception at any step is printed and the
            // remaining steps, including setting isInit, are skipped.
            appContext = context;
            // The helper is created only once, so a later init with a different Application keeps
            // the helper built from the first one.
            if (mSharedPreferencesHelper == null) {
                mSharedPreferencesHelper = new SharedPreferencesHelper(context);
            }

            // Restores the saved offset into FTDHttpAgency.timeDif before any task is posted. The
            // 0L default covers a first run with nothing stored, and the cast expects a stored
            // value to be a Long.
            FTDHttpAgency.timeDif = (Long) mSharedPreferencesHelper.getSharedPreference("timeDif", 0l);
            LogUtil.i(TAG, "FTDHttpAgency.timeDif=" + FTDHttpAgency.timeDif);

            // Each bridge is set up in its own try, so a failure in one does not stop the other or
            // the rest of init. The exception is dropped silently.
            try {
                mAdjustReflectUtil = AdjustReflectUtil.getInstance();
                mAdjustReflectUtil.Adjust_OnCreate();
            } catch (Exception e) {
            }

            try {
                mAppflyerReflectUtil = AppflyerReflectUtil.getInstance();
                mAppflyerReflectUtil.appsFlyer_OnCreate();
            } catch (Exception e) {
            }

            // Stored before the thread starts and the init message is sent, so the task on the
            // background thread can already read them through the getters.
            PELDEVOLogical.appId = appId;
            PELDEVOLogical.appKey = appKey;
            PELDEVOLogical.signWay = signWay;

            // 开启业务处理线程
            // A repeated init quits the previous thread once the tasks already due on it have run.
            if (mDataProcessThread != null) {
                mDataProcessThread.quitSafely();
            }
            // The handler is built on this thread's looper right after start, so posted messages
            // run one at a time on this single background thread, in the order sent.
            mDataProcessThread = new DataProcessThread("DataProcessThread");
            mDataProcessThread.start();

            // 开启业务处理handler
            mDataProcessHandler = new DataProcessHandler(mDataProcessThread.getLooper());

            // Set only after mDataProcessHandler has been assigned, so a method that passes the
            // isInit check finds a handler to post to.
            isInit = true;

            // 发送初始化任务
            Message initMsg = Message.obtain();
            // The init task carries no obj; its what code alone selects the task on the handler.
            initMsg.what = 120001;
            mDataProcessHandler.sendMessage(initMsg);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendAttributeData(String channel, JSONObject coversionData) {
        // This is the only event method that sends a JSONObject as msg.obj; setTags sends an array
        // and the rest send a Map. A null conversion object is replaced by an empty one, and the
        // bridges receive that same empty object.
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        if (coversionData == null) {
            coversionData = new JSONObject();
        }

        JSONObject attrJsonObj = null;
        try {
            attrJsonObj = new JSONObject();
            // Concatenating with "" turns a null channel into the text "null" in the posted
            // payload, while the bridges below still receive the raw channel value.
            attrJsonObj.put("channel", "" + channel);
            attrJsonObj.put("attribution", coversionData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Message msg = Message.obtain();
        msg.what = 120002;
        msg.obj = attrJsonObj;
        mDataProcessHandler.sendMessage(msg);

        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.sendAttributeData(channel, coversionData);
            }
        } catch (Exception e) {
        }

        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.sendAttributeData(channel, coversionData);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void logEventLogin(String loginChannel, String name, String way, long intime, long outtime,
                              Map<String, String> customParams) {

        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        // intime and outtime are boxed to Long, and customParams goes in as given, so a null map
        // stays null in the payload.
        Map<String, Object> rootParams = new HashMap<>();

        rootParams.put("channel", loginChannel);
        rootParams.put("name", name);
        rootParams.put("way", way);
        rootParams.put("intime", intime);
        rootParams.put("outtime", outtime);
        rootParams.put("customparams", customParams);

        // Posting comes first. The bridge calls after it run on the caller's thread, each inside
        // its own try, so they cannot stop the task that is already queued.
        Message msg = Message.obtain();
        msg.what = 120004;
        msg.obj = rootParams;
        mDataProcessHandler.sendMessage(msg);


        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.logEventLogin(loginChannel, name, way, intime, outtime, customParams);
            }
        } catch (Exception e) {
        }

        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.logEventLogin(loginChannel, name, way, intime, outtime, customParams);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void logEventRegist(String registChannel, String name, Map<String, String> customParams) {

        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        // Same pattern as logEventLogin, with only channel, name and customparams in the map.
        Map<String, Object> rootParams = new HashMap<>();

        rootParams.put("channel", registChannel);
        rootParams.put("name", name);
        rootParams.put("customparams", customParams);

        Message msg = Message.obtain();
        msg.what = 120005;
        msg.obj = rootParams;
        mDataProcessHandler.sendMessage(msg);


        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.logEventRegist(registChannel, name, customParams);
            }
        } catch (Exception e) {
        }

        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.logEventRegist(registChannel, name, customParams);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void logEventPurchase(String channel, String itemid, String itemName, int usdPrice,
                                 int price, String currency, Map<String, String> params) {

        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        Map<String, Object> rootParams = new HashMap<>();

        rootParams.put("channel", channel);
        rootParams.put("itemid", itemid);
        rootParams.put("itemname", itemName);

        // Both prices are ints boxed to Integer and stored side by side, with no conversion
        // between them. currency is passed as given.
        rootParams.put("usdPrice", usdPrice);
        rootParams.put("price", price);
        rootParams.put("currency", currency);
        rootParams.put("customparams", params);

        Message msg = Message.obtain();
        msg.what = 120006;
        msg.obj = rootParams;
        mDataProcessHandler.sendMessage(msg);

        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.logEventPurchase(channel, itemid, itemName, usdPrice, price, currency, params);
            }
        } catch (Exception e) {
        }

        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.logEventPurchase(channel, itemid, itemName, usdPrice, price, currency, params);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void logEventCompletedTutorial(boolean isSuccess, Map<String, String> customParams) {

        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        // isSuccess is boxed to Boolean. trackEventLoading builds a payload of the same shape,
        // told apart only by its what code.
        Map<String, Object> rootParams = new HashMap<>();

        rootParams.put("isSuccess", isSuccess);
        rootParams.put("customparams", customParams);

        Message msg = Message.obtain();
        msg.what = 120007;
        msg.obj = rootParams;
        mDataProcessHandler.sendMessage(msg);

        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.logEventCompletedTutorial(isSuccess, customParams);
            }
        } catch (Exception e) {
        }

        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.logEventCompletedTutorial(isSuccess, customParams);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void logCustomEvent(String eventName, String eventId, Map<String, String> params) {

        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        Map<String, Object> rootParams = new HashMap<>();

        // Unlike the other event methods, the custom map goes under the key params rather than
        // customparams.
        rootParams.put("eventName", eventName);
        rootParams.put("eventId", eventId);
        rootParams.put("params", params);

        Message msg = Message.obtain();
        msg.what = 120008;
        msg.obj = rootParams;
        mDataProcessHandler.sendMessage(msg);

        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.logCustomEvent(eventName, eventId, params);
            }
        } catch (Exception e) {
        }

        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.logCustomEvent(eventName, eventId, params);
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void setTags(String... tags) {
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        // A null or zero-length tag list returns after the init check, so nothing is posted or
        // forwarded.
        if (tags == null || tags.length < 1) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = 120011;
        // The varargs array itself becomes msg.obj, so the background task and the bridges below
        // share the same array object.
        msg.obj = tags;
        mDataProcessHandler.sendMessage(msg);

        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.setTags(tags);
            }
        } catch (Exception e) {
        }

        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.setTags(tags);
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void setOnlineTimeParams(Map<String, String> params) {

        // It needs the SharedPreferencesHelper created by init, so before init it returns with a
        // log line. A null or empty map returns without touching storage.
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        if (params == null || params.isEmpty()) {
            return;
        }

        // The previous parameters are read back as a String with "" as the default. A parse
        // failure leaves oldMap null and falls through to an empty map, so only the new parameters
        // are written.
        String oldParams = (String) PELDEVOLogical.mSharedPreferencesHelper.getSharedPreference(SPONLINETIMEPARAMSNAME, "");

        Map<String, String> oldMap = null;

        LogUtil.print("oldParams =>" + oldParams);

        try {
            if (!TextUtils.isEmpty(oldParams)) {
                oldMap = JSONUtil.json2Object(oldParams, HashMap.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (oldMap == null) oldMap = new HashMap<>();

        // New keys overwrite old ones and no key is removed. For example, stored {"a":"1","b":"2"}
        // merged with {"b":"3"} gives {"a":"1","b":"3"}.
        oldMap.putAll(params);

        JSONObject newParams = new JSONObject(oldMap);

        LogUtil.print("newParams =>" + newParams.toString());

        // The merged JSONObject is handed to put. Nothing is posted to the handler or forwarded,
        // so this call only changes storage.
        PELDEVOLogical.mSharedPreferencesHelper.put(SPONLINETIMEPARAMSNAME, newParams);
    }

    @Override
    public void setOnAttributeListener(FTAttributionListener mListener) {
        // No init check here, so the listener is stored even before init. The bridges only receive
        // it if init has already created them.
        mFTAttributionListener = mListener;

        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.setOnAttributeListener(mListener);
            }
        } catch (Exception e) {
        }

        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.setOnAttributeListener(mListener);
            }
        } catch (Exception e) {
        }
}

    @Override
    public void setHttpCallback(FTHttpCallBack callback) {
        // Like the listener, the callback is kept even before init, but the bridges get it only if
        // they already exist. Calling this before init leaves them without it.
        PELDEVOLogical.callback = callback;
        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.setHttpCallback(callback);
            }
        } catch (Exception e) {
        }

        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.setHttpCallback(callback);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized void onResume() {

        // It posts to mDataProcessHandler, which exists only after init, so before init it returns
        // with a log line.
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        LogUtil.print("onResume");
        LogUtil.print("onResume ---- isLaunching" + isLaunching);
        LogUtil.print("onResume ---- PELDEVOLogical.mActivity != null" + (mActivity != null));

        // 首次启动时，向已注册的AppsFlyer生命周期回调补发started/resumed
        if (!isLaunching && mActivity != null) {
            // Reflectively calls collectActivityLifecycleCallbacks on the Application with no
            // arguments. The code expects either an Object[] of registered lifecycle callbacks or
            // null.
            Object lifecycleCallbacks = ReflectionUtils.invokeMethod(appContext, "collectActivityLifecycleCallbacks", null, null);

            LogUtil.print("onResume ---- Object[] callbacks==" + lifecycleCallbacks);

            if (lifecycleCallbacks != null) {
                Object[] callbacks = (Object[]) lifecycleCallbacks;

                for (int i = 0; i < callbacks.length; i++) {

                    // Copied into a final local so the Runnable below can capture it.
                    final Object lifecycleCallback = callbacks[i];

                    if (lifecycleCallback != null) {
                        LogUtil.print("onResume ---- callbacks==" + lifecycleCallback.getClass().getName());


                        // getName includes the package and contains is case-sensitive, so the
                        // match is on the lowercase text "appsflyer" anywhere in the fully
                        // qualified class name.
                        if (lifecycleCallback.getClass().getName().contains("appsflyer")) {
                            LogUtil.print("onResume ---- callbacks==" + lifecycleCallback.getClass().getName());
                            // Runs on the UI thread, where Android delivers lifecycle callbacks.
                            // If onResume is already on that thread, runOnUiThread runs the
                            // Runnable at once.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((Application.ActivityLifecycleCallbacks)lifecycleCallback).onActivityStarted(mActivity);
                                    ((Application.ActivityLifecycleCallbacks) lifecycleCallback).onActivityResumed(mActivity);
                                }
                            });
                        }
                    }
                }
            } else {
                LogUtil.print("onResume ---- Object[] callbacks==" + lifecycleCallbacks);
            }

            // Set even when no callback list came back, so after the first attempt with a non-null
            // mActivity the replay is not tried again.
            isLaunching = true;

        }
        // The resume task is posted on every call, whether or not the replay ran, and it carries
        // no obj.
        Message msg = Message.obtain();
        msg.what = 120009;
        mDataProcessHandler.sendMessage(msg);

        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.onResume();
            }
        } catch (Exception e) {
        }

        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.onResume();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized void onPause() {

        // Like onResume, this posts to the handler, so before init it returns with a log line.
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        // Posts a pause task with no obj, then forwards onPause to each bridge. Unlike onResume,
        // there is no replay step.
        Message msg = Message.obtain();
        msg.what = 120010;
        mDataProcessHandler.sendMessage(msg);

        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.onPause();
            }
        } catch (Exception e) {
        }

        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.onPause();
            }
        } catch (Exception e) {
        }
    }


    @Override
    public void adDisplayEvent(String ad_app, String ad_media_source, String ad_campaign, String ad_channel, String ad,
                               Map<String, String> params) {

        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        Map<String, Object> rootParams = new HashMap<>();

        // The five ad fields are stored under their parameter names, with the custom map under
        // customparams.
        rootParams.put("ad_app", ad_app);
        rootParams.put("ad_media_source", ad_media_source);
        rootParams.put("ad_campaign", ad_campaign);
        rootParams.put("ad_channel", ad_channel);
        rootParams.put("ad", ad);
        rootParams.put("customparams", params);

        Message msg = Message.obtain();
        msg.what = 120012;
        msg.obj = rootParams;
        mDataProcessHandler.sendMessage(msg);

        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.adDisplayEvent(ad_app, ad_media_source, ad_campaign, ad_channel, ad, params);
            }
        } catch (Exception e) {
        }

        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.adDisplayEvent(ad_app, ad_media_source, ad_campaign, ad_channel, ad, params);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void adClickEvent(String ad_app, String ad_media_source, String ad_campaign, String ad_channel, String ad,
                             Map<String, String> params) {

        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        Map<String, Object> rootParams = new HashMap<>();

        rootParams.put("ad_app", ad_app);
        rootParams.put("ad_media_source", ad_media_source);
        rootParams.put("ad_campaign", ad_campaign);
        rootParams.put("ad_channel", ad_channel);
        rootParams.put("ad", ad);
        rootParams.put("customparams", params);

        Message msg = Message.obtain();
        // adClickEvent builds the same map layout as adDisplayEvent, and only this what code tells
        // the two apart.
        msg.what = 120013;
        msg.obj = rootParams;
        mDataProcessHandler.sendMessage(msg);

        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.adClickEvent(ad_app, ad_media_source, ad_campaign, ad_channel, ad, params);
            }
        } catch (Exception e) {
        }


        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.adClickEvent(ad_app, ad_media_source, ad_campaign, ad_channel, ad, params);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void trackEventLoading(boolean isSuccess, Map<String, String> customParams) {

        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        Map<String, Object> rootParams = new HashMap<>();

        rootParams.put("isSuccess", isSuccess);
        rootParams.put("customparams", customParams);

        Message msg = Message.obtain();
        msg.what = 120014;
        msg.obj = rootParams;
        mDataProcessHandler.sendMessage(msg);

        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.trackEventLoading(isSuccess, customParams);
            }
        } catch (Exception e) {
        }

        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.trackEventLoading(isSuccess, customParams);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void trackLevelIn(String level, String way, long intime, long outtime, Map<String, String> customParams) {

        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        Map<String, Object> rootParams = new HashMap<>();

        // intime and outtime are boxed to Long, as in logEventLogin, and nothing here compares
        // them.
        rootParams.put("level", level);
        rootParams.put("way", way);
        rootParams.put("intime", intime);
        rootParams.put("outtime", outtime);
        rootParams.put("customparams", customParams);

        Message msg = Message.obtain();
        msg.what = 120015;
        msg.obj = rootParams;
        mDataProcessHandler.sendMessage(msg);

        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.trackLevelIn(level, way, intime, outtime, customParams);
            }
        } catch (Exception e) {
        }

        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.trackLevelIn(level, way, intime, outtime, customParams);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void trackLevelDone(boolean isSuccess, String level, Map<String, String> customParams) {

        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        Map<String, Object> rootParams = new HashMap<>();

        // The level string is stored as given beside the boxed isSuccess flag.
        rootParams.put("isSuccess", isSuccess);
        rootParams.put("level", level);
        rootParams.put("customparams", customParams);

        Message msg = Message.obtain();
        msg.what = 120016;
        msg.obj = rootParams;
        mDataProcessHandler.sendMessage(msg);

        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.trackLevelDone(isSuccess, level, customParams);
            }
        } catch (Exception e) {
        }

        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.trackLevelDone(isSuccess, level, customParams);
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void trackPropPurchase(String propid, String propname, int propnum, String coinid, String coinname, int costcoin, Map<String, String> customParams) {

        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        Map<String, Object> rootParams = new HashMap<>();

        // propnum and costcoin are boxed to Integer. The ids and names are passed as given, null
        // included.
        rootParams.put("propid", propid);
        rootParams.put("propname", propname);
        rootParams.put("propnum", propnum);
        rootParams.put("coinid", coinid);
        rootParams.put("coinname", coinname);
        rootParams.put("costcoin", costcoin);
        rootParams.put("customparams", customParams);

        Message msg = Message.obtain();
        msg.what = 120017;
        msg.obj = rootParams;
        mDataProcessHandler.sendMessage(msg);

        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.trackPropPurchase(propid, propname, propnum, coinid, coinname, costcoin, customParams);
            }
        } catch (Exception e) {
        }

        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.trackPropPurchase(propid, propname, propnum, coinid, coinname, costcoin, customParams);
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void trackPropUse(String propid, String propname, int propnum, Map<String, String> customParams) {

        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        Map<String, Object> rootParams = new HashMap<>();

        // Same prop fields as trackPropPurchase, without the coin entries.
        rootParams.put("propid", propid);
        rootParams.put("propname", propname);
        rootParams.put("propnum", propnum);
        rootParams.put("customparams", customParams);

        Message msg = Message.obtain();
        msg.what = 120018;
        msg.obj = rootParams;
        mDataProcessHandler.sendMessage(msg);

        try {
            if (mAdjustReflectUtil != null) {
                mAdjustReflectUtil.trackPropUse(propid, propname, propnum, customParams);
            }
        } catch (Exception e) {
        }

        try {
            if (mAppflyerReflectUtil != null) {
                mAppflyerReflectUtil.trackPropUse(propid, propname, propnum, customParams);
            }
        } catch (Exception e) {
        }

    }

    @Override
    public String getDeviceInfo() {
        // Returns null before init. It also returns null when the common params fail to parse or
        // have no "device" object, because getJSONObject then throws JSONException.
        String device = null;
        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
        } else {
            try {
                // Parses the FTCommParams params afresh on every call and returns only the device
                // object, as JSON text.
                JSONObject root = new JSONObject(FTCommParams.getInstance().getParams());
                device = root.getJSONObject("device").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return device;
    }


    // -----------------------JSON字符串参数的重载接口--------------------------

    public void logEventLogin(String loginChannel, String name, String way, long intime, long outtime,
                              String mapParamsstr) {

        String msg = "检查传参格式是否有误！";

        try {

            // A null or empty string sends the event with an empty map. Text that fails to parse
            // is logged with the hint message, and the event is still sent with an empty map, so
            // bad JSON only loses the custom parameters. The catch also wraps the delegated call,
            // so an exception from it leads to one more call with an empty map.
            if (TextUtils.isEmpty(mapParamsstr)) {
                logEventLogin(loginChannel, name, way, intime, outtime,new HashMap<String, String>());
            } else {
                // The parsed map is used without a type check. Its contents are whatever JSONUtil
                // produces for the given text.
                HashMap<String, String> params = JSONUtil.json2Object(mapParamsstr, HashMap.class);
                logEventLogin(loginChannel, name, way, intime, outtime, params);
            }

        } catch (Exception e) {
            LogUtil.print(msg + "\n" + e.getMessage());
            logEventLogin(loginChannel, name, way, intime, outtime, new HashMap<String, String>());
        }

    }

    /**
     * Same parse-or-empty fallback as the login overload. There is no init check here; the map
     * overload does it and only logs before init.
     */
    public void logEventRegist(String registChannel, String name, String mapParamsstr) {

        String msg = "检查传参格式是否有误！";

        try {
            if (TextUtils.isEmpty(mapParamsstr)) {
                logEventRegist(registChannel, name, new HashMap<String, String>());
            } else {
                HashMap<String, String> params = JSONUtil.json2Object(mapParamsstr, HashMap.class);
                logEventRegist(registChannel, name, params);
            }
        } catch (Exception e) {
            LogUtil.print(msg + "\n" + e.getMessage());
            logEventRegist(registChannel, name, new HashMap<String, String>());
        }
    }


    /**
     * Same fallback pattern. On parse failure the purchase is still reported, with the prices
     * unchanged and an empty map.
     */
    public void logEventPurchase(String channel, String itemid, String itemName, int usdPrice,
                                 int price, String currency, String mapParamsstr) {

        String msg = "检查传参格式是否有误！";

        try {
            if (TextUtils.isEmpty(mapParamsstr)) {
                logEventPurchase(channel, itemid, itemName, usdPrice, price, currency, new HashMap<String, String>());
            } else {
                HashMap<String, String> params = JSONUtil.json2Object(mapParamsstr, HashMap.class);
                logEventPurchase(channel, itemid, itemName, usdPrice, price, currency, params);
            }
        } catch (Exception e) {
            LogUtil.print(msg + "\n" + e.getMessage());
            logEventPurchase(channel, itemid, itemName, usdPrice, price, currency, new HashMap<String, String>());
        }
    }

    /**
     * Same fallback pattern as the other string overloads.
     */
    public void logEventCompletedTutorial(boolean isSuccess, String mapParamsstr) {

        String msg = "检查传参格式是否有误！";

        try {
            if (TextUtils.isEmpty(mapParamsstr)) {
                logEventCompletedTutorial(isSuccess, new HashMap<String, String>());
            } else {
                HashMap<String, String> params = JSONUtil.json2Object(mapParamsstr, HashMap.class);
                logEventCompletedTutorial(isSuccess, params);
            }
        } catch (Exception e) {
            LogUtil.print(msg + "\n" + e.getMessage());
            logEventCompletedTutorial(isSuccess, new HashMap<String, String>());
        }
    }

    /**
     * The parsed map ends up under the key params, as in the map overload.
     */
    public void logCustomEvent(String eventName, String eventId, String mapParamsstr) {

        String msg = "检查传参格式是否有误！";

        try {
            if (TextUtils.isEmpty(mapParamsstr)) {
                logCustomEvent(eventName, eventId, new HashMap<String, String>());
            } else {
                HashMap<String, String> params = JSONUtil.json2Object(mapParamsstr, HashMap.class);
                logCustomEvent(eventName, eventId, params);
            }
        } catch (Exception e) {
            LogUtil.print(msg + "\n" + e.getMessage());
            logCustomEvent(eventName, eventId, new HashMap<String, String>());
        }
    }

    /**
     * An empty string or unparsable text reaches the map overload as an empty map, which returns
     * before reading or writing storage, so the stored parameters stay unchanged.
     */
    public void setOnlineTimeParams(String mapParamsstr) {

        String msg = "检查传参格式是否有误！";

        try {
            if (TextUtils.isEmpty(mapParamsstr)) {
                setOnlineTimeParams(new HashMap<String, String>());
            } else {
                HashMap<String, String> params = JSONUtil.json2Object(mapParamsstr, HashMap.class);
                setOnlineTimeParams(params);
            }
        } catch (Exception e) {
            LogUtil.print(msg + "\n" + e.getMessage());
            setOnlineTimeParams(new HashMap<String, String>());
        }
    }

    /**
     * Unlike most string overloads, a parse failure here is only printed and the event is not sent
     * at all. An empty string still sends it with an empty map.
     */
    public void adDisplayEvent(String ad_app, String ad_media_source, String ad_campaign, String ad_channel, String ad,
                               String mapParamsstr) {

        try {
            if (TextUtils.isEmpty(mapParamsstr)) {
                adDisplayEvent(ad_app, ad_media_source, ad_campaign, ad_channel, ad, new HashMap<String, String>());
            } else {
                HashMap<String, String> params = JSONUtil.json2Object(mapParamsstr, HashMap.class);
                adDisplayEvent(ad_app, ad_media_source, ad_campaign, ad_channel, ad, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as adDisplayEvent: bad JSON drops the click event, and an empty string sends it with an
     * empty map.
     */
    public void adClickEvent(String ad_app, String ad_media_source, String ad_campaign, String ad_channel, String ad,
                             String mapParamsstr) {

        try {
            if (TextUtils.isEmpty(mapParamsstr)) {
                adClickEvent(ad_app, ad_media_source, ad_campaign, ad_channel, ad, new HashMap<String, String>());
            } else {
                HashMap<String, String> params = JSONUtil.json2Object(mapParamsstr, HashMap.class);
                adClickEvent(ad_app, ad_media_source, ad_campaign, ad_channel, ad, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks isInit itself before parsing, so before init the string is not parsed at all. The map
     * overload checks again.
     */
    public void trackEventLoading(boolean isSuccess, String mapParamsstr) {

        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        String msg = "检查传参格式是否有误！";

        try {
            if (TextUtils.isEmpty(mapParamsstr)) {
                trackEventLoading(isSuccess, new HashMap<String, String>());
            } else {
                HashMap<String, String> params = JSONUtil.json2Object(mapParamsstr, HashMap.class);
                trackEventLoading(isSuccess, params);
            }
        } catch (Exception e) {
            LogUtil.print(msg + "\n" + e.getMessage());
            trackEventLoading(isSuccess, new HashMap<String, String>());
        }
    }

    /**
     * Same early init check and parse-or-empty fallback as trackEventLoading.
     */
    public void trackLevelIn(String level, String way, long intime, long outtime, String mapParamsstr) {

        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        String msg = "检查传参格式是否有误！";

        try {
            if (TextUtils.isEmpty(mapParamsstr)) {
                trackLevelIn(level, way, intime, outtime, new HashMap<String, String>());
            } else {
                HashMap<String, String> params = JSONUtil.json2Object(mapParamsstr, HashMap.class);
                trackLevelIn(level, way, intime, outtime, params);
            }
        } catch (Exception e) {
            LogUtil.print(msg + "\n" + e.getMessage());
            trackLevelIn(level, way, intime, outtime, new HashMap<String, String>());
        }
    }

    /**
     * Same early init check and fallback. The level is passed through unchanged in every branch.
     */
    public void trackLevelDone(boolean isSuccess, String level, String mapParamsstr) {

        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        String msg = "检查传参格式是否有误！";

        try {
            if (TextUtils.isEmpty(mapParamsstr)) {
                trackLevelDone(isSuccess, level, new HashMap<String, String>());
            } else {
                HashMap<String, String> params = JSONUtil.json2Object(mapParamsstr, HashMap.class);
                trackLevelDone(isSuccess, level, params);
            }
        } catch (Exception e) {
            LogUtil.print(msg + "\n" + e.getMessage());
            trackLevelDone(isSuccess, level, new HashMap<String, String>());
        }

    }

    /**
     * Same early init check and fallback. On bad JSON the purchase is still reported, with an
     * empty map.
     */
    public void trackPropPurchase(String propid, String propname, int propnum, String coinid, String coinname, int costcoin, String mapParamsstr) {

        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        String msg = "检查传参格式是否有误！";

        try {
            if (TextUtils.isEmpty(mapParamsstr)) {
                trackPropPurchase(propid, propname, propnum, coinid, coinname, costcoin, new HashMap<String, String>());
            } else {
                HashMap<String, String> params = JSONUtil.json2Object(mapParamsstr, HashMap.class);
                trackPropPurchase(propid, propname, propnum, coinid, coinname, costcoin, params);
            }
        } catch (Exception e) {
            LogUtil.print(msg + "\n" + e.getMessage());
            trackPropPurchase(propid, propname, propnum, coinid, coinname, costcoin, new HashMap<String, String>());
        }

    }

    /**
     * Same early init check and fallback as the other track overloads.
     */
    public void trackPropUse(String propid, String propname, int propnum, String mapParamsstr) {

        if (!isInit) {
            LogUtil.print("PeldeVo not init.");
            return;
        }

        String msg = "检查传参格式是否有误！";

        try {
            if (TextUtils.isEmpty(mapParamsstr)) {
                trackPropUse(propid, propname, propnum, new HashMap<String, String>());
            } else {
                HashMap<String, String> params = JSONUtil.json2Object(mapParamsstr, HashMap.class);
                trackPropUse(propid, propname, propnum, params);
            }
        } catch (Exception e) {
            LogUtil.print(msg + "\n" + e.getMessage());
            trackPropUse(propid, propname, propnum, new HashMap<String, String>());
        }

    }

    /**
     * Null until init has stored it.
     */
    public static String getSignWay() {
        return signWay;
    }

    /**
     * Null until init has stored it.
     */
    public static String getAppId() {
        return appId;
    }

    /**
     * Null until init has stored it.
     */
    public static String getAppKey() {
        return appKey;
    }
}
