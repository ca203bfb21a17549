/*
 * The thumbnail defaults are computed from 100 dip when the nested class loads, which calls
 * MipubApp.getApp, so MipubApp.onCreate must run first.
 */
package com.miui.mipub.base;

import com.miui.mipub.MipubApp;
import com.miui.mipub.utils.UiUtils;

public final class MipubConstants {

    public static class Value {
        public final static int THUMB_DEFAULT_WIDTH_PIX = UiUtils.getPixFromDip(
                MipubApp.getApp(), 100);

        public final static int THUMB_DEFAULT_HEIGHT_PIX = UiUtils.getPixFromDip(
                MipubApp.getApp(), 100);

    }
}
