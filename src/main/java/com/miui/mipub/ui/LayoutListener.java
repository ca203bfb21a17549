/*
 * Closes the attachment popup after each global layout pass.
 */
package com.miui.mipub.ui;

import android.view.ViewTreeObserver;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final AttachmentView attachmentView;

    LayoutListener(AttachmentView attachmentView) {
        this.attachmentView = attachmentView;
    }

    public void onGlobalLayout() {
        // The dismissal is posted to the view's handler, so it runs after the layout pass has
        // finished.
        this.attachmentView.mHandler.post(new PopupDismissRunnable(this));
    }
}
