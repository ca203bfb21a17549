/*
 * Calls the activity's post-disappear step on the next pre-draw of the message content panel, then
 * stops listening.
 */
package com.miui.mipub.ui;

import android.view.ViewTreeObserver;

class PostDisappearPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final ResizeHeightCallback resizeCallback;

    PostDisappearPreDrawListener(ResizeHeightCallback resizeHeightCallback) {
        this.resizeCallback = resizeHeightCallback;
    }

    public boolean onPreDraw() {
        this.resizeCallback.host.activity.onPostDisappear();
        // Removing itself makes the step run once, not on every later frame.
        this.resizeCallback.host.activity.messageContentPanel.getViewTreeObserver().removeOnPreDrawListener(this);
        // Returning true lets the current frame draw.
        return true;
    }
}
