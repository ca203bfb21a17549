/*
 * Opens a conversation when a list row is tapped. The row's cursor is turned into a Conversation,
 * the fragment builds an intent for it, and the activity starts with custom open and exit
 * animations.
 */
package com.miui.mipub.ui.cvlist;

import android.app.ActivityOptions;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.miui.mipub.R;
import com.miui.mipub.data.Conversation;

class ConversationItemClickListener implements AdapterView.OnItemClickListener {
    final ConversationFragment fragment;

    ConversationItemClickListener(ConversationFragment conversationFragment) {
        this.fragment = conversationFragment;
    }

    public void onItemClick(AdapterView parent, View view, int position, long id) {
        int count = this.fragment.mListView.getAdapter().getCount();
        // The last row of the list is not a conversation.
        if (position != count - 1) {
            // The item at this position is cast to a Cursor on the tapped row; any other item type
            // makes the cast throw.
            Cursor cursor = (Cursor) this.fragment.mListView.getItemAtPosition(position);
            Intent intent = this.fragment.createIntent(this.fragment.mActivity, Conversation.getConversationFromCursor(this.fragment.getApplicationContext(), cursor));
            this.fragment.startActivity(intent, ActivityOptions.makeCustomAnimation(this.fragment.mActivity, R.anim.activity_open_enter, R.anim.activity_open_exit).toBundle());
        }
    }
}
