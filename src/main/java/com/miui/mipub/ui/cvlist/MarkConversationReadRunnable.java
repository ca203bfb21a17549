package com.miui.mipub.ui.cvlist;

class MarkConversationReadRunnable implements Runnable {
    final ConversationListItem listItem;

    MarkConversationReadRunnable(ConversationListItem conversationListItem) {
        this.listItem = conversationListItem;
    }

    /**
     * Reads the item's conversation when run, not when this object is created.
     */
    public void run() {
        this.listItem.conversation.markAsRead();
    }
}
