/*
 * Callback for a change in bound state, with an accompanying integer error code.
 */
package com.miui.mipub.mixin.forward;

public interface StateListener {
    void onStateChanged(boolean bound, int errorCode);
}
