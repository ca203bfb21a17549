/*
 * Defines the follow provider's root uri and its paths: the net message check, the follow list
 * with a local variant, and the net info path, which uses mipub_info rather than the follow
 * segment.
 */
package com.miui.mipub.providers.base;

import android.net.Uri;
import android.provider.BaseColumns;

public class MipubFollowContract implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.miui.mipub.MipubFollowProvider/");

    public static final Uri MESSAGE_CHECK_NET_URI = Uri.withAppendedPath(CONTENT_URI, "mipub_message_check/net");

    public static final Uri CONTENT_URI_MIPUBINFO = Uri.withAppendedPath(CONTENT_URI, "follow");
    public static final Uri CONTENT_URI_MIPUBINFO_LOCAL = Uri.withAppendedPath(CONTENT_URI, "follow/local"); // 本地数据库
    public static final Uri CONTENT_URI_MIPUBINFO_NET = Uri.withAppendedPath(CONTENT_URI, "mipub_info/net");
}
