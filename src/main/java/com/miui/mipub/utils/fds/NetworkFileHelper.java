/*
 * Wraps ContentResolver access to the network-file table keyed by msg_id: insert, update, query,
 * delete, and reading the stored file_url back as a Uri. The build methods fill ContentValues with
 * msg_id, the direction flag and byte counts for the insert and progress-update paths. Every
 * selection matches all rows with the given msg_id.
 */
package com.miui.mipub.utils.fds;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.MipubApp;
import com.miui.mipub.providers.base.MxColumns;
import com.miui.mipub.util.Logger;
import com.miui.mipub.utils.Tools;

public final class NetworkFileHelper {
    public static void persister(Context context, ContentValues values) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.insert(MxColumns.MxNetWorkFileColumns.CONTENT_URI, values);
    }

    public static void update(Context context, ContentValues values, long msgId) {
        ContentResolver contentResolver = context.getContentResolver();
        // Updates every row whose msg_id matches; the id is placed in the selection text, with no
        // selection args.
        contentResolver.update(MxColumns.MxNetWorkFileColumns.CONTENT_URI, values, "msg_id = " + msgId, null);
    }

    /**
     * expireTime is accepted but never stored. is_download is put twice, and the second put (1 or
     * 0) replaces the first because ContentValues keys are unique. file_url is set only when
     * non-empty, so values built with a null URI leave the stored URL as it was.
     */
    public static void build(ContentValues values, long msgID,
                             long expireTime, long totalLength, long usedLength,
                             String fileUri,
                             boolean isDownload) {
        values.put("msg_id", msgID);
        values.put("is_download", isDownload);
        values.put("total_length", totalLength);
        values.put("used_length", usedLength);
        values.put("is_download", isDownload ? 1 : 0);
        if (!TextUtils.isEmpty(fileUri)) {
            values.put("file_url", fileUri);
        }
    }

    /**
     * Builds values for a new row with both lengths at 0: build(42, 0, s, false) yields msg_id 42,
     * is_download 0, total_length 0, used_length 0 and file_url s.
     */
    public static ContentValues build(long msgID,
                                      long expireTime,
                                      String fileUri,
                                      boolean isDownload) {
        ContentValues values = new ContentValues();
        build(values, msgID, expireTime, 0L, 0L, fileUri, isDownload);
        return values;
    }

    public static Cursor queryByMsgId(Context context, long msgId) {
        ContentResolver contentResolver = context.getContentResolver();
        String selection = "msg_id = " + msgId;
        // A null projection returns all columns; the caller owns the cursor and must close it.
        return contentResolver.query(MxColumns.MxNetWorkFileColumns.CONTENT_URI, null, selection, null, null);
    }


    public static void deleteByMsgId(Context context, long msgId) {
        ContentResolver contentResolver = context.getContentResolver();
        String selection = "msg_id = " + msgId;
        int count = contentResolver.delete(MxColumns.MxNetWorkFileColumns.CONTENT_URI, selection, null);
        // The logged number is the count of rows deleted; 0 means no row matched.
        Logger.d("NetworkFileHelper", "delete network file item and id is %d", count);
    }

    /**
     * Opens and closes its own cursor, and returns null when there is no row or the stored
     * file_url is empty.
     */
    public static Uri getLocalFileUri(long msgId) {
        Cursor cursor = null;
        Uri uri = null;
        try {
            cursor = queryByMsgId(MipubApp.getApp(), msgId);
            uri = getLocalFileUri(cursor);
        } finally {
            Tools.closeQuietly(cursor);
        }
        return uri;
    }

    /**
     * Reads only the first row, so with duplicate rows for a msg_id the first one wins. The cursor
     * is not closed here.
     */
    public static Uri getLocalFileUri(Cursor cursor) {
        String localUri = null;
        Uri uri = null;
        if (cursor != null && cursor.moveToFirst()) {
            localUri = cursor.getString(cursor.getColumnIndex("file_url"));
        }
        if (!TextUtils.isEmpty(localUri)) {
            uri = Uri.parse(localUri);
        }
        return uri;
    }


}
