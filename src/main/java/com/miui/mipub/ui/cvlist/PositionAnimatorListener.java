/*
 * End listener for PositionAnimator. It returns the position to 0, clears the running flag and
 * redraws the view, and it tells a ConversationListItem that its swipe has finished.
 */
package com.miui.mipub.ui.cvlist;

import android.animation.Animator;

class PositionAnimatorListener implements Animator.AnimatorListener {
    final PositionAnimator owner;

    PositionAnimatorListener(PositionAnimator positionAnimator) {
        this.owner = positionAnimator;
    }

    public void onAnimationCancel(Animator animator) {
    }

    public void onAnimationRepeat(Animator animator) {
    }

    public void onAnimationStart(Animator animator) {
    }

    public void onAnimationEnd(Animator animator) {
        this.owner.position = 0;
        this.owner.running.set(false);
        // Removing the listeners detaches both this object and the update listener from the
        // finished animator.
        animator.removeAllListeners();
        this.owner.mView.invalidate();
        if (this.owner.mView instanceof ConversationListItem) {
            ((ConversationListItem) this.owner.mView).finishSwipe();
        }
    }
}
