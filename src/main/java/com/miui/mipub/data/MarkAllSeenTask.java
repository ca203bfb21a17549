/*
 * Runnable that marks messages seen through Conversation, logs how long that took, then sends an
 * update broadcast. It checks whether the running thread is interrupted before marking and again
 * before broadcasting, and skips the remaining work if it is.
 */
package com.miui.mipub.data;

import android.content.Context;

import com.miui.mipub.util.Logger;
import com.miui.mipub.util.NotificationHelper;

final class MarkAllSeenTask implements Runnable {
    final Context context;

    MarkAllSeenTask(Context context) {
        this.context = context;
    }

    public void run() {
        long start = System.currentTimeMillis();
        if (!Thread.currentThread().isInterrupted()) {
            Conversation.markMessagesSeen(this.context);
            Logger.info("Conversation", "update all seen: %d ms", System.currentTimeMillis() - start);
            if (!Thread.currentThread().isInterrupted()) {
                NotificationHelper.sendUpdateBroadcast(this.context, false);
            }
        }
    }
}
