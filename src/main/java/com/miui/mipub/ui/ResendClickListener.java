/*
 * Starts an async resend of one message when tapped, unless the sender manager reports it as
 * already sent.
 */
package com.miui.mipub.ui;

import android.view.View;

import com.miui.mipub.mixin.forward.MipubSenderManager;

final class ResendClickListener implements View.OnClickListener {
    final long messageId;

    ResendClickListener(long messageId) {
        this.messageId = messageId;
    }

    public void onClick(View view) {
        // The check keeps taps on a message already sent from sending it again.
        if (!MipubSenderManager.getInstance().isSent(this.messageId)) {
            MipubSenderManager.getInstance().resendAsync(this.messageId);
        }
    }
}
