/*
 * Static helpers over the network file content provider, keyed by msg_id. Rows are selected with a
 * "msg_id = <id>" clause built from the long id. fillValues and buildValues shape ContentValues
 * for insert and update. query, queryFileUri and parseFileUri read a row back; the caller owns and
 * must close the cursor returned by query.
 */
package com.miui.mipub.filecache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.MipubApp;
import com.miui.mipub.providers.base.NetworkFileContract;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;

public final class NetworkFileDao {

    public static void insert(Context context, ContentValues values) {
        context.getContentResolver().insert(NetworkFileContract.CONTENT_URI, values);
    }

    /**
     * Updates every row whose msg_id matches; the update count is not returned.
     */
    public static void update(Context context, ContentValues values, long mid) {
        final String sel = "msg_id = " + mid;
        context.getContentResolver().update(NetworkFileContract.CONTENT_URI, values, sel, null);
    }

    /**
     * total and processed go into total_length and used_length. file_url is set only when
     * non-empty, so an update built with a null url leaves the stored url alone. is_download ends
     * up stored as 1 or 0.
     */
    public static void fillValues(ContentValues values,
            long msgId, long convId, long total, long processed, String fileUrl, boolean isDownload) {
        values.put("msg_id", msgId);
        values.put("is_download", isDownload);
        values.put("total_length", total);
        values.put("used_length", processed);
        values.put("is_download", isDownload ? 1 : 0);
        if (!TextUtils.isEmpty(fileUrl)) {
            values.put("file_url", fileUrl);
        }
    }

    /**
     * Starts both lengths at 0, as used for a newly inserted row.
     */
    public static ContentValues buildValues(long msgId, long convId, String fileUrl, boolean isDownload) {
        ContentValues v = new ContentValues();
        fillValues(v, msgId, convId, 0, 0, fileUrl, isDownload);
        return v;
    }

    public static Cursor query(Context context, long msgId) {
        ContentResolver resolver = context.getContentResolver();
        String selection = "msg_id = " + msgId;
        return resolver.query(NetworkFileContract.CONTENT_URI, null, selection, null, null);
    }

    /**
     * Logs the number of rows removed, which is 0 when no row matched.
     */
    public static void delete(Context context, long msgId) {
        ContentResolver resolver = context.getContentResolver();
        String selection = "msg_id = " + msgId;
        int deleteCount = resolver.delete(NetworkFileContract.CONTENT_URI, selection, null);
        Logger.notice("NetworkFileHelper", "delete network file item and id is %d", deleteCount);
    }

    /**
     * 从介质中得本地文件的Uri地址
     */
    public static Uri queryFileUri(long msgId) {
        // The cursor is closed in finally even though parseFileUri returns first.
        Cursor cursor = null;
        try {
            cursor = query(MipubApp.getAppContext(), msgId);
            return parseFileUri(cursor);
        } finally {
            CommonTools.closeQuietly(cursor);
        }
    }

    /**
     * Reads file_url from the first row only; a null cursor, no rows or an empty value gives null.
     * The cursor is not closed here.
     */
    public static Uri parseFileUri(Cursor cursor) {
        String path = null;
        if (cursor != null && cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndex("file_url"));
        }
        if (!TextUtils.isEmpty(path)) {
            return Uri.parse(path);
        }
        return null;
    }
}
