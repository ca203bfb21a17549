/*
 * Forwards only scroll state changes to the conversation screen's handleScrollState; the per-frame
 * scroll positions reported to onScroll are ignored.
 */
package com.miui.mipub.ui;

import android.widget.AbsListView;

/**
 * Passes the message list's scroll state changes to the screen.
 */
class ScrollListener implements AbsListView.OnScrollListener {

    final ConversationBase base;

    ScrollListener(ConversationBase conversationBase) {
        this.base = conversationBase;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        base.handleScrollState(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
