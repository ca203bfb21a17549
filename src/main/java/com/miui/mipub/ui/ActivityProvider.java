/*
 * Lets the shared text-size holder push a new text size to an activity.
 */
package com.miui.mipub.ui;

public interface ActivityProvider {
    void setTextSize(float f);
}
