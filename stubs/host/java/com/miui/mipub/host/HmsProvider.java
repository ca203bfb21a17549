/*
 * Serves every call from one messages table in an in-memory SQLite database created empty in
 * onCreate; the uri selects nothing and only prefixes an inserted row's id.
 */
package com.miui.mipub.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the older app's message store at content://hms/, which the migration reads and
 * then empties. One table in memory with the columns the migration copies; Host registers it.
 */
public class HmsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table messages (_id integer primary key, address text, type integer, date integer,"
                + " read integer, seen integer, snippet text, mx_type integer, mx_extension text,"
                + " advanced_seen integer, mx_content text, mx_message_id text, mx_seq text)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("messages", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("messages", null, values)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("messages", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("messages", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
