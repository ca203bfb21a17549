package com.miui.mipub.ui;

import com.miui.mipub.ui.controls.ImageViewer;

/**
 * Stores the adapter and activity, but overrides no listener methods itself.
 */
class ImageViewerCallback implements ImageViewer.ImageViewerListener {
    final ImageGalleryAdapter binding;
    final ImageViewActivity activity;

    ImageViewerCallback(ImageGalleryAdapter binding, ImageViewActivity activity) {
        this.binding = binding;
        this.activity = activity;
    }
}
