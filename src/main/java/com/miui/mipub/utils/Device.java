/*
 * Supplies per-device values: a lasting random device id, the app's version code, and the root
 * paths for stored and cached images. The version code and both paths are kept in static fields
 * after the first successful lookup, so later calls skip the package manager and storage queries.
 * The id is looked up in shared preferences, then in system settings, and is generated only when
 * both are empty.
 */
package com.miui.mipub.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.xiaomi.accountsdk.utils.CloudCoder;

import java.io.File;

public class Device {
    private static final String TAG = "Device";

    /**
     * Null or zero means not yet resolved; each getter fills its field on the first call and
     * returns the kept value afterwards.
     */
    private static String sImageFilesPath = null;
    private static String sImageCachePath = null;
    private static int sVersionCode = 0;

    public static String getDeviceId(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceId = sp.getString("pref_mipub_random_device_id", "");
        // Whatever value is found in system settings or newly generated is written back to
        // preferences only, so later calls return from the first lookup.
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = Settings.System.getString(context.getContentResolver(),
                    "pref_mipub_random_device_id");
            if (TextUtils.isEmpty(deviceId)) {
                // A new id is a hashed random 15-character string, so a different id appears if
                // both preferences and the setting are cleared.
                deviceId = CloudCoder.hashDeviceInfo(Coder.randomString(15));
                Log.d(TAG, "The random device id is %s", deviceId);
            }
            sp.edit().putString("pref_mipub_random_device_id", deviceId).commit();
        }
        return deviceId;
    }

    public static int getMipubVersionCode(final Context context) {
        // Only a positive kept value counts as resolved; a zero version code is read again on
        // every call.
        if (sVersionCode > 0) {
            return sVersionCode;
        }
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sVersionCode = info.versionCode;
        return sVersionCode;
    }

    public static String getLocalImageRootPath(Context context) {
        // External app storage is preferred; if that call throws or returns null, internal app
        // storage is used instead. Either way "/media" is appended, and the directory is not
        // created here.
        if (TextUtils.isEmpty(sImageFilesPath)) {
            File dir = null;
            try {
                dir = context.getExternalFilesDir(null);
            } catch (Exception e) {
                Log.d(TAG, "getExternalFilesDir failed...", e);
            }
            if (dir == null) {
                Log.e(TAG, "can not find sdcard files dir");
                dir = context.getFilesDir();
            }
            sImageFilesPath = dir.getAbsolutePath() + "/media";
        }
        return sImageFilesPath;
    }

    public static String getImageCacheDir(Context context) {
        // Same fallback as the image root path, but using the external and internal cache
        // directories.
        if (TextUtils.isEmpty(sImageCachePath)) {
            File dir = null;
            try {
                dir = context.getExternalCacheDir();
            } catch (Exception e) {
                Log.d(TAG, "getExternalCacheDir failed...", e);
            }
            if (dir == null) {
                Log.e(TAG, "can not find sdcard cache dir");
                dir = context.getCacheDir();
            }
            sImageCachePath = dir.getAbsolutePath() + "/media";
        }
        return sImageCachePath;
    }
}
