package com.miui.mipub.ui;

/**
 * Marks the shown thread read, sending its read receipts.
 */
class MarkReadTask implements Runnable {

    final ConversationBase base;

    MarkReadTask(ConversationBase conversationBase) {
        this.base = conversationBase;
    }

    @Override
    public void run() {
        base.dataSource.markAsRead();
        base.dataSource.setPendingUpdate(false);
    }
}
