/*
 * Declares a callback that receives a loaded drawable with its uri.
 */
package com.miui.mipub.ui.controls.ImageViewer;

import android.graphics.drawable.Drawable;

public interface ImageLoadCallback
{
    void onImageLoaded(String uri, Drawable drawable);
}
