package com.miui.mipub.ui;

class DismissPopupRunnable implements Runnable {
    final AttachmentMenuClickListener task;

    DismissPopupRunnable(AttachmentMenuClickListener task) {
        this.task = task;
    }

    /**
     * Runs after the menu message queued before it on the same handler.
     */
    public void run() {
        this.task.view.dismissPopup();
    }
}
