package com.miui.mipub.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns a pinch on the message list into text size changes for the listener.
 */
class PinchZoomDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    private final PinchZoomListener listener;
    private ScaleGestureDetector detector;
    private float scaleFactor = 1.0f;

    PinchZoomDetector(PinchZoomListener listener) {
        this.listener = listener;
    }

    float getScaleFactor() {
        return scaleFactor;
    }

    /**
     * True when the event was part of a pinch.
     */
    boolean dispatch(Activity activity, MotionEvent event) {
        if (detector == null) {
            detector = new ScaleGestureDetector(activity, this);
        }
        detector.onTouchEvent(event);
        return detector.isInProgress();
    }

    @Override
    public boolean onScale(ScaleGestureDetector gesture) {
        scaleFactor = gesture.getScaleFactor();
        return listener.canScale(this) && listener.onScale(this);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector gesture) {
        listener.onScaleEnd(this);
    }
}
