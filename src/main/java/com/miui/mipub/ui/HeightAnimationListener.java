/*
 * Animation listener that, once an animation ends, resets the activity's message and then resizes
 * the content panel from its current height to the activity's minimum panel height.
 */
package com.miui.mipub.ui;

import android.view.animation.Animation;

class HeightAnimationListener implements Animation.AnimationListener {

    final MessageEditableActivityBase activity;

    HeightAnimationListener(MessageEditableActivityBase activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation arg0) {}

    @Override
    public void onAnimationRepeat(Animation arg0) {}

    @Override
    public void onAnimationEnd(Animation arg0) {
        // The height is read before resetMessage and written back into the layout params, so the
        // resize starts from the height shown before the reset. The resize takes 100 ms when the
        // activity is animated and 0 ms otherwise.
        int height = activity.messageContentPanel.getHeight();
        activity.resetMessage();
        activity.messageContentPanel.getLayoutParams().height = height;
        HeightAnimator.animateHeight(height, activity.minPanelHeight,
                activity.animated ? 100L : 0L, new ResizeHeightCallback(this));

    }
}
