package com.miui.mipub.ui.controls.ImageViewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * Pages through the viewer's pictures. A vertical fling scrolls a tall picture; the interceptor,
 * when ready, lets a tap through to the item click.
 */
public class ImageNavigatorView extends Gallery {

    double flingOffset;
    boolean flinging;
    ZoomImageView currentView;
    private ReadyCheckable interceptor;

    public ImageNavigatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSpacing(0);
    }

    public void setInterceptor(ReadyCheckable interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        View selected = getSelectedView();
        if (selected instanceof ZoomImageView && Math.abs(velocityY) > Math.abs(velocityX)) {
            currentView = (ZoomImageView) selected;
            flinging = true;
            flingOffset = 0;
            currentView.post(new FlingAnimator(this, System.currentTimeMillis(), velocityY));
            return true;
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        flinging = false;
        return super.onDown(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap while the bars are shown only hides them.
        if (interceptor != null && interceptor.isReady()) {
            return true;
        }
        return super.onSingleTapUp(e);
    }
}
