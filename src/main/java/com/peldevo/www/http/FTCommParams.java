/*
 * Builds the common-parameter JSON that FTDHttpAgency puts under "common" in each request body:
 * app id, SDK versions, package name and version, and a device block. The text is rebuilt on each
 * call from PELDEVOLogical's static context and settings, so those must be set first. The device
 * id is read from shared preferences and created only when none is stored.
 */
package com.peldevo.www.http;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.peldevo.www.logical.PELDEVOLogical;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 每个请求都带的公共参数
 */
public class FTCommParams {

    public static final String SDK_VERSION = "1.0.0";

    private static FTCommParams mInstance;

    /**
     * Lazy singleton. Synchronized so that two threads cannot create two instances.
     */
    public static synchronized FTCommParams getInstance() {
        if (mInstance == null) {
            mInstance = new FTCommParams();
        }
        return mInstance;
    }

    /**
     * 公共参数的JSON文本，每次调用时由PELDEVOLogical.appContext重新生成
     */
    public String getParams() {
        JSONObject root = new JSONObject();
        try {
            Application context = PELDEVOLogical.appContext;
            root.put("appid", PELDEVOLogical.getAppId());
            root.put("sdkver", SDK_VERSION);
            // putOpt skips the key when the value is null, so "unitysdkver" appears only after
            // setUnitySDKVer has supplied a version.
            root.putOpt("unitysdkver", PELDEVOLogical.getUnitySDKVer());

            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            JSONObject app = new JSONObject();
            app.put("package", context.getPackageName());
            app.put("vername", info.versionName);
            app.put("vercode", info.versionCode);
            root.put("app", app);

            JSONObject device = new JSONObject();
            device.put("deviceid", getDeviceId());
            device.put("brand", Build.BRAND);
            device.put("model", Build.MODEL);
            device.put("os", "android");
            device.put("osver", Build.VERSION.RELEASE);
            device.put("lang", Locale.getDefault().getLanguage());
            root.put("device", device);
        } catch (Exception e) {
            // A failure such as an unknown package is only printed. The keys put so far are still
            // returned, so the request goes out with partial common params.
            e.printStackTrace();
        }
        return root.toString();
    }

    // 首次使用时生成UUID并保存
    private static synchronized String getDeviceId() {
        String deviceId = (String) PELDEVOLogical.mSharedPreferencesHelper.getSharedPreference("deviceid", "");
        // An empty default means no id is stored yet. The new UUID is saved so later calls and
        // later requests reuse it.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            PELDEVOLogical.mSharedPreferencesHelper.put("deviceid", deviceId);
        }
        return deviceId;
    }
}
