/*
 * Default thumbnail width and height of 100 dp, converted to pixels once when the class loads.
 */
package com.miui.mipub.task;

import com.miui.mipub.MipubApp;
import com.miui.mipub.util.ImageUtils;

public class ThreadConfig {
    /**
     * The application context must already be available when this class is first used.
     */
    public static final int THUMB_DEFAULT_WIDTH_PIX = ImageUtils.dpToPx(MipubApp.getAppContext(), 100);
    public static final int THUMB_DEFAULT_HEIGHT_PIX = ImageUtils.dpToPx(MipubApp.getAppContext(), 100);

}
