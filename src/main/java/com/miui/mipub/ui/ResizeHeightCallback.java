package com.miui.mipub.ui;

import android.view.ViewGroup;

class ResizeHeightCallback implements ValueTarget {
    final HeightAnimationListener host;

    ResizeHeightCallback(HeightAnimationListener listener) {
        this.host = listener;
    }

    @Override
    public void setValue(float value) {
        // Animated values are truncated to whole pixels, e.g. 120.7 becomes 120.
        this.host.activity.messageContentPanel.getLayoutParams().height = (int) value;
        this.host.activity.messageContentPanel.requestLayout();
    }

    @Override
    public void onFinished() {
        // The height is reset to WRAP_CONTENT and laid out before the pre-draw listener is added, so that
        // listener sees the panel measured with that height.
        this.host.activity.messageContentPanel.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.host.activity.messageContentPanel.requestLayout();
        this.host.activity.messageContentPanel.getViewTreeObserver().addOnPreDrawListener(new PostDisappearPreDrawListener(this));
    }
}
