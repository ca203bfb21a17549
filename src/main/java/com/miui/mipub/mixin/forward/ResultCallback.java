package com.miui.mipub.mixin.forward;

/**
 * Reports the end of an operation; hasError is true when it failed.
 */
public interface ResultCallback {
    void onResult(boolean hasError);
}
