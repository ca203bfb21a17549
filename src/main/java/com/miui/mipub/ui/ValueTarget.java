package com.miui.mipub.ui;

/**
 * Receives float updates through setValue; reset is a separate call.
 */
public interface ValueTarget {
    void reset();

    void setValue(float f);
}
