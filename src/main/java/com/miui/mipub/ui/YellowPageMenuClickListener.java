/*
 * Opens the yellow-page detail screen for the conversation from the header menu. When the
 * recipient has an address, it first starts a contact lookup for that address.
 */
package com.miui.mipub.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.miui.mipub.data.ContactLookup;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.StatHelper;

class YellowPageMenuClickListener implements View.OnClickListener {
    final SingleRecipientConversationHeader header;
    final long conversationId;

    YellowPageMenuClickListener(SingleRecipientConversationHeader header, long conversationId) {
        this.header = header;
        this.conversationId = conversationId;
    }

    public void onClick(View v) {
        if (header.recipient != null) {
            String accountName = header.recipient.getAddress();
            // A null recipient or an empty address skips the lookup, but the page is still opened.
            if (!TextUtils.isEmpty(accountName)) {
                ContactLookup.getInstance().queryContact(accountName, null);
            }
        }
        Intent intent = CommonTools.createYellowPageIntent(conversationId, "mipub_conv_menu");
        // A null intent means nothing is launched and no click is recorded.
        if (intent != null) {
            // The click is recorded before the activity starts, through the header's context.
            StatHelper.recordCategoryClick("open_yellowpage_detail_from_cvmenu");
            header.getContext().startActivity(intent);
        }
    }
}
