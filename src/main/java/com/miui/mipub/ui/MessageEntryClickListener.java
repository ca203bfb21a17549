/*
 * On click, saves a multi-article entry with the given flag, then sends a click receipt for the
 * message.
 */
package com.miui.mipub.ui;

import android.content.Context;
import android.view.View;

import com.miui.mipub.data.Conversation;

final class MessageEntryClickListener implements View.OnClickListener {
    final Context context;
    final MessageItem item;
    final boolean save;
    final String address;

    MessageEntryClickListener(boolean save, Context context, MessageItem messageItem, String address) {
        this.save = save;
        this.context = context;
        this.item = messageItem;
        this.address = address;
    }

    /**
     * The view must be a MultipleArticleListItem; the listener is only valid on such views.
     */
    public void onClick(View view) {
        ((MultipleArticleListItem) view).saveMessageEntry(this.save);
        // The receipt goes out after the save, with the message id and the stored address.
        Conversation.sendClickReceipt(this.context, this.item.getId(), address);
    }
}
