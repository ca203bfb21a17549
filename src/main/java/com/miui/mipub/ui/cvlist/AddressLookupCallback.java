package com.miui.mipub.ui.cvlist;

import com.miui.mipub.data.ContactCallbackHolder;
import com.miui.mipub.model.MipubDetail;

/**
 * Passes a loaded contact detail to the list item, together with the show flag and address
 * captured when the lookup was made.
 */
class AddressLookupCallback extends ContactCallbackHolder {
    final String address;
    final ConversationListItem listItem;
    final boolean show;

    AddressLookupCallback(ConversationListItem conversationListItem, boolean z, String str) {
        this.listItem = conversationListItem;
        this.show = z;
        this.address = str;
    }

    @Override
    public void onDetailLoaded(MipubDetail mipubDetail) {
        this.listItem.updateFromInfo(this.show, this.address, mipubDetail);
    }
}
