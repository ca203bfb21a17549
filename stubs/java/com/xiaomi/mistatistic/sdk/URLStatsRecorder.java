// Stand-in for the vendor statistics SDK's URL recorder.
package com.xiaomi.mistatistic.sdk;

public class URLStatsRecorder {

    public static void enableAutoRecord() {
    }
}
