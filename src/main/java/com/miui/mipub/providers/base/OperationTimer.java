/*
 * Measures wall-clock time from construction. Each call to logIfSlow logs an error once at least
 * 1000 ms have passed, always measured from the same start.
 */
package com.miui.mipub.providers.base;

import com.miui.mipub.util.Logger;

public class OperationTimer {

	private long mStartTime;

	private String operationName;

	public OperationTimer(String operationName) {
		mStartTime = System.currentTimeMillis();
		this.operationName = operationName;
	}

	public void logIfSlow() {
		// Uses currentTimeMillis, so a clock change between the two reads skews the delta.
		long timeDelta = System.currentTimeMillis() - mStartTime;
		if (timeDelta >= 1000) {
			Logger.e("DatabaseUtils", String.format(
					"Operation %s takes over %d ms.", operationName, timeDelta));
		}
	}
}
