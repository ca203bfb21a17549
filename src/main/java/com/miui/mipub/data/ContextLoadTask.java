/*
 * Runnable that calls Conversation.cacheAllThreads with the stored context when run.
 */
package com.miui.mipub.data;

import android.content.Context;

final class ContextLoadTask implements Runnable {

    final Context context;

    ContextLoadTask(Context context) {
        this.context = context;
    }

    public void run() {
        Conversation.cacheAllThreads(this.context);
    }
}
