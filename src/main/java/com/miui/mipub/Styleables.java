/*
 * Groups attribute resource ids into arrays in the layout that styled-attribute lookups use. Each
 * id's position in its array is its index, so autoSizeAttrs[2] is autoSizeViewRatio.
 */
package com.miui.mipub;

public final class Styleables {


    public static final int[] shrinkableLayoutAttrs = new int[] {
            R.attr.messageAlignStyle
    };
    static {
        listViewAttrs = new int[] {
                R.attr.autoSize,
                R.attr.autoSizeMaxHeight,
                R.attr.autoSizeMaxWidth
        };
        autoSizeAttrs = new int[] {
                R.attr.autoSizeMinHeight,
                R.attr.autoSizeMinWidth,
                R.attr.autoSizeViewRatio
        };
        aspectRatioAttrs = new int[] {
                R.attr.aspectRatio,
                R.attr.sizingStyle
        };
    }

    public static final int[] listViewAttrs;
    public static final int[] aspectRatioAttrs;
    public static final int[] autoSizeAttrs;
}
