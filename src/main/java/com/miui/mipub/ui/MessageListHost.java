package com.miui.mipub.ui;

import com.miui.mipub.ui.controls.PullRefreshListener;

/**
 * Hands the message list's pull to the screen.
 */
class MessageListHost implements PullRefreshListener {

    final ConversationBase activity;

    MessageListHost(ConversationBase conversationBase) {
        this.activity = conversationBase;
    }

    @Override
    public void onRefresh() {
        activity.onRefresh();
    }
}
