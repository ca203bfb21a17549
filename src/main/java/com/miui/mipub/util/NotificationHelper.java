/*
 * Asks a package outside this app to refresh its notification, and tracks a single current
 * notification id shared across threads under the class lock.
 */
package com.miui.mipub.util;

import android.content.Context;
import android.content.Intent;

public class NotificationHelper {

    private static long currentId = 0L;

    public static void sendUpdateBroadcast(Context context, boolean isNewNotification) {
        Intent intent = new Intent();
        intent.setAction("com.xiaomi.mms.UPDATE_NOTIFICATION");
        intent.putExtra("extra_is_new", isNewNotification);
        // setPackage limits delivery to receivers in com.android.mms.
        intent.setPackage("com.android.mms");
        context.sendBroadcast(intent);
    }

    public static synchronized void setCurrentId(long currentId) {
        NotificationHelper.currentId = currentId;
    }

    public static synchronized boolean isCurrentId(long notificationId) {
        // An id of 0 or below never matches, so the initial 0 means there is no current id.
        return notificationId > 0L && notificationId == currentId;
    }

}
