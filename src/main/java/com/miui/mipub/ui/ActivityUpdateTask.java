/*
 * Runnable that refreshes the held activity's editing UI from its working message: editor text,
 * then send button, then the attachment view bound to workingMessage, then attachment button
 * enablement.
 */
package com.miui.mipub.ui;

class ActivityUpdateTask implements Runnable {

    final MessageEditableActivityBase activity;

    ActivityUpdateTask(MessageEditableActivityBase messageEditableActivityBase) {
        this.activity = messageEditableActivityBase;
    }

    @Override
    public void run() {
        this.activity.updateEditorText();
        this.activity.updateSendButton();
        this.activity.attachmentView.bindAttachment(this.activity.workingMessage);
        this.activity.attachmentHandler.updateButtonsEnabled();
    }
}
