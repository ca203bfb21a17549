/*
 * Reloads the conversation screen's message items whenever the observed content changes.
 */
package com.miui.mipub.ui;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

class ConversationContentObserver extends ContentObserver {
    final MipubConversationActivity activity;

    ConversationContentObserver(MipubConversationActivity mipubConversationActivity, Handler handler) {
        super(handler);
        this.activity = mipubConversationActivity;
    }

    public void onChange(boolean selfChange, Uri uri) {
        // The refresh runs for every change, whatever the URI or the selfChange flag.
        this.activity.refreshMessageItems();
    }
}
