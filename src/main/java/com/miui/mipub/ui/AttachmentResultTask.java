/*
 * Runnable that applies the result of adding a picture attachment to the held activity. It first
 * passes the error code to the attachment handler's showError with the picture type string. Then,
 * if the caller asked to attach and a working message exists, it sets the uri as the attachment
 * and refreshes the views that depend on it.
 */
package com.miui.mipub.ui;

import android.net.Uri;

import com.miui.mipub.R;

class AttachmentResultTask implements Runnable {

    final MessageEditableActivityBase activity;

    final int error;
    final boolean shouldAttach;
    final Uri uri;

    AttachmentResultTask(MessageEditableActivityBase messageEditableActivityBase, int error, boolean shouldAttach, Uri uri) {
        this.activity = messageEditableActivityBase;
        this.error = error;
        this.shouldAttach = shouldAttach;
        this.uri = uri;
    }

    @Override
    public void run() {
        this.activity.attachmentHandler.showError(this.error, R.string.type_picture);
        // showError runs even when the activity is finishing; only the attach and refresh steps
        // are skipped then.
        if (!this.activity.isFinishing()) {
            if (this.shouldAttach && this.activity.workingMessage != null) {
                this.activity.workingMessage.setAttachment(this.uri, false);
                this.activity.attachmentView.bindAttachment(this.activity.workingMessage);
                this.activity.updateEditorText();
                this.activity.updateSendButton();
                this.activity.attachmentHandler.updateButtonsEnabled();
            }
        }
    }
}
