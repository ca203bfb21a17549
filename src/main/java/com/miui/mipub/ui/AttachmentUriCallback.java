/*
 * Adds a picked URI to the conversation screen as an attachment; a null URI is ignored.
 */
package com.miui.mipub.ui;

import android.net.Uri;

import com.miui.mipub.util.UriCallback;

class AttachmentUriCallback implements UriCallback {
    final MipubConversationActivity activity;

    AttachmentUriCallback(MipubConversationActivity mipubConversationActivity) {
        this.activity = mipubConversationActivity;
    }

    public void onUriReceived(Uri uri) {
        if (uri != null) {
            this.activity.addAttachment(uri);
        }
    }
}
