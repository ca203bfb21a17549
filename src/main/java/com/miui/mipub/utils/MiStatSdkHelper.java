/*
 * Wraps the statistics SDK so that every call is skipped on international builds, and any
 * exception it throws is caught and printed instead of reaching the caller. start initializes the
 * SDK with the app's identifiers and upload policy. The record methods forward count, calculated
 * and page events.
 */
package com.miui.mipub.utils;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import miui.os.Build;

public class MiStatSdkHelper {
	private static final String TAG = "MiStatSdkHelper";

	/**
	 * Fixed when the class loads, from the build flag; when it is false, every method below
	 * returns without touching the SDK.
	 */
	private static final boolean sEnable = !Build.IS_INTERNATIONAL_BUILD;

	static public void start(final Context context) {
		if (sEnable) {
			final String deviceId = MiStatInterface.getDeviceID(context);
			// The SDK's device id is only logged here and is not used further.
			Log.d(TAG, "the MiStat deviceId is %s", deviceId);
			try {
				MiStatInterface.initialize(context, "YOUR_MISTAT_APP_ID",
						"YOUR_MISTAT_APP_KEY", "com.miui.mipub");
				MiStatInterface.setUploadPolicy(
						1, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static public void recordCountEvent(String category, String event) {
		if (sEnable) {
			try {
				MiStatInterface.recordCountEvent(category, event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static public void recordCalculateEvent(String category, String event,
			long value) {
		if (sEnable) {
			try {
				MiStatInterface.recordCalculateEvent(category, event, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static public void recordPageEnd() {
		if (sEnable) {
			try {
				MiStatInterface.recordPageEnd();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static public void recordPageStart(final Activity activity,
			final String pageName) {
		if (sEnable) {
			try {
				MiStatInterface.recordPageStart(activity, pageName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Records two count events under the same category: a fixed detail-open event, then one named
     * by the caller's action.
     */
    static public void recordOpenYPDetail(final String actionName) {
        recordCountEvent("category_click", "open_yellowpage_detail");
        recordCountEvent("category_click", actionName);
    }
}
