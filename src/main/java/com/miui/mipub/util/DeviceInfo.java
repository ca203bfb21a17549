/*
 * Gives device and app facts used in requests and local storage: the version code, a hashed device
 * id, build strings and media directories. Each lookup caches its first result, either in a static
 * field or in default shared preferences, so later calls return that value without asking the
 * system again.
 */
package com.miui.mipub.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.xiaomi.accountsdk.utils.CloudCoder;

import java.io.File;

import miui.telephony.CloudTelephonyManager;

public class DeviceInfo {

    /**
     * 0 means not yet looked up; any positive version code is returned from this cache.
     */
    private static int appVersionCode = 0;
    /**
     * Cached absolute paths; null or empty means not yet resolved.
     */
    private static String mediaDirPath;
    private static String mediaCacheDirPath;

    public static int getAppVersionCode(Context context) {
        if (appVersionCode > 0) {
            return appVersionCode;
        } else {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            appVersionCode = packageInfo.versionCode;
            return appVersionCode;
        }

    }

    public static String getDeviceId(Context context) {
        SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty stored value counts as missing, so a new hash is computed and stored.
        String deviceId = sprefs.getString("pref_common_device_id", "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = CloudCoder.hashDeviceInfo(CloudTelephonyManager.getDeviceIdQuietly(context));
            // commit writes synchronously, so the id is persisted before this call returns and
            // every later call reads the same value.
            sprefs.edit().putString("pref_common_device_id", deviceId).commit();
            Logger.debug("Device", "The common device id is %s", deviceId);
        }
        return deviceId;
    }

    public static String getOsVersion() {
        // Returns the build's incremental value, not the release version name.
        return Build.VERSION.INCREMENTAL;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Prefers the app's external files directory and falls back to internal storage when that is
     * unavailable or throws; the returned path ends in /media and is not created here.
     */
    public static String getMediaDir(Context context) {
        if (TextUtils.isEmpty(mediaDirPath)) {
            File mediaDir = null;
            try {
                mediaDir = context.getExternalFilesDir(null);
            } catch (Exception e) {
                Logger.debug("Device", "getExternalFilesDir failed...", e);
            }
            if (mediaDir == null) {
                Logger.error("Device", "can not find sdcard files dir");
                mediaDir = context.getFilesDir();
            }
            mediaDirPath = mediaDir.getAbsolutePath() + "/media";
        }
        return mediaDirPath;
    }

    /**
     * Uses the same fallback as getMediaDir, but over the cache directories, and keeps its own
     * cached path.
     */
    public static String getMediaCacheDir(Context context) {
        if (TextUtils.isEmpty(mediaCacheDirPath)) {
            File cacheDir = null;
            try {
                cacheDir = context.getExternalCacheDir();
            } catch (Exception e) {
                Logger.debug("Device", "getExternalCacheDir failed...", e);
            }
            if (cacheDir == null) {
                Logger.error("Device", "can not find sdcard cache dir");
                cacheDir = context.getCacheDir();
            }
            mediaCacheDirPath = cacheDir.getAbsolutePath() + "/media";
        }
        return mediaCacheDirPath;
    }
}
