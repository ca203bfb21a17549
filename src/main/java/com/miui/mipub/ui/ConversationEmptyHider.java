/*
 * Hides the retrieve-VIP-message view on the conversation screen when it runs.
 */
package com.miui.mipub.ui;

import android.view.View;

class ConversationEmptyHider implements Runnable {
    final MipubConversationActivity activity;

    ConversationEmptyHider(MipubConversationActivity activity) {
        this.activity = activity;
    }

    public void run() {
        this.activity.retrieveVipMsgView.setVisibility(View.GONE);
    }
}
