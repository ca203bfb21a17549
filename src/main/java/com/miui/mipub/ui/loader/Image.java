/*
 * Image media whose placeholders and decoded bitmaps pass through an optional ImageProcessor
 * before MediaLoader shows them.
 */
package com.miui.mipub.ui.loader;

import android.graphics.Bitmap;

/**
 * @Description: the image instance.
 */
public class Image extends Media {

    protected ImageProcessor mImageProcessor;

    public Image(String pathOrUrl, String mimeType, boolean isCloud) {
        super(pathOrUrl, mimeType, isCloud);
    }

    /**
     * Without a processor the bitmap is returned unchanged; with one, the processor gets 0 for
     * both requested sizes.
     */
    public Bitmap proccessImage(Bitmap bitmap) {
        return mImageProcessor != null ? mImageProcessor.process(bitmap, 0, 0) : bitmap;
    }

    public void setImageProcessor(ImageProcessor mImageProcessor) {
        this.mImageProcessor = mImageProcessor;
    }

}
