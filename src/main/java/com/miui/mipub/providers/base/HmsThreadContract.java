/*
 * Holds the content uri of the hms authority and its threadId sub-path, plus the BaseColumns
 * names.
 */
package com.miui.mipub.providers.base;

import android.net.Uri;
import android.provider.BaseColumns;

public final class HmsThreadContract implements BaseColumns {

    public static final Uri CONTENT_URI = Uri.parse("content://hms/");
    public static final Uri THREAD_ID_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "threadId");
}
