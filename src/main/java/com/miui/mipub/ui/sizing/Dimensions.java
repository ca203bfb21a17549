/*
 * Read-only contract for a labelled rectangle with a width, a height, and left and top insets.
 */
package com.miui.mipub.ui.sizing;

public interface Dimensions {

    int getHeight();

    String getLabel();

    int getLeftInset();

    int getTopInset();

    int getWidth();

}
