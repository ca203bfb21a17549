/*
 * Exposes a layout's width, height, text and image heights, and type description.
 */
package com.miui.mipub.ui.layout;

public interface LayoutParameters {
    int getWidth();

    int getHeight();

    String getTypeDescription();

    int getTextHeight();

    int getImageHeight();
}
