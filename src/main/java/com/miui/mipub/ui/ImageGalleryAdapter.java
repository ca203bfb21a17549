/*
 * Shows the images of an ImageViewDataAdapter in a gallery of zoomable views. Count and start
 * position come from the data adapter. A callback registered at construction forwards its data
 * changes, and position changes go back to it. Each view handed out is recorded weakly on the
 * activity, and the activity loads the picture into it.
 */
package com.miui.mipub.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miui.mipub.ui.controls.ImageViewer.ImageViewData;
import com.miui.mipub.ui.controls.ImageViewer.ImageViewDataAdapter;
import com.miui.mipub.ui.controls.ImageViewer.ZoomImageView;

import java.lang.ref.WeakReference;

/**
 * Gallery adapter over an ImageViewDataAdapter; each view it returns is loaded with its position's
 * image.
 */
class ImageGalleryAdapter extends BaseAdapter {
    final ImageViewActivity activity;
    private final Context context;
    private ImageViewDataAdapter dataAdapter;

    public ImageGalleryAdapter(ImageViewActivity imageViewActivity, Context context, ImageViewDataAdapter imageViewDataAdapter) {
        this.activity = imageViewActivity;
        this.context = context;
        this.dataAdapter = imageViewDataAdapter;
        // The listener is registered here, so one data adapter should back only one gallery
        // adapter at a time.
        this.dataAdapter.setDataChangeListener(new ImageViewerCallback(this, imageViewActivity));
    }

    public int getCount() {
        return this.dataAdapter.getCount();
    }

    /**
     * No item object is exposed, and the item id is simply the position.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        // A new view and a recycled one both load the picture of this position.
        if (view == null) {
            view = new ZoomImageView(this.context);
        }
        ImageViewData imageViewData = this.dataAdapter.getImageViewData(position);
        // A weak reference lets the activity track views without keeping recycled ones alive. A
        // recycled view is added again each time it is reused.
        this.activity.viewReferences.add(new WeakReference<>((ZoomImageView) view));
        this.activity.loadImageInto((ZoomImageView) view, imageViewData);
        return view;
    }

    public int getStartPosition() {
        return this.dataAdapter.getStartPosition();
    }

    public void onPositionChanged(int position) {
        this.dataAdapter.onPositionChanged(position);
    }

    /**
     * The data-changed callback fires only when the data adapter reports a pending load.
     */
    public void flushPendingLoad() {
        if (this.dataAdapter.hasPendingLoad()) {
            this.dataAdapter.onDataChanged();
        }
    }
}
