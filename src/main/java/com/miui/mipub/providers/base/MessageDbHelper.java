/*
 * Static wrappers that forward each call unchanged to android.database.sqlite.SqliteWrapper. That
 * class catches SQLiteException and passes it to checkSQLiteException rather than letting it reach
 * the caller.
 */
package com.miui.mipub.providers.base;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;

/**
 * Content resolver calls that report SQLite errors instead of throwing them: the framework's
 * SqliteWrapper.
 */
public final class MessageDbHelper {

    private MessageDbHelper() {
    }

    /**
     * On a caught SQLiteException the wrapper returns null, so callers must handle a null cursor.
     */
    public static Cursor query(Context context, ContentResolver resolver, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        return SqliteWrapper.query(context, resolver, uri, projection, selection, selectionArgs, sortOrder);
    }

    public static int update(Context context, ContentResolver resolver, Uri uri, ContentValues values,
            String where, String[] selectionArgs) {
        // Returns -1 when the wrapper catches an SQLiteException.
        return SqliteWrapper.update(context, resolver, uri, values, where, selectionArgs);
    }

    public static void checkSQLiteException(Context context, SQLiteException e) {
        SqliteWrapper.checkSQLiteException(context, e);
    }
}
