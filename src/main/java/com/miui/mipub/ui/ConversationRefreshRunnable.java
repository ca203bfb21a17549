/*
 * Reloads the conversation data and then refreshes the screen state with a false flag.
 */
package com.miui.mipub.ui;

class ConversationRefreshRunnable implements Runnable {
    final ConversationBase base;

    ConversationRefreshRunnable(ConversationBase conversationBase) {
        this.base = conversationBase;
    }

    public void run() {
        this.base.conversation.update();
        this.base.refreshState(false);
    }
}
