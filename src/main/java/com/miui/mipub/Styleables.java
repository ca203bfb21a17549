package com.miui.mipub;

public final class Styleables {


    public static final int[] attrsGroupFour = new int[] {
            R.attr.messageAlignStyle
    };
    static {
        // A static initializer may assign the blank finals declared further down. Reading them
        // before their declaration would not compile.
        attrsGroupOne = new int[] {
                R.attr.autoSize,
                R.attr.autoSizeMaxHeight,
                R.attr.autoSizeMaxWidth
        };
        attrsGroupTwo = new int[] {
                R.attr.autoSizeMinHeight,
                R.attr.autoSizeMinWidth,
                R.attr.autoSizeViewRatio
        };
        attrsGroupThree = new int[] {
                R.attr.aspectRatio,
                R.attr.sizingStyle
        };
    }

    public static final int[] attrsGroupOne;
    public static final int[] attrsGroupThree;
    public static final int[] attrsGroupTwo;
}
