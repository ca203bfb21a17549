/*
 * Asks the messaging app to refresh its new-message notification through a package-restricted
 * broadcast, and tracks which conversation thread is currently open.
 */
package com.miui.mipub.utils;

import android.content.Context;
import android.content.Intent;

public class MessagingNotification {
    /**
     * Zero means no thread is open; isCurrentThreadId rejects non-positive ids, so that value
     * never matches.
     */
    private static long sCurrentThreadId = 0;
    public static void nonBlockingUpdateNewMessageIndicator(Context context , boolean isNew) {
        final Intent intent = new Intent();
        intent.setAction("com.xiaomi.mms.UPDATE_NOTIFICATION");
        intent.putExtra("extra_is_new", isNew);
        intent.setPackage("com.android.mms");
        context.sendBroadcast(intent);
    }

    public synchronized static void setCurrentThreadId(long threadId) {
        sCurrentThreadId = threadId;
    }

    public synchronized static boolean isCurrentThreadId(long threadId) {
        return threadId > 0 && threadId == sCurrentThreadId;
    }


}
