package com.miui.mipub.ui.cvlist;

/**
 * Told when the ConversationListAdapter's content changes.
 */
public interface ConversationAdapterCallback {
    void onContentChanged(ConversationListAdapter adapter);
}
