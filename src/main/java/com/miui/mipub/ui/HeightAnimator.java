package com.miui.mipub.ui;

import android.os.Handler;

/**
 * Animates a height from one value to another over a duration, on the calling thread's looper.
 */
final class HeightAnimator {

    private HeightAnimator() {
    }

    static void animateHeight(int from, int to, long duration, ValueTarget target) {
        // AnimateFloatRunnable moves from its end value toward its start value.
        Handler handler = new Handler();
        handler.post(new AnimateFloatRunnable(duration, to, from, System.currentTimeMillis(), target, handler));
    }
}
