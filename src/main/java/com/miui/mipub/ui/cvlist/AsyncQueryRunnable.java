/*
 * Wraps startAsyncQuery(false) so it can be posted to a handler.
 */
package com.miui.mipub.ui.cvlist;

/**
 * Starts the list's thread query.
 */
class AsyncQueryRunnable implements Runnable {

    final ConversationFragment fragment;

    AsyncQueryRunnable(ConversationFragment conversationFragment) {
        this.fragment = conversationFragment;
    }

    public void run() {
        fragment.startAsyncQuery(false);
    }
}
