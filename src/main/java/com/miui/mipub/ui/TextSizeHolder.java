/*
 * A lazy process-wide holder for the message body text size. Its context is the application
 * context. The size is the body dimension times the system font scale. A content observer on the
 * font_scale setting recomputes it. On CM-customized builds a pinch detector, driven by a
 * controller bounded by min and max font dimensions, handles touch events for the current activity
 * provider.
 */
package com.miui.mipub.ui;

import android.app.Activity;
import android.content.ContextWrapper;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;

import com.miui.mipub.MipubApp;
import com.miui.mipub.R;

import miui.os.Build;

public class TextSizeHolder extends ContextWrapper {
    private static TextSizeHolder instance;
    ActivityProvider activityProvider;
    private float baseTextSize;
    private PinchZoomDetector pinchDetector;
    private ContentObserver mObserver;
    private ZoomScaleListener zoomListener;
    float textSize;

    /**
     * Created on first use, and then shared by every caller.
     */
    public static TextSizeHolder getInstance() {
        if (instance == null) {
            instance = new TextSizeHolder();
        }
        return instance;
    }

    public static void release(ActivityProvider target) {
        // Only the current provider can clear itself, so a closing activity cannot drop one that
        // has replaced it.
        if (instance != null && instance.activityProvider == target) {
            instance.clearProvider();
        }
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returns false on builds without the pinch detector, or when no provider is set.
        if (this.pinchDetector == null || this.activityProvider == null) {
            return false;
        }
        // The provider is cast to Activity, so any provider set here must be an activity.
        return this.pinchDetector.dispatch((Activity) this.activityProvider, event);
    }

    private TextSizeHolder() {
        super(MipubApp.getAppContext().getApplicationContext());
        if (Build.IS_CM_CUSTOMIZATION) {
            this.zoomListener = new TextSizeController(this, getResources().getDimension(R.dimen.min_scale_font_size), getResources().getDimension(R.dimen.max_scale_font_size));
            this.pinchDetector = new PinchZoomDetector(this.zoomListener);
        }
        this.baseTextSize = getResources().getDimension(R.dimen.message_body_text_font_size);
        updateTextSize();
        this.mObserver = new TextSizeObserver(this, new Handler());
        // Registered after the first size update, so later font_scale changes refresh the size
        // through the observer.
        getContentResolver().registerContentObserver(Settings.System.getUriFor("font_scale"), false, this.mObserver);
    }

    private void clearProvider() {
        this.activityProvider = null;
    }

    protected void finalize() {
        // The observer is removed only when the holder is finalized.
        getContentResolver().unregisterContentObserver(this.mObserver);
    }

    final void updateTextSize() {
        float f = getResources().getConfiguration().fontScale;
        // A scale of 0 counts as 1. For example, a 16 base with scale 1.15 gives 18.4, and with
        // scale 0 gives 16.
        if (f == 0.0f) {
            f = 1.0f;
        }
        ActivityUtils.setTextSize(this.baseTextSize * f);
    }
}
