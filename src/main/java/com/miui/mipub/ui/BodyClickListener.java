/*
 * Sends a list item click to the body-click handler of the matching row view.
 */
package com.miui.mipub.ui;

import android.view.View;
import android.widget.AdapterView;

class BodyClickListener implements AdapterView.OnItemClickListener {
    final MipubConversationActivity activity;

    BodyClickListener(MipubConversationActivity mipubConversationActivity) {
        this.activity = mipubConversationActivity;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // The adapter position is turned into a child index. For example, position 12 with first
        // visible 10 becomes child 2.
        i -= this.activity.pullListView.getFirstVisiblePosition();
        // Off-screen rows and rows that are not message items are ignored.
        if (i >= 0 && i < this.activity.pullListView.getChildCount() && (this.activity.pullListView.getChildAt(i) instanceof MessageListItem)) {
            ((MessageListItem) this.activity.pullListView.getChildAt(i)).onBodyClick();
        }
    }
}
