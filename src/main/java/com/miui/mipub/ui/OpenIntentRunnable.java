/*
 * Runs the conversation screen's open-intent handling for one stored intent, for example when
 * posted to a handler.
 */
package com.miui.mipub.ui;

import android.content.Intent;

class OpenIntentRunnable implements Runnable {
    final MipubConversationActivity activity;
    final Intent intent;

    OpenIntentRunnable(MipubConversationActivity mipubConversationActivity, Intent intent) {
        this.activity = mipubConversationActivity;
        this.intent = intent;
    }

    public void run() {
        this.activity.handleOpenIntent(this.intent);
    }
}
