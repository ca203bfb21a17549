/*
 * Animates an integer position for a view. An ObjectAnimator produces the values, an update
 * listener copies each one into position and redraws the view, and an end listener resets position
 * to 0 and clears the running flag. Each call to animatePosition creates a new animator but shares
 * the same two listener objects.
 */
package com.miui.mipub.ui.cvlist;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.concurrent.atomic.AtomicBoolean;

public class PositionAnimator {
    private ValueAnimator.AnimatorUpdateListener updateListener;
    final View mView;
    private Animator.AnimatorListener animatorListener;
    int position;
    /**
     * True from the start of an animation until its end. It is an AtomicBoolean, so isRunning sees
     * the latest value.
     */
    AtomicBoolean running;

    public PositionAnimator(View view) {
        this.running = new AtomicBoolean(false);
        this.updateListener = new PositionUpdateListener(this);
        this.animatorListener = new PositionAnimatorListener(this);
        this.mView = view;
    }

    /**
     * positions holds the keyframe positions. For example, (0, 300) moves from 0 to 300 over
     * duration milliseconds.
     */
    public void animatePosition(Interpolator interpolator, long duration, int... positions) {
        // The values are named EXTRA_POSITION; PositionUpdateListener reads them back under that
        // same name.
        ValueAnimator animator = ObjectAnimator.ofInt(this, "EXTRA_POSITION", positions);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(this.updateListener);
        animator.addListener(this.animatorListener);
        animator.start();
        // The flag is set only after start(), so isRunning reports false before this line runs.
        this.running.set(true);
    }

    public int getPosition() {
        return this.position;
    }

    public boolean isRunning() {
        return this.running.get();
    }
}
