/*
 * One-shot pre-draw listener that starts an AnimationDrawable just before the image view's next
 * draw and then removes itself. The stored drawable must be an AnimationDrawable, or the cast
 * throws.
 */
package com.miui.mipub.ui;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

final class StartAnimationOnPreDraw implements ViewTreeObserver.OnPreDrawListener {
    final Drawable drawable;
    final ImageView imageView;

    StartAnimationOnPreDraw(Drawable drawable, ImageView imageView) {
        this.drawable = drawable;
        this.imageView = imageView;
    }

    @Override
    public boolean onPreDraw() {
        ((AnimationDrawable) this.drawable).start();
        // Removing itself keeps start from running again on later frames, and returning true lets
        // this draw go ahead.
        this.imageView.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
