package com.miui.mipub.ui;

/**
 * Applies a cursor that was held back while the list was busy.
 */
class DeferredTask implements Runnable {

    final ConversationBase base;

    DeferredTask(ConversationBase conversationBase) {
        this.base = conversationBase;
    }

    @Override
    public void run() {
        base.applyPendingCursor();
    }
}
