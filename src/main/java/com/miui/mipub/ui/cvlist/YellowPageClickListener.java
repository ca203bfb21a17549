/*
 * Click handler that starts a contact query for the address, records a statistics event, and opens
 * a yellow page screen for the thread from the list item's context.
 */
package com.miui.mipub.ui.cvlist;

import android.content.Intent;
import android.view.View;

import com.miui.mipub.data.ContactLookup;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.StatHelper;

class YellowPageClickListener implements View.OnClickListener {
    final String address;
    final ConversationListItem listItem;
    final long threadId;

    YellowPageClickListener(ConversationListItem conversationListItem, String address, long threadId) {
        this.listItem = conversationListItem;
        this.address = address;
        this.threadId = threadId;
    }

    public void onClick(View view) {
        // The query gets a null callback, so its result is not handled here.
        ContactLookup.getInstance().queryContact(this.address, null);
        Intent intent = CommonTools.createYellowPageIntent(this.threadId, "mipub_conv_list_item");
        StatHelper.recordCategoryClick("open_yellowpage_detail_from_cvlist");
        this.listItem.getContext().startActivity(intent);
    }
}
