/*
 * Position-based lookup of message items and their neighbours, which the list adapter uses to
 * compare a message with the messages before and after it.
 */
package com.miui.mipub.ui;

public interface MessageItemProvider {
    MessageItem getItemAt(int position);

    MessageItem getPreviousItem(int position);

    MessageItem getNextItem(int position);
}
