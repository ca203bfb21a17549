/*
 * Holds one loader image; being Serializable, it travels with the viewer's adapter, so its image
 * field has to serialize too.
 */
package com.miui.mipub.ui.controls.ImageViewer;

import com.miui.mipub.ui.loader.Image;

import java.io.Serializable;

/**
 * One picture of the viewer.
 */
public class ImageViewData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Image image;

    public ImageViewData(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }
}
