package com.miui.mipub.ui.cvlist;

/**
 * Hands the ConversationEvent adapter to the implementer for binding.
 */
public interface ConversationAdapterCallback {
    void bindAdapter(ConversationEvent conversationEvent);
}
