/*
 * Starts a background delete of obsolete threads once no draft is being saved. Until then, it
 * reschedules itself on the fragment's handler.
 */
package com.miui.mipub.ui.cvlist;

import com.miui.mipub.data.Conversation;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.DraftCache;

class DeleteObsoleteThreadsRunnable implements Runnable {
    final ConversationFragment fragment;

    DeleteObsoleteThreadsRunnable(ConversationFragment conversationFragment) {
        this.fragment = conversationFragment;
    }

    public void run() {
        Logger.log("ConversationFragment", "mDeleteObsoleteThreadsRunnable getSavingDraft(): %b", DraftCache.getInstance().getSavingDraft());
        // Retry later while a draft is still being saved.
        if (DraftCache.getInstance().getSavingDraft()) {
            // Reposts the fragment's own runnable field after 1000 ms, so the check repeats each
            // second for as long as a draft save is in progress.
            this.fragment.mHandler.postDelayed(this.fragment.mDeleteObsoleteThreadsRunnable, 1000);
        } else {
            Conversation.startDeleteObsolete(this.fragment.mQueryHandler, ConversationFragment.DELETE_OBSOLETE_THREADS_TOKEN);
        }
    }
}
