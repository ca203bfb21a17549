package com.miui.mipub.ui;

/**
 * Follows the message list's adapter: shown messages are to be marked read once the window has
 * focus, and a change of the thread's messages requeries the list, as the adapter does not
 * requery by itself.
 */
class ListListener implements MessageListListener {

    final ConversationBase base;

    ListListener(ConversationBase conversationBase) {
        this.base = conversationBase;
    }

    @Override
    public void onDataSetChanged(MessageListAdapter messageListAdapter) {
        base.pendingMarkRead = true;
    }

    @Override
    public void onContentChanged(MessageListAdapter messageListAdapter) {
        base.refreshState(false);
    }
}
