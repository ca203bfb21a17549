// Stand-in for the vendor statistics SDK: keeps the events in memory.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.provider.Settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MiStatInterface {

    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void initialize(Context context, String appId, String appKey, String channel) {
        EVENTS.add("initialize " + appId);
    }

    /**
     * Both arguments are ignored here; the real statistics SDK uses them to choose when recorded
     * events are uploaded.
     */
    public static void setUploadPolicy(int policy, long interval) {
    }

    public static void recordCountEvent(String category, String key) {
        EVENTS.add("count " + category + " " + key);
    }

    public static void recordCalculateEvent(String category, String key, long value) {
        EVENTS.add("calculate " + category + " " + key + " " + value);
    }

    public static void recordPageStart(Context context, String page) {
        EVENTS.add("page start " + page);
    }

    public static void recordPageEnd() {
        EVENTS.add("page end");
    }
}
