package com.miui.mipub.ui;

/**
 * Receives float updates through setValue, and onFinished once the last value is set.
 */
public interface ValueTarget {
    void onFinished();

    void setValue(float f);
}
