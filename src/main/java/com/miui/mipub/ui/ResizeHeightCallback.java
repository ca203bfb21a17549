package com.miui.mipub.ui;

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
        // The height is reset to -2 and laid out before the pre-draw listener is added, so that
        // listener sees the panel measured with that height.
        this.host.activity.messageContentPanel.getLayoutParams().height = -2;
        this.host.activity.messageContentPanel.requestLayout();
        this.host.activity.messageContentPanel.getViewTreeObserver().addOnPreDrawListener(new PostDisappearPreDrawListener(this));
    }
}
