/*
 * Runs a float animation on a Handler, one run per frame: each run works out a value from the
 * wall-clock time elapsed since startTime and passes it to the target. It then posts itself again,
 * until the value reaches startValue; at that point the target gets startValue and onFinished.
 */
package com.miui.mipub.ui;

import android.os.Handler;

final class AnimateFloatRunnable implements Runnable {
	final long duration;
	final float startValue;
	final float endValue;
	final long startTime;
	final ValueTarget target;
	final Handler handler;

	AnimateFloatRunnable(long aDuration, float aStartValue, float aEndValue, long aStartTime,  ValueTarget aTarget, Handler aHandler) {
		this.duration = aDuration;
		this.startValue = aStartValue;
		this.endValue = aEndValue;
		this.startTime = aStartTime;
		this.target = aTarget;
		this.handler = aHandler;
	}

	public void run() {
		long currentTime = System.currentTimeMillis();
		float value = 0.0F;
		// A zero duration gives startValue at once, so the check below finishes on the first run
		// and the division is never reached.
		if (this.duration == 0L) {
			value = this.startValue;
		} else {
			// Moves linearly from endValue at startTime to startValue once duration ms have
			// passed; e.g. end 0, start 1, duration 200 and 50 ms elapsed give 0 + 1 * 50 / 200 =
			// 0.25.
			value = this.endValue + 
					(this.startValue - this.endValue) * (currentTime - this.startTime) / this.duration;
		}
		if (((this.endValue <= this.startValue) && (value >= this.startValue)) || ((this.endValue > this.startValue) && (value <= this.startValue))) {
			this.target.setValue(this.startValue);
			this.target.onFinished();
		} else {
			this.target.setValue(value);
			this.handler.post(this);
		}
	}
}
