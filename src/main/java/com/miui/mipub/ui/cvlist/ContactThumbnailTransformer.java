/*
 * Image processor that passes each loaded bitmap through a contact thumbnail processor built on
 * the application context. The requested width and height are not used.
 */
package com.miui.mipub.ui.cvlist;

import android.graphics.Bitmap;

import com.miui.mipub.MipubApp;
import com.miui.mipub.ui.loader.ImageProcessor;

import miui.yellowpage.ContactThumbnailProcessor;

final class ContactThumbnailTransformer implements ImageProcessor {
    private ContactThumbnailProcessor thumbnailProcessor = new ContactThumbnailProcessor(MipubApp.getAppContext());

    @Override
    public Bitmap process(Bitmap bitmap, int width, int height) {
        return this.thumbnailProcessor.processImage(bitmap);
    }
}
