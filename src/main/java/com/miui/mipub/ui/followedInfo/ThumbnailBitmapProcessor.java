/*
 * Adapts ContactThumbnailProcessor to the loader's ImageProcessor interface, so followed-list
 * thumbnails are processed by it before they are displayed.
 */
package com.miui.mipub.ui.followedInfo;

import android.graphics.Bitmap;

import com.miui.mipub.MipubApp;
import com.miui.mipub.ui.loader.ImageProcessor;

import miui.yellowpage.ContactThumbnailProcessor;

final class ThumbnailBitmapProcessor implements ImageProcessor{

	    private ContactThumbnailProcessor processor = new ContactThumbnailProcessor(MipubApp.getAppContext());
	    ThumbnailBitmapProcessor()
	    {
	        super();
	    }

	@Override
	public Bitmap process(Bitmap bitmap, int width, int height) {
		// The requested width and height are ignored; the bitmap is passed to
		// ContactThumbnailProcessor as it is.
		return processor.processImage(bitmap);
	}


}
