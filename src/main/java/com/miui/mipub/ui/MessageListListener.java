package com.miui.mipub.ui;

/**
 * Notified when a MessageListAdapter's data set or its cursor's content changes.
 */
public interface MessageListListener {
    void onDataSetChanged(MessageListAdapter messageListAdapter);

    void onContentChanged(MessageListAdapter messageListAdapter);
}
