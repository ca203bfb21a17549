/*
 * A fixed adapter of a single image. Any position returns the same data, the count is one and the
 * start is zero. Listeners and changes of position or data are ignored, since nothing ever loads.
 */
package com.miui.mipub.ui.controls.ImageViewer;

import com.miui.mipub.ui.loader.Image;

/**
 * A viewer of one picture: nothing more to load.
 */
public class SimpleOneImageViewDataAdapter implements ImageViewDataAdapter {

    private static final long serialVersionUID = 1L;

    private final ImageViewData data;

    public SimpleOneImageViewDataAdapter(Image image) {
        data = new ImageViewData(image);
    }

    @Override
    public void setDataChangeListener(ImageViewerListener listener) {
        // One picture never changes.
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public ImageViewData getImageViewData(int position) {
        // The position is not checked; every index returns the one picture.
        return data;
    }

    @Override
    public int getStartPosition() {
        return 0;
    }

    @Override
    public void onPositionChanged(int position) {
    }

    @Override
    public boolean hasPendingLoad() {
        return false;
    }

    @Override
    public void onDataChanged() {
    }
}
