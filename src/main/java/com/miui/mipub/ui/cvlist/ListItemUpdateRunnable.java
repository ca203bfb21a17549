package com.miui.mipub.ui.cvlist;

class ListItemUpdateRunnable implements Runnable {
    final ConversationListItem listItem;

    ListItemUpdateRunnable(ConversationListItem conversationListItem) {
        this.listItem = conversationListItem;
    }

    /**
     * Reads the item's conversation when run, not when this object is created.
     */
    public void run() {
        this.listItem.conversation.markAsRead();
    }
}
