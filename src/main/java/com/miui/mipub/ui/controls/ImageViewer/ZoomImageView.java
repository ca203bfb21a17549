package com.miui.mipub.ui.controls.ImageViewer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Shows one picture fitted to the view's width; a picture taller than the view can be scrolled
 * vertically.
 */
public class ZoomImageView extends ImageView {

    public ImageInfo imageInfo;
    public boolean fullSizeLoaded;
    public ImageLoadCallback gestureListener;
    private float offsetY;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** Without scaling up, a small picture is shown at its own size. */
    public void setNoScaleUp(boolean noScaleUp) {
        setScaleType(noScaleUp ? ScaleType.CENTER_INSIDE : ScaleType.FIT_CENTER);
    }

    /** Shows the drawable unless the one shown is larger. */
    public void setImageIfNotSmaller(Drawable drawable) {
        Drawable current = getDrawable();
        if (current == null || drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight()
                >= current.getIntrinsicWidth() * current.getIntrinsicHeight()) {
            setImageDrawable(drawable);
        }
    }

    private float contentHeight() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
            return 0;
        }
        return drawable.getIntrinsicHeight() * (float) getWidth() / drawable.getIntrinsicWidth();
    }

    private float overflow() {
        return Math.max(0, contentHeight() - getHeight());
    }

    /** Whether scrolling by the offset keeps the picture within its edges. */
    public boolean canScrollByOffset(float offset) {
        float next = offsetY - offset;
        return next >= 0 && next <= overflow();
    }

    public void scrollBy(float dx, float dy) {
        offsetY = Math.max(0, Math.min(overflow(), offsetY - dy));
        setTranslationY(-offsetY);
    }

    public boolean hasTopOverflow() {
        return offsetY > 0;
    }

    public float getTopEdge() {
        return offsetY;
    }

    public boolean hasBottomOverflow() {
        return offsetY < overflow();
    }

    public float getBottomOverflow() {
        return overflow() - offsetY;
    }
}
