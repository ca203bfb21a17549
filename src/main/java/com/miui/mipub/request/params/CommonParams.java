/*
 * Supplies values shared across requests: an app name, the default locale, a device id and a uuid.
 * The device id and uuid load lazily and are cached in static fields. fillCommonParams adds
 * device, OS, model, network type, app version and timestamp parameters to a MipubRequest.
 */
package com.miui.mipub.request.params;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.request.base.MipubRequest;
import com.miui.mipub.util.DeviceInfo;
import com.miui.mipub.util.NetworkUtils;

import java.util.Locale;

public class CommonParams {
    /**
     * An empty string means not loaded yet. Each getter reloads as long as its field stays empty.
     */
    private static String uuid = "";
    private static String deviceId = "";
    private static String appName = "";

    private CommonParams() {
    }

    public static String getAppName(Context context) {
        if (TextUtils.isEmpty(appName)) {
            appName = "mipay";
        }
        return appName;
    }

    public static String getLocale(Context context) {
        return Locale.getDefault().toString();
    }

    public static String getDeviceId(Context context) {
        // loadDeviceId stores an empty string on failure, so on a device with no id this lookup
        // runs again on every call.
        if (TextUtils.isEmpty(deviceId)) {
            loadDeviceId(context);
        }
        return deviceId;
    }

    public static String getUuid(Context context) {
        if (TextUtils.isEmpty(uuid)) {
            loadUuid(context);
        }
        return uuid;
    }

    private static void loadDeviceId(Context context) {
        String uniqueIdentifier = null;
        try {
            uniqueIdentifier = DeviceInfo.getDeviceId(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(uniqueIdentifier)) {
            uniqueIdentifier = "";
        }
        deviceId = uniqueIdentifier;
    }

    private static void loadUuid(Context context) {
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://miui.yellowpage/uuid"), new String[]{"uuid"}, null, null, null);
        if (cursor != null) {
            try {
                // Takes the first column of the first row. If the provider returns a null cursor
                // or no rows, uuid stays empty and the next getUuid queries again.
                if (cursor.moveToFirst()) {
                    uuid = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
    }

    public static void fillCommonParams(Context context, MipubRequest request) {
        request.addParam("device", DeviceInfo.getDeviceId(context));
        request.addParam("os", DeviceInfo.getOsVersion());
        request.addParam("model", DeviceInfo.getModel());
        request.addParam("networkType", String.valueOf(NetworkUtils.getNetworkType(context)));
        request.addParam("cv", String.valueOf(DeviceInfo.getAppVersionCode(context)));
        // The timestamp is read at fill time, so each request gets its own time value.
        request.addParam("time", String.valueOf(System.currentTimeMillis()));
    }
}
