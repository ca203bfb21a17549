/*
 * Builds message items from the adapter's cursor by position, taking column 0 as the message id.
 * Neighbour lookups put the shared cursor back on the asked position afterwards.
 */
package com.miui.mipub.ui;

import android.database.Cursor;

/**
 * Gives the adapter's messages by position, from its cursor.
 */
class MessageItemProviderImpl implements MessageItemProvider {

    final MessageListAdapter adapter;

    MessageItemProviderImpl(MessageListAdapter messageListAdapter) {
        this.adapter = messageListAdapter;
    }

    @Override
    public MessageItem getItemAt(int position) {
        Cursor cursor = adapter.getCursor();
        // A null cursor, a negative position or one past the end gives null.
        if (cursor == null || position < 0 || !cursor.moveToPosition(position)) {
            return null;
        }
        return adapter.getMessageItem(cursor.getLong(0), cursor);
    }

    @Override
    public MessageItem getPreviousItem(int position) {
        MessageItem item = getItemAt(position - 1);
        // The neighbour lookup moved the shared cursor, possibly past the end, so it is moved back
        // onto the given position.
        adapter.getCursor().moveToPosition(position);
        return item;
    }

    @Override
    public MessageItem getNextItem(int position) {
        MessageItem item = getItemAt(position + 1);
        adapter.getCursor().moveToPosition(position);
        return item;
    }
}
