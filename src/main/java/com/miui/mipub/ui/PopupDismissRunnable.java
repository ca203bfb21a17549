/*
 * Calls showPopup on the attachment view, reached through the LayoutListener that created this
 * runnable, only when that view has a popup window that is currently showing.
 */
package com.miui.mipub.ui;

class PopupDismissRunnable implements Runnable {
    final LayoutListener owner;

    PopupDismissRunnable(LayoutListener listener) {
        this.owner = listener;
    }

    public void run() {
        if (this.owner.attachmentView.mPopupWindow != null && this.owner.attachmentView.mPopupWindow.isShowing()) {
            this.owner.attachmentView.showPopup();
        }
    }
}
