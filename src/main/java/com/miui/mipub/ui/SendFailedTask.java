package com.miui.mipub.ui;

import com.miui.mipub.util.NotificationHelper;

/**
 * Refreshes the notification of messages that failed to send.
 */
class SendFailedTask implements Runnable {

    final ConversationBase base;

    SendFailedTask(ConversationBase conversationBase) {
        this.base = conversationBase;
    }

    @Override
    public void run() {
        NotificationHelper.sendUpdateBroadcast(base, false);
    }
}
