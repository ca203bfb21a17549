/*
 * Every text change is copied into the activity's working message when there is one, and the send
 * button is re-evaluated on every change, even when there is no working message.
 */
package com.miui.mipub.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Copies the editor's text into the message being written and updates the send button.
 */
class MessageTextWatcher implements TextWatcher {

    final MessageEditableActivityBase activity;

    MessageTextWatcher(MessageEditableActivityBase messageEditableActivityBase) {
        this.activity = messageEditableActivityBase;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (activity.workingMessage != null) {
            activity.workingMessage.setText(s);
        }
        activity.updateSendButton();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
