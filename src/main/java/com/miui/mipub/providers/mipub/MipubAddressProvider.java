/*
 * Exposes the "address" table of the shared MipubDatabaseHelper through a content provider. The
 * collection URI supports query and insert, and a URI carrying one address in its last segment
 * supports query and update. For that single-address URI, the decoded address is SQL-escaped and
 * combined with any caller selection, so results stay within that address. Each operation starts
 * an OperationTimer and calls logIfSlow on it after the database work.
 */
package com.miui.mipub.providers.mipub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.providers.base.MipubAddressContract;
import com.miui.mipub.providers.base.MipubDatabaseUtils;
import com.miui.mipub.providers.base.OperationTimer;
import com.miui.mipub.providers.base.ProviderUriMatcher;
import com.miui.mipub.util.Logger;

public class MipubAddressProvider extends ContentProvider {
    private static final int URI_ALL_ADDRESS = 1;

    private static final int URI_SINGLE_ADDRESS = 2;

    private static final ProviderUriMatcher uriMatcher = new ProviderUriMatcher(-1);

    static {
        // A null path registers the bare authority as the collection URI; "#" is the
        // single-address pattern whose segment the methods below read as the address text.
        uriMatcher.addUri("com.miui.mipub.MipubAddressProvider", null, URI_ALL_ADDRESS, false);
        uriMatcher.addUri("com.miui.mipub.MipubAddressProvider", "#", URI_SINGLE_ADDRESS, false);
    }

    private MipubDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // The helper comes from getInstance, so it is shared rather than owned here; the database
        // is opened lazily by each operation.
        dbHelper = MipubDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        OperationTimer timer = new OperationTimer("query " + uri.toString() + " with selection " + selection);
        Cursor cursor = null;
        switch(uriMatcher.match(uri)) {
            case URI_ALL_ADDRESS:
                cursor = dbHelper.getReadableDatabase().query("address",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case URI_SINGLE_ADDRESS:
                // Uri.decode reverses the Uri.encode applied when insertAddress builds the
                // returned URI.
                String address = Uri.decode(uri.getLastPathSegment());
                if(TextUtils.isEmpty(address)) {
                    throw new IllegalArgumentException("URI_SINGLE_ADDRESS, no address parameter, URI:" + uri);
                }
                // sqlEscapeString quotes the address, so text with quotes stays a literal, and
                // concatenateWhere combines it with the caller's selection and its arguments.
                selection = MipubDatabaseUtils.concatenateWhere("address = " + DatabaseUtils.sqlEscapeString(address), selection);
                cursor = dbHelper.getReadableDatabase().query("address",
                        projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                // Unlike insert and update, which return null or 0, an unmatched URI makes query
                // throw.
                throw new IllegalStateException("Unrecognized URI:" + uri);
        }
        timer.logIfSlow();
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android-dir/mipubaddress";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Logger.log("MipubAddressProvider", "MipubMsgProvider Start inserting  with :%s", uri);
        OperationTimer timer = new OperationTimer("insert " + uri.toString());
        Uri outUri = null;
        switch (uriMatcher.match(uri)) {
            case URI_ALL_ADDRESS:
                // Only the collection URI inserts; a single-address URI returns null.
                outUri = insertAddress(uri, values);
                break;
        }
        timer.logIfSlow();
        return outUri;
    }

    private Uri insertAddress(Uri uri, ContentValues values) {
        Uri outUri = null;
        String address = values.getAsString("address");
        // Rows without a non-empty "address" value are skipped and give a null URI.
        if(!TextUtils.isEmpty(address)) {
            long id = MipubDatabaseUtils.insertAddress(dbHelper, address, values);
            // A negative id is treated as a failed insert and also gives null.
            if(id >= 0) {
                // The returned URI carries the encoded address, not the row id, so it can be
                // passed straight to query or update.
                outUri = Uri.withAppendedPath(MipubAddressContract.CONTENT_URI, Uri.encode(address));
            }
        }
        return outUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletion is not supported; every call reports zero rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        OperationTimer timer = new OperationTimer("update " + uri.toString() + " with selection " + selection);
        int rowsAffected = 0;
        switch(uriMatcher.match(uri)) {
            case URI_SINGLE_ADDRESS:
                rowsAffected = updateAddress(uri, values, selection, selectionArgs);
                break;
        }
        timer.logIfSlow();
        return rowsAffected;
    }

    private int updateAddress(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String address = Uri.decode(uri.getLastPathSegment());
        // With an empty segment the selection is not narrowed, so the update applies to every row
        // the caller's selection matches.
        if (!TextUtils.isEmpty(address)) {
            selection = MipubDatabaseUtils.concatenateWhere("address = "
                    + DatabaseUtils.sqlEscapeString(address), selection);
        }
        return dbHelper.getWritableDatabase().update("address",
                values, selection, selectionArgs);
    }
}
