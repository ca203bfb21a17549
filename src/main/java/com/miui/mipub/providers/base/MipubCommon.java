/*
 * Content URIs of the mipub follow provider. Each table has a base form and a "local" or "net"
 * variant under the same authority, so callers choose between cached rows and a network-backed
 * query by URI.
 */
package com.miui.mipub.providers.base;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Implements BaseColumns so that users of these URIs can refer to _ID through this class.
 */
public class MipubCommon implements BaseColumns {
    /**
     * The base Uri.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.miui.mipub.MipubFollowProvider/");

    /**
     * The local table for mipub info.
     */
    public static final Uri CONTENT_URI_MIPUBINFO_LOCAL = Uri.withAppendedPath(CONTENT_URI, "follow/local");

    /**
     * The table related to mipub info in the network.
     */
    public static final Uri CONTENT_URI_MIPUBINFO_NET = Uri.withAppendedPath(CONTENT_URI, "mipub_info/net");

    /**
     * The table for mipub info.
     */
    public static final Uri CONTENT_URI_MIPUBINFO = Uri.withAppendedPath(CONTENT_URI, "follow");

    /**
     * The table relating mipub message in the network.
     */
    public static final Uri CONTENT_URI_MIPUB_MESSAGE_CHECK_NET = Uri.withAppendedPath(CONTENT_URI, "mipub_message_check/net");
}
