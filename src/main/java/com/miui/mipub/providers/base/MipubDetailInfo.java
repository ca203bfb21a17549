/*
 * Defines the detail provider's root uri and its sub-paths for detail lists, items, menus and
 * message blocking, several with a _net variant. It also defines two enums, each with two states.
 */
package com.miui.mipub.providers.base;

import android.net.Uri;
import android.provider.BaseColumns;

public class MipubDetailInfo implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.miui.mipub.MipubDetailProvider/");
    public static final Uri DETAIL_LIST_URI = Uri.withAppendedPath(CONTENT_URI, "mipub_detail_list");
    public static final Uri DETAIL_LIST_NET_URI = Uri.withAppendedPath(CONTENT_URI, "mipub_detail_list_net");
    public static final Uri DETAIL_ITEM_URI = Uri.withAppendedPath(CONTENT_URI, "mipub_detail_item");
    public static final Uri DETAIL_ITEM_NET_URI = Uri.withAppendedPath(CONTENT_URI, "mipub_detail_item_net");
    public static final Uri MENU_NET_URI = Uri.withAppendedPath(CONTENT_URI, "mipub_menu_net");
    public static final Uri MESSAGE_BLOCK_NET_URI = Uri.withAppendedPath(CONTENT_URI, "mipub_message_block_net");
    public static final Uri MESSAGE_BLOCK_LOCAL_URI = Uri.withAppendedPath(CONTENT_URI, "mipub_message_block_local");

    /**
     * ordinal() follows the declaration order, so reordering RECEIVE and BLOCK changes their
     * ordinals; MenuStatus works the same way.
     */
    public enum MessageBlockStatus {
        RECEIVE,
        BLOCK
    }

    public enum MenuStatus {
        SIMPLE,
        ADVANCED
    }
}
