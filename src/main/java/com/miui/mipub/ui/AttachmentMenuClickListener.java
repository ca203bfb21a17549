/*
 * Turns a tap on an attachment menu item into a handler message whose what field is the tapped
 * view's id, then queues the popup's dismissal on the same handler.
 */
package com.miui.mipub.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class AttachmentMenuClickListener implements View.OnClickListener {
    final AttachmentView view;

    AttachmentMenuClickListener(AttachmentView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        Message.obtain(this.view.mHandler, v.getId()).sendToTarget();
        Handler mHandler = this.view.mHandler;
        Runnable runnable = new DismissPopupRunnable(this);
        // Posted after the message, so the handler runs the menu action before the popup closes.
        mHandler.post(runnable);
    }
}
