package com.miui.mipub.ui.controls.ImageViewer;

import java.io.Serializable;

/**
 * The pictures the viewer shows, handed to it in an intent.
 */
public interface ImageViewDataAdapter extends Serializable {

    void setDataChangeListener(ImageViewerListener listener);

    int getCount();

    ImageViewData getImageViewData(int position);

    int getStartPosition();

    void onPositionChanged(int position);

    boolean hasPendingLoad();

    void onDataChanged();
}
