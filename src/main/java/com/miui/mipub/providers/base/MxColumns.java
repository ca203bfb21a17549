/*
 * Content URIs of the network file provider: a base URI, plus a "msgId" child for lookups by
 * message.
 */
package com.miui.mipub.providers.base;

import android.net.Uri;

public final class MxColumns {
    public static final class MxNetWorkFileColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.miui.mipub.NetworkFileProvider/");

        public static final Uri MSG_ID_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "msgId");
    }
}
