/*
 * Holds the message provider's root content uri, its address and stat sub-paths, and the
 * MsgColumns names; MipubDbInfo builds its thread uris from this root.
 */
package com.miui.mipub.providers.base;

import android.net.Uri;

public final class MipubMsgContract implements MsgColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.miui.mipub.MipubMsgProvider/");
    public static final Uri ADDRESS_URI = Uri.withAppendedPath(CONTENT_URI, "address");
    public static final Uri STAT_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "stat");
}
