package com.miui.mipub.ui;

import android.view.View;
import android.view.animation.Animation;

/**
 * When the list change animation ends, the real list is shown again and a cursor that arrived
 * meanwhile is applied.
 */
class AnimationEndListener implements Animation.AnimationListener {

    final ConversationBase base;

    AnimationEndListener(ConversationBase conversationBase) {
        this.base = conversationBase;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        base.animatorListView.setVisibility(View.INVISIBLE);
        base.pullListView.setVisibility(View.VISIBLE);
        base.animating = false;
        base.applyPendingCursor();
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
