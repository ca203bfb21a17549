/*
 * Holds fixed size limits for images and messages, and lazily caches the screen size. The limits
 * are plain static values. getScreenHeight and getScreenWidth read the display metrics only while
 * the cached value is still 0 or below, and that one read fills both values.
 */
package com.miui.mipub;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.miui.mipub.util.Logger;

public class MipubConfig {
    /**
     * 300 * 1024 = 307200 bytes; ImageHelper reads this once as its compression threshold.
     */
    private static int maxImageSize = 300 * 1024;
    /**
     * 500 * 1024 = 512000 bytes.
     */
    private static int maxMessageSize = 500 * 1024;
    private static String userAgent = "Android-Mms/2.0";
    private static int screenHeight = 0;
    private static int screenWidth = 0;


    /**
     * A limit in pixels, separate from the 2048-pixel bound that ImageHelper applies itself.
     */
    private static int maxImageWidth = 1920;
    private static int maxImageHeight = 1920;

    public static int getMaxMessageSize() {
        Logger.error("MipubConfig", "MmsConfig.getMaxMessageSize(): %d", maxMessageSize);

        return maxMessageSize;
    }

    public static int getMaxImageSize() {
        return maxImageSize;
    }

    public static int getMaxImageWidth() {
        return maxImageWidth;
    }

    public static int getMaxImageHeight() {
        return maxImageHeight;
    }

    public static int getScreenHeight(Context context) {
        if (screenHeight <= 0) {
            initScreenSize(context);
        }
        return screenHeight;
    }

    public static int getScreenWidth(Context context) {
        if (screenWidth <= 0) {
            initScreenSize(context);
        }
        return screenWidth;
    }

    /**
     * Fills height and width together, so whichever getter runs first also caches the other
     * dimension, taken from the default display at the time of that first call.
     */
    private static void initScreenSize(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;
    }

}
