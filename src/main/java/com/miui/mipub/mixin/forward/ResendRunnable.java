/*
 * Runnable that carries a message _id to MipubSenderManager.resend; resendAsync uses it to run the
 * resend on a task thread.
 */
package com.miui.mipub.mixin.forward;

class ResendRunnable implements Runnable {
    final MipubSenderManager manager;
    final long msgId;

    ResendRunnable(MipubSenderManager manager, long msgId) {
        this.manager = manager;
        this.msgId = msgId;
    }

    @Override
    public void run() {
        this.manager.resend(this.msgId);
    }
}
