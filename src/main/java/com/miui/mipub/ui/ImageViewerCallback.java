/*
 * Implements ImageViewerListener and only holds the gallery adapter and image activity it was
 * created with; it declares no methods of its own.
 */
package com.miui.mipub.ui;

import com.miui.mipub.ui.controls.ImageViewer.ImageViewerListener;

class ImageViewerCallback implements ImageViewerListener {
    final ImageGalleryAdapter binding;
    final ImageViewActivity activity;

    ImageViewerCallback(ImageGalleryAdapter binding, ImageViewActivity activity) {
        this.binding = binding;
        this.activity = activity;
    }
}
