/*
 * Coalesces content changes: each change cancels any pending delayed query and posts it again 10
 * ms later, so a quick burst of changes leads to one query. Nothing happens while the fragment has
 * no handler.
 */
package com.miui.mipub.ui.cvlist;

/**
 * Requeries the list shortly after its threads change.
 */
class DelayedQueryListener implements ConversationAdapterCallback {

    final ConversationFragment fragment;

    DelayedQueryListener(ConversationFragment conversationFragment) {
        this.fragment = conversationFragment;
    }

    public void onContentChanged(ConversationListAdapter adapter) {
        if (fragment.mHandler != null) {
            fragment.mHandler.removeCallbacks(fragment.mDelayStartAsyncQuery);
            fragment.mHandler.postDelayed(fragment.mDelayStartAsyncQuery, 10);
        }
    }
}
