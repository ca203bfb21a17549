package com.miui.mipub.ui.loader;

import android.graphics.Bitmap;

/**
 * @Description: the ImageProcessor, handle the image before display.
 */
public interface ImageProcessor {

    /**
     * Processes the image Bitmap object.
     * @param bitmap the original Bitmap object.
     * @param width the request width.
     * @param height the request height.
     * @return Bitmap the changed Bitmap.
     */
    public Bitmap process(Bitmap bitmap, int width, int height);
}
