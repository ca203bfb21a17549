/*
 * Wraps the MiStatInterface statistics SDK so that recording is off on international builds and
 * SDK exceptions never reach callers. startStat initializes the SDK and is called from
 * MipubApp.onCreate. Every record method checks statEnabled first, then prints and swallows any
 * Exception the SDK throws.
 */
package com.miui.mipub.util;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mistatistic.sdk.URLStatsRecorder;

import miui.os.Build;

public class StatHelper {

    private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_KEY = "YOUR_APP_KEY";

    private static final String CHANNEL = "com.miui.mipub";
    /**
     * Fixed at class load; when false, every method here returns without touching the SDK.
     */
    private static final boolean statEnabled = !Build.IS_INTERNATIONAL_BUILD;


    public static void startStat(Context context) {

        if (statEnabled) {
            // Read before initialize and used only for the debug log.
            String deviceId = MiStatInterface.getDeviceID(context);
            Logger.debug("MiStatSdkHelper", "the MiStat deviceId is %s", deviceId);
            try {
                MiStatInterface.initialize(context, APP_ID, APP_KEY, CHANNEL);
                URLStatsRecorder.enableAutoRecord();
                MiStatInterface.setUploadPolicy(1, 0L);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    public static void recordCountEvent(String category, String key) {
        if (statEnabled) {
            try {
                MiStatInterface.recordCountEvent(category, key);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void recordCalculateEvent(String category, String key, long count) {
        if (statEnabled) {
            try {
                MiStatInterface.recordCalculateEvent(category, key, count);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void recordPageEnd() {
        if (statEnabled) {
            try {
                MiStatInterface.recordPageEnd();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void recordPageStart(Activity context, String className) {
        if (statEnabled) {
            try {
                MiStatInterface.recordPageStart(context, className);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records two count events under category_click, first a fixed key and then the category
     * itself as the key, so each click raises both counters.
     */
    public static void recordCategoryClick(String category) {
        recordCountEvent("category_click", "open_yellowpage_detail");
        recordCountEvent("category_click", category);
    }
}
