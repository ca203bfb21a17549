package com.miui.mipub.ui.controls.ImageViewer;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * A picture shown by the viewer, by its file path.
 */
public class ImageInfo {

    /** The largest picture decoded, in pixels. */
    private static final int MAX_PIXELS = 2048 * 2048;

    public final String mPath;

    public ImageInfo(String path) {
        mPath = path;
    }

    public Drawable getDefaultDrawable() {
        Bitmap bitmap = BitmapDecoder.decodeFile(mPath, MAX_PIXELS);
        return bitmap == null ? null : new BitmapDrawable(bitmap);
    }
}
