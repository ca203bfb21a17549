/*
 * Copies each animated value into the owner's position, then redraws the view. The value is read
 * under the EXTRA_POSITION name and parsed from its text.
 */
package com.miui.mipub.ui.cvlist;

import android.animation.ValueAnimator;

class PositionUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final PositionAnimator owner;

    PositionUpdateListener(PositionAnimator positionAnimator) {
        this.owner = positionAnimator;
    }

    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        this.owner.position = Integer.parseInt(valueAnimator.getAnimatedValue("EXTRA_POSITION").toString());
        this.owner.mView.invalidate();
    }
}
