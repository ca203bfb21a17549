/*
 * Defines a one-method callback that signals some work has finished.
 */
package com.miui.mipub.util;

public interface DoneCallback {
    public void onDone();
}
