/*
 * Holds the NetworkFileProvider root content uri and the msgId path appended beneath it.
 */
package com.miui.mipub.providers.base;

import android.net.Uri;

public final class NetworkFileContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.miui.mipub.NetworkFileProvider/");
    public static final Uri MSG_ID_URI = Uri.withAppendedPath(CONTENT_URI, "msgId");
}
