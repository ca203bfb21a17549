/*
 * A lazily created singleton built on the application context that keeps the message body text
 * size tied to the system font scale. On creation, and again whenever the font_scale setting
 * changes, it stores the default size times the font scale into MessageUtils. When
 * Build.IS_CM_CUSTOMIZATION is set, it also builds a ScaleDetector bounded by two dimensions.
 * dispatchTouchEvent feeds that detector, and size changes are passed to the current host.
 */
package com.miui.mipub.ui;

import android.app.Activity;
import android.content.ContextWrapper;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;

import com.miui.mipub.MipubApp;

import miui.os.Build;

public class MipubTextSizeAdjust extends ContextWrapper {
    private static MipubTextSizeAdjust mInstance;
    private IMipubTextSizeAdjustHost mHost;
    private ContentObserver mObserver;
    private ScaleDetector.SimpleOnScaleListener mListener;
    private ScaleDetector mScaleDetector;
    private Activity mActivity;
    private float mTextSize;
    private float mDefaultTextSize;
    /**
     * The ContentObserver's Handler binds to the looper of the thread that makes the first call,
     * so font-scale changes are handled on that thread.
     */
    public static MipubTextSizeAdjust getInstance() {
        if (mInstance == null) {
            mInstance = new MipubTextSizeAdjust();
        }
        return mInstance;
    }

    /**
     * Acts only when the given host is the current one, and only drops the host reference; the
     * observer stays registered.
     */
    public static void clear(IMipubTextSizeAdjustHost object) {
        if (mInstance != null && mInstance.mHost == object) {
            mInstance.unInit();
        }
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returns false when no detector exists, as on builds without the customization, or when
        // no activity is set.
        if (this.mScaleDetector == null || this.mActivity == null) {
            return false;
        }
        return this.mScaleDetector.onTouchEvent(this.mActivity, ev);
    }

    private MipubTextSizeAdjust() {
        super(MipubApp.getApp().getApplicationContext());
        // Only this build flag creates a listener and detector; otherwise pinch scaling is never
        // active.
        if (Build.IS_CM_CUSTOMIZATION) {
            this.mListener = new MipubOnScaleListener(this.getResources().getDimension(2131361828), this.getResources().getDimension(2131361829));
            this.mScaleDetector = new ScaleDetector(this.mListener);
        }
        this.mDefaultTextSize = this.getResources().getDimension(2131361850);

        setTextSizeBySysFS();
        // Runs on every font_scale change, so the size stored in MessageUtils always follows the
        // latest system setting.
        this.mObserver = new ContentObserver(new Handler()) {

            @Override
            public void onChange(boolean selfChange) {
                setTextSizeBySysFS();
            }

        };
        // notifyForDescendants is false, so only changes to this exact settings uri are observed.
        this.getContentResolver().registerContentObserver(Settings.System.getUriFor("font_scale"), false, this.mObserver);
    }
    protected void finalize(){
        this.getContentResolver().unregisterContentObserver(this.mObserver);
    }

    private void setTextSizeBySysFS() {
        float fontScale = this.getResources().getConfiguration().fontScale;
        // A scale of 0 is treated as 1. Example: a default size of 16 with scale 1.15 stores 18.4.
        if (fontScale == 0) fontScale = 1;
        float size = this.mDefaultTextSize * fontScale;
        MessageUtils.setTextSize(size);
    }
    private void unInit() {
        this.mHost = null;
    }

    public class MipubOnScaleListener extends ScaleDetector.SimpleOnScaleListener {

        public MipubOnScaleListener(float min, float max) {
            super(min, max);
        }

        @Override
        protected void performChangeText(float textsize) {
            // Reports only real changes. mTextSize starts at 0, so the first size from the gesture
            // always reaches the host when one is set.
            if (MipubTextSizeAdjust.this.mTextSize != textsize) {
                MipubTextSizeAdjust.this.mTextSize = textsize;
                if (MipubTextSizeAdjust.this.mHost != null) {
                    MipubTextSizeAdjust.this.mHost.setTextSize(textsize);
                }
            }
        }
    }
}
