/*
 * Callback that receives the body text size chosen by a pinch gesture.
 */
package com.miui.mipub.ui;

public interface IMipubTextSizeAdjustHost {
    public void setTextSize(float ts);
}
