/*
 * Content URIs for an "hms" provider and for the mms-sms place-holder threads. Threads use _ID as
 * the only projected column.
 */
package com.miui.mipub.providers.base;

import android.net.Uri;
import android.provider.BaseColumns;

public final class MmsDbInfo {
    public static final class Hms implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://hms/");

        public static final Uri THREAD_ID_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "threadId");

    }

    public static interface ThreadsColumns extends BaseColumns {
    }

    public static final class MmsThreads implements ThreadsColumns {
        private MmsThreads() {
        }

        public static final Uri URI_PLACE_HOLDER_ENTRY = Uri.parse("content://mms-sms/place-holders");

        /**
         * Appends the encoded string form of -101L as one path segment to the place-holder URI.
         */
        public static final Uri URI_MIPUB_ENTRY =
                Uri.withAppendedPath(URI_PLACE_HOLDER_ENTRY, Uri.encode(String.valueOf(-101L)));

        public static final String[] ID_PROJECTION = { ThreadsColumns._ID };
    }
}
