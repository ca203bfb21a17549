package com.miui.mipub.ui;

import android.view.View;
import android.widget.AbsListView;

/**
 * A message row moved to the scrap heap lets go of its message.
 */
class RecycleListener implements AbsListView.RecyclerListener {

    final MessageListAdapter adapter;

    RecycleListener(MessageListAdapter messageListAdapter) {
        this.adapter = messageListAdapter;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        if (view instanceof MessageListItem) {
            ((MessageListItem) view).unbind();
        }
    }
}
