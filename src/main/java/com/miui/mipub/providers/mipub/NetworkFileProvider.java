/*
 * Exposes the network_file table through a content provider with three Uri shapes: the bare
 * authority for the whole table, fileId/<number> for one row by _id, and msgId/<segment> for the
 * rows of one message. query, update and delete turn the matched Uri into an extra condition
 * combined with the caller's selection through concatenateWhere, then run the statement inside a
 * transaction. insert returns a fileId Uri for the new row. update and successful inserts notify
 * observers of the Uri that was passed in, and delete does not.
 */
package com.miui.mipub.providers.mipub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.miui.mipub.providers.base.MipubDatabaseUtils;
import com.miui.mipub.util.Logger;

public class NetworkFileProvider extends ContentProvider {
    private final static String TAG = "NetworkFileProvider";

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int MATCH_ALL = 0;
    private static final int MATCH_MSG_ID = 1;
    private static final int MATCH_FILE_ID = 2;

    static {
        // Match codes: MATCH_ALL for the authority with no path, MATCH_FILE_ID for fileId/
        // followed by digits, and MATCH_MSG_ID for msgId/ followed by any single segment.
        uriMatcher.addURI("com.miui.mipub.NetworkFileProvider", null, MATCH_ALL);
        uriMatcher.addURI("com.miui.mipub.NetworkFileProvider", "fileId/#", MATCH_FILE_ID);
        // Message ids must be numeric: the matcher accepts any segment here, and the methods below
        // pass it to Long.parseLong.
        uriMatcher.addURI("com.miui.mipub.NetworkFileProvider", "msgId/*", MATCH_MSG_ID);
    }

    /**
     * Shared helper obtained in onCreate; each operation opens its database from it.
     */
    private MipubDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = MipubDatabaseHelper.getInstance(getContext());
        return true;
    }

    /**
     * An id of zero or less leaves the caller's selection unchanged, so fileId/0 acts like the
     * whole-table Uri. The id condition is placed after the caller's selection for fileId but
     * before it for msgId.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.debug(TAG, "Start querying with : %s, selection='%s'", uri, selection);
        String newSelection = selection;
        switch (uriMatcher.match(uri)) {
            case MATCH_ALL:
                break;
            case MATCH_FILE_ID:
                // Segment 1 is the value after fileId/; for example fileId/42 adds _id = 42.
                long fileId = Long.parseLong(uri.getPathSegments().get(1));
                if (fileId > 0) {
                    newSelection = MipubDatabaseUtils.concatenateWhere(selection, "_id = " + fileId);
                }

                break;
            case MATCH_MSG_ID:
                long msgId = Long.parseLong(uri.getPathSegments().get(1));
                if (msgId > 0) {
                    newSelection = MipubDatabaseUtils.concatenateWhere("msg_id = " + msgId, selection);
                }

                break;
            default:
                // An unmatched Uri throws IllegalStateException rather than returning null.
                throw new IllegalStateException("Unrecognized URI:" + uri);
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The query runs inside a transaction on the readable database, and the cursor is returned
        // after the transaction ends. No notification Uri is set on the cursor here.
        db.beginTransaction();
        Cursor cursor = null;
        try {
            cursor = db.query("network_file", projection, newSelection, selectionArgs, null, null, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return cursor;
    }

    /**
     * Applies the same Uri-to-selection rules as query and returns the number of deleted rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Logger.debug(TAG, "Start deleting with : uri %s, selection='%s'", uri, selection);
        String newSelection = selection;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case MATCH_ALL:
                break;
            case MATCH_FILE_ID:
                long fileId = Long.parseLong(uri.getPathSegments().get(1));
                if (fileId > 0) {
                    newSelection = MipubDatabaseUtils.concatenateWhere(selection, "_id = " + fileId);
                }

                break;
            case MATCH_MSG_ID:
                long msgId = Long.parseLong(uri.getPathSegments().get(1));
                if (msgId > 0) {
                    newSelection = MipubDatabaseUtils.concatenateWhere("msg_id = " + msgId, selection);
                }

                break;
            default:
                throw new IllegalStateException("Unrecognized URI:" + uri);
        }
        db.beginTransaction();
        int count = 0;
        try {
            count = db.delete("network_file", newSelection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        Logger.debug(TAG, "delete some download items and the number is %d", count);
        return count;
    }

    /**
     * Applies the same Uri-to-selection rules as query. Observers of the given Uri are notified
     * after every update, even when no row changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        Logger.debug(TAG, "Start update with : uri %s, selection='%s'", uri, selection);
        String newSelection = selection;
        switch (uriMatcher.match(uri)) {
            case MATCH_ALL:
                break;
            case MATCH_FILE_ID:
                long fileId = Long.parseLong(uri.getPathSegments().get(1));
                if (fileId > 0) {
                    newSelection = MipubDatabaseUtils.concatenateWhere(selection, "_id = " + fileId);
                }

                break;
            case MATCH_MSG_ID:
                long msgId = Long.parseLong(uri.getPathSegments().get(1));
                if (msgId > 0) {
                    newSelection = MipubDatabaseUtils.concatenateWhere("msg_id = " + msgId, selection);
                }
                break;
            default:
                throw new IllegalStateException("Unrecognized URI:" + uri);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        int count = 0;
        try {
            count = db.update("network_file", values, newSelection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyUriChange(uri);
        Logger.debug(TAG, "update one download item and the row is %d", count);
        return count;
    }

    /**
     * The Uri path is not inspected, so any Uri inserts into network_file. On success it returns a
     * fileId/<row id> Uri under this authority, which the fileId match can read back; for example,
     * row 7 gives fileId/7. Observers are notified of the Uri passed in, not the new one.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri ret = null;
        Logger.info(TAG, "Start inserting  with :%s", uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            long _id = db.insert("network_file", null, values);
            // insert returns -1 on failure, so the method returns null and notifies no one.
            if (_id >= 0) {
                ret = Uri.parse("content://com.miui.mipub.NetworkFileProvider/fileId/" + _id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (ret != null) {
            notifyUriChange(uri);
        }
        Logger.debug(TAG, "insert one download item to network_file table and the uri is %s", ret == null ? "" : ret);
        return ret;
    }

    @Override
    public String getType(Uri uri) {

        // The same directory type is reported for every Uri, including single-row fileId Uris.
        return "vnd.android-dir/networkfile";

    }

    private void notifyUriChange(Uri uri) {
        Context context = getContext();
        context.getContentResolver().notifyChange(uri, null);
    }
}
