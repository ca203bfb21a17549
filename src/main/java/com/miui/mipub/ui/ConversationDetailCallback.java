/*
 * Hands a loaded conversation detail to the conversation screen so it can bind it to the view.
 */
package com.miui.mipub.ui;

import com.miui.mipub.data.ContactCallbackHolder;
import com.miui.mipub.model.MipubDetail;

class ConversationDetailCallback extends ContactCallbackHolder {
    final MipubConversationActivity activity;

    ConversationDetailCallback(MipubConversationActivity mipubConversationActivity) {
        this.activity = mipubConversationActivity;
    }

    public void onDetailLoaded(MipubDetail mipubDetail) {
        this.activity.bindConversationDetail(mipubDetail);
    }
}
