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
 * Gallery adapter over an ImageViewDataAdapter, loading each position's image at most once.
 */
class ImageGalleryAdapter extends BaseAdapter {
    final ImageViewActivity activity;
    private final Context context;
    private ImageViewDataAdapter dataAdapter;
    private boolean[] loaded;

    public ImageGalleryAdapter(ImageViewActivity imageViewActivity, Context context, ImageViewDataAdapter imageViewDataAdapter) {
        this.activity = imageViewActivity;
        this.context = context;
        this.dataAdapter = imageViewDataAdapter;
        this.dataAdapter.setDataChangeListener(new ImageViewerCallback(this, imageViewActivity));
        // Sized from the count at construction, so positions given to getView must stay below it.
        this.loaded = new boolean[this.dataAdapter.getCount()];
    }

    public int getCount() {
        return this.dataAdapter.getCount();
    }

    /**
     * No item objects are exposed; the position itself serves as the id.
     */
    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return (long) i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        // Only freshly created views load. A recycled view is returned as is.
        if (view == null) {
            view = new ZoomImageView(this.context);
            if (!this.loaded[i]) {
                ImageViewData imageViewData = this.dataAdapter.getImageViewData(i);
                // Weak references let the activity reach loaded views without keeping them alive.
                this.activity.viewReferences.add(new WeakReference<>((ZoomImageView) view));
                this.activity.loadImageInto((ZoomImageView) view, imageViewData);
                this.loaded[i] = true;
            }
        }
        return view;
    }

    public int getStartPosition() {
        return this.dataAdapter.getStartPosition();
    }

    public void onPositionChanged(int i) {
        this.dataAdapter.onPositionChanged(i);
    }

    /**
     * Signals a data change only when a load is pending.
     */
    public void flushPendingLoad() {
        if (this.dataAdapter.hasPendingLoad()) {
            this.dataAdapter.onDataChanged();
        }
    }
}
