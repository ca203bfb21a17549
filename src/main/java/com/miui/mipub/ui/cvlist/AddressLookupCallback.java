/*
 * Callback that carries a list item, a show flag and an address into a contact detail lookup, then
 * hands all three with the loaded detail to the item's updateFromInfo.
 */
package com.miui.mipub.ui.cvlist;

import com.miui.mipub.data.ContactCallbackHolder;
import com.miui.mipub.model.MipubDetail;

class AddressLookupCallback extends ContactCallbackHolder {
    final String address;
    final ConversationListItem listItem;
    final boolean show;

    AddressLookupCallback(ConversationListItem conversationListItem, boolean show, String address) {
        this.listItem = conversationListItem;
        this.show = show;
        this.address = address;
    }

    @Override
    public void onDetailLoaded(MipubDetail mipubDetail) {
        this.listItem.updateFromInfo(this.show, this.address, mipubDetail);
    }
}
