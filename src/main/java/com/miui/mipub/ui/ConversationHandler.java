package com.miui.mipub.ui;

import android.os.Handler;
import android.os.Message;

/**
 * Message 0 loads up to 50 older messages; once the first message is loaded, pulling loads no
 * more.
 */
class ConversationHandler extends Handler {

    final ConversationBase base;

    ConversationHandler(ConversationBase conversationBase) {
        this.base = conversationBase;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == 0) {
            if (base.loadOffset > 0) {
                base.loadOffset = Math.max(0, base.loadOffset - 50);
                base.refreshState(true);
            }
            if (base.loadOffset == 0) {
                base.pullListView.setRefreshDisabled(false);
            }
            base.pullListView.resetHeader();
        }
    }
}
