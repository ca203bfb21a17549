/*
 * Callback contract that reports an offset while it changes and once more when it settles.
 */
package com.miui.mipub.ui.controls;

public interface OffsetListener {
    void onOffsetChanged(int offset);

    void onOffsetSettled(int offset);
}
