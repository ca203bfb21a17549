/*
 * Applies the conversation screen's pending cursor when it is run.
 */
package com.miui.mipub.ui;

class CursorApplyRunnable implements Runnable {
    final ConversationHolder holder;

    CursorApplyRunnable(ConversationHolder conversationHolder) {
        this.holder = conversationHolder;
    }

    public void run() {
        this.holder.base.applyPendingCursor();
    }
}
