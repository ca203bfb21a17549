/*
 * Animates a float linearly from startValue to endValue over duration milliseconds, with no timer.
 * It repeatedly posts one runnable to a Handler on the calling thread. Each run reports the
 * current value through onFrame, and the last run reports exactly endValue and then calls onEnd.
 */
package com.miui.mipub.ui;

import android.os.Handler;

public class LinearAnimator {
    public static void start(final float startValue, final float endValue, final long duration,
            final FrameHandler frameHandler) {

        final long startTime = System.currentTimeMillis();
        // new Handler() binds to the calling thread's Looper, so start must be called on a thread
        // that has one; all frames run there.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                float value;
                // A zero duration avoids dividing by zero, jumps straight to endValue and ends on
                // the first frame.
                if (duration == 0) {
                    value = endValue;
                } else {
                    // Example: start 0, end 100, duration 200; a frame 50 ms after start yields 0
                    // + 100 * 50 / 200 = 25.
                    value = startValue + (endValue - startValue) * (time - startTime) / duration;
                }

                // The check depends on direction, so overshoot is caught for both rising and
                // falling ranges, and the last frame is clamped to endValue.
                if ((startValue <= endValue && value >= endValue) ||
                    (startValue > endValue && value <= endValue)) {
                    frameHandler.onFrame(endValue);
                    frameHandler.onEnd();
                } else {
                    frameHandler.onFrame(value);
                    // Reposting right away runs frames as often as the looper allows, not at a
                    // fixed rate.
                    handler.post(this);
                }
            }
        });
    }

    public interface FrameHandler {
        public void onFrame(float value);
        public void onEnd();
    }
}
