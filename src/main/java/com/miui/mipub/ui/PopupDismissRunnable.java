package com.miui.mipub.ui;

class PopupDismissRunnable implements Runnable {
    final LayoutListener owner;

    PopupDismissRunnable(LayoutListener listener) {
        this.owner = listener;
    }

    /**
     * Calls showPopup only while mPopupWindow exists and is showing; otherwise it does nothing.
     */
    public void run() {
        if (this.owner.view.mPopupWindow != null && this.owner.view.mPopupWindow.isShowing()) {
            this.owner.view.showPopup();
        }
    }
}
