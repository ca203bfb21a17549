package com.miui.mipub.ui;

/**
 * Notified when a MessageListAdapter is attached to or detached from its list.
 */
public interface MessageListListener {
    void onAdapterAttached(MessageListAdapter messageListAdapter);

    void onAdapterDetached(MessageListAdapter messageListAdapter);
}
