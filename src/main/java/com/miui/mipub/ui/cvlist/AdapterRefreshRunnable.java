/*
 * Runnable that, when run, makes the fragment's list adapter refresh its rows by calling
 * notifyDataSetChanged.
 */
package com.miui.mipub.ui.cvlist;

class AdapterRefreshRunnable implements Runnable {
    final ConversationFragment fragment;

    AdapterRefreshRunnable(ConversationFragment conversationFragment) {
        this.fragment = conversationFragment;
    }

    public void run() {
        this.fragment.mListAdapter.notifyDataSetChanged();
    }
}
