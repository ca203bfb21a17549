/*
 * Hides the retrieve-VIP-message view when a change URI reports a new message.
 */
package com.miui.mipub.ui;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

class NewMessageObserver extends ContentObserver {
    final MipubConversationActivity activity;

    NewMessageObserver(MipubConversationActivity mipubConversationActivity, Handler handler) {
        super(handler);
        this.activity = mipubConversationActivity;
    }

    public void onChange(boolean selfChange, Uri uri) {
        // Only a newMsg query parameter that parses as true counts. A missing parameter defaults
        // to false.
        if (uri.getBooleanQueryParameter("newMsg", false)) {
            this.activity.retrieveVipMsgView.setVisibility(View.GONE);
        }
    }
}
