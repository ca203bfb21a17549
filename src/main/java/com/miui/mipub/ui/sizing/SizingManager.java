package com.miui.mipub.ui.sizing;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Keeps the screen's metrics, read once at start-up.
 */
public final class SizingManager {

    private static DisplayMetrics displayMetrics;

    private SizingManager() {
    }

    public static void init(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
    }
}
