/*
 * Answers network questions: whether a network is up and its connectivity type come straight from
 * HttpDownloader, and getNetworkClass is a pure lookup from a TelephonyManager network type to a
 * generation number.
 */
package com.miui.mipub.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.miui.mipub.util.download.HttpDownloader;

/**
 * Network state. The type and availability are HttpDownloader's.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** The active network's ConnectivityManager type, or -1 if there is none. */
    public static int getNetworkType(Context context) {
        return HttpDownloader.getNetworkType(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return HttpDownloader.isNetworkAvailable(context);
    }

    public static boolean isNetworkConnected(Context context) {
        // Gives the same answer as isNetworkAvailable, since both call the same HttpDownloader
        // method.
        return HttpDownloader.isNetworkAvailable(context);
    }

    /** The mobile network class of a TelephonyManager network type: 1 for 2G, 2 for 3G, 3 for 4G, 0 if unknown. */
    public static int getNetworkClass(int networkType) {
        // Constants are grouped by generation. For example, NETWORK_TYPE_HSPAP falls in the second
        // group and returns 2, and IWLAN is counted with LTE as 3.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 1;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 3;
            // NETWORK_TYPE_UNKNOWN and any type not listed above, such as NETWORK_TYPE_NR, end
            // here as 0.
            default:
                return 0;
        }
    }
}
