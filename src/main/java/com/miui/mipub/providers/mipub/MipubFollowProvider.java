/*
 * Serves follow records for mipub accounts through a content provider, reading and writing the
 * local mipub_info and mipub_entity tables and routing some URIs to sync handlers that use the
 * network. The static matcher maps paths under two authorities to codes 0, 1, 1000, 1001 and 100.
 * onCreate creates handlers only for codes 0 and 1, so codes 1000 and 1001 touch the database
 * alone. Reads either turn a handler's network response into a one-row cursor or return local rows
 * and then start a handler query. update and delete let a handler answer first and fall back to
 * the database, and each successful local write recomputes the followed flag through MipubUtils.
 */
package com.miui.mipub.providers.mipub;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.miui.mipub.providers.base.CacheUriBase;
import com.miui.mipub.providers.base.MipubFollowContract;
import com.miui.mipub.providers.base.ProviderUriMatcher;
import com.miui.mipub.request.AccountRequest;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;
import com.xiaomi.accountsdk.request.SimpleRequest.MapContent;
import com.xiaomi.accountsdk.utils.EasyMap;

import java.util.HashMap;
import java.util.Map;

import miui.mipub.MipubUtils;

public class MipubFollowProvider extends ContentProvider {
    /**
     * Built with -1 as the code for an unmatched URI, which is the value update checks before
     * doing anything.
     */
    private static final ProviderUriMatcher uriMatcher = new ProviderUriMatcher(-1);
    MipubDatabaseHelper dbHelper;
    /**
     * Sync handlers keyed by match code; onCreate fills only keys 0 and 1, so lookups for 1000 or
     * 1001 find nothing.
     */
    private final HashMap<Integer, CacheUriBase> handlers = new HashMap<Integer, CacheUriBase>();

    public boolean onCreate() {
        // Opens the shared database helper before the handlers are registered.
        this.dbHelper = MipubDatabaseHelper.getInstance(getContext());
        this.handlers.put(0, new FollowListSync(this));
        this.handlers.put(1, new FollowStatusSync(this));
        return true;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor info = null;
        MapContent response = null;
        Logger.info("MipubFollowProvider", "MipubFollowProvider Start querying with :%s", uri);
        Context context = getContext();
        int match = uriMatcher.match(context, uri);
        switch (match) {
            case 0:
            case 1:
            case 1000:
            case 1001:
                // With netOnly set, only the handler's response is returned, as a cursor with a
                // single status column; for 1000 or 1001 no handler exists, so the null response
                // yields an empty cursor.
                if (uri.getBooleanQueryParameter("netOnly", false)) {
                    if (this.handlers.containsKey(match)) {
                        response = this.handlers.get(match).query(uri, projection, selection, selectionArgs, sortOrder);
                    }
                    info = toCursor(response, new String[]{"status"});
                    break;
                }
                // The local cursor is built first and returned at once, while the handler's
                // startQuery runs after it for the same arguments.
                info = queryLocal(uri, projection, selection, selectionArgs, sortOrder);
                if (this.handlers.containsKey(match)) {
                    this.handlers.get(match).startQuery(uri, projection, selection, selectionArgs, sortOrder);
                }
                break;
            case 100:
                // Code 100 decodes the last path segment and sends it as mipubId; a failed request
                // gives a null response and so an empty cursor with name, iconUrl and desc
                // columns.
                info = toCursor(fetchNetworkData(context, "http://mp.huangye.miui.com/mapi/mipub/info", new EasyMap().easyPut("mipubId", Uri.decode(uri.getLastPathSegment()))), new String[]{"name", "iconUrl", "desc"});
                break;
            default:
                // Unmatched URIs only log, and query returns null.
                Logger.warn("MipubFollowProvider", "update action is not supported, URI: %s", uri);
                break;
        }
        return info;
    }

    private Cursor queryLocal(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        switch (uriMatcher.match(getContext(), uri)) {
            case 0:
            case 1000:
                cursor = queryFollowedMipubs(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 1:
            case 1001:
                cursor = queryFollowedById(uri, projection, selection, selectionArgs, sortOrder);
                break;
            default:
                throw new IllegalStateException("update action is not supported, URI:" + uri);
        }
        if (cursor != null) {
            // Every local cursor watches CONTENT_URI, so a notifyChange on that URI tells all open
            // list and item cursors to reload.
            cursor.setNotificationUri(getContext().getContentResolver(), MipubFollowContract.CONTENT_URI);
        }
        return cursor;
    }

    private Cursor queryFollowedById(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A segment that is not a number throws NumberFormatException. For a URI ending in 42 and
        // selection "follow = 1" the final selection is "follow = 1 AND mipub_id=42"; sortOrder is
        // not used.
        long mipubId = Long.parseLong(uri.getLastPathSegment());
        if (selection != null) {
            selection = new StringBuilder(selection).append(" AND ").append("mipub_id").append("=").append(mipubId).toString();
        } else {
            selection = "mipub_id=" + mipubId;
        }
        return this.dbHelper.getReadableDatabase().query("mipub_info", projection, selection, selectionArgs, null, null, null, null);
    }

    private Cursor queryFollowedMipubs(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();
        // The caller's projection and selection pick rows of mipub_info, and column 0 of those
        // rows is read as the mipub id, so the projection must put the id first.
        Cursor followedInfoCursor = db.query("mipub_info", projection, selection, selectionArgs, null, null, null, null);
        try {
            // The entity query ignores the caller's sortOrder and always orders by sortKey.
            return db.query("mipub_entity", new String[]{"mipubId", "name", "iconUrl", "vipIconUrl", "menu", "yellowpageId"}, buildMipubIdInClause(followedInfoCursor), null, null, null, "sortKey");
        } finally {
            // The follow cursor is only needed to build the IN clause string, so it is closed
            // here, before the entity cursor reaches the caller.
            CommonTools.closeQuietly(followedInfoCursor);
        }
    }

    /**
     * Ids 5 and 9 give "mipubId in (5,9)"; no rows give "mipubId in ()". The comma is skipped
     * after the row for which isLast is true.
     */
    private String buildMipubIdInClause(Cursor followedInfoCursor) {
        StringBuilder inClause = new StringBuilder("mipubId").append(" in (");
        while (followedInfoCursor.moveToNext()) {
            inClause.append(String.valueOf(followedInfoCursor.getLong(0)));
            if (!followedInfoCursor.isLast()) {
                inClause.append(",");
            }
        }
        inClause.append(")");
        return inClause.toString();
    }

    private MapContent fetchNetworkData(Context context, String url, EasyMap params) {
        try {
            // Any exception is printed and turned into null, so callers see a missing response
            // instead of a thrown error.
            return AccountRequest.getRequest(context, url, params, false);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * With data {"status":1} and columns ["status"] the cursor holds one row [1], and keys missing
     * from the map become null. A null response gives an empty cursor, while a body whose data is
     * not a map gives null.
     */
    private Cursor toCursor(MapContent response, String[] colNames) {
        Cursor cursor = new MatrixCursor(colNames);
        if (response != null) {
            Object data = response.getFromBody("data");
            if (data instanceof Map) {
                Map<String, Object> map = (Map) data;
                int colCnt = colNames.length;
                Object[] colVals = new Object[colCnt];
                for (int i = 0; i < colCnt; i++) {
                    colVals[i] = map.get(colNames[i]);
                }
                ((MatrixCursor) cursor).addRow(colVals);
            } else {
                Logger.error("MipubFollowProvider", "no invalid data contained in response");
                CommonTools.closeQuietly(cursor);
                cursor = null;
            }
        }
        return cursor;
    }

    public String getType(Uri uri) {
        // The same MIME type is returned for every URI, matched or not.
        return "vnd.android-dir/mipubfollow";
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Logger.info("MipubFollowProvider", "MipubFollowProvider Start update with : uri %s", uri);
        int match = uriMatcher.match(getContext(), uri);
        if (-1 == match) {
            throw new IllegalStateException("update action is not supported, URI:" + uri);
        }
        // A handler count other than zero is returned directly and the local table is not updated;
        // zero falls through to the database.
        CacheUriBase handler = this.handlers.get(match);
        int count;
        if (handler != null) {
            count = handler.update(uri, values, selection, selectionArgs);
            if (count != 0) {
                return count;
            }
        }
        count = updateLocal(uri, values, selection, selectionArgs);
        // For item URIs an update that changes no row becomes an insert, so the result is 1 when
        // the row is created and 0 when the insert fails; list URIs return the local count
        // unchanged.
        if (count <= 0) {
            switch (match) {
                case 1:
                case 1001:
                    if (insertFollow(uri, values) != null) {
                        return 1;
                    }
                    return 0;
            }
        }
        return count;
    }

    final int updateLocal(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int action = uriMatcher.match(getContext(), uri);
        switch (action) {
            case 0:
            case 1000:
                break;
            case 1:
            case 1001:
                // For item URIs the caller's selection is replaced by the id from the path, parsed
                // here as an int.
                selection = "mipub_id = " + Integer.parseInt(uri.getLastPathSegment());
                break;
            default:
                throw new IllegalStateException("update action is not supported, URI:" + uri);
        }
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        int count = db.update("mipub_info", values, selection, selectionArgs);
        if (count > 0) {
            // Only code 1 notifies the item URI itself; code 1001 notifies just the list URI
            // below, and both refresh the followed flag.
            if (action == 1) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            getContext().getContentResolver().notifyChange(MipubFollowContract.CONTENT_URI_MIPUBINFO, null);
            refreshFollowedState(db);
        }
        return count;
    }

    public Uri insert(Uri uri, ContentValues values) {
        // Public inserts always fail; rows are added only through insertFollow, which update calls
        // when nothing was updated.
        throw new IllegalStateException("insert action is not supported, URI:" + uri);
    }

    Uri insertFollow(Uri uri, ContentValues values) {
        int action = uriMatcher.match(getContext(), uri);
        switch (action) {
            case 0:
            case 1000:
                // The passed ContentValues is changed in place to carry the follow time in
                // milliseconds.
                values.put("follow_time", System.currentTimeMillis());
                break;
            case 1:
            case 1001:
                values.put("mipub_id", Integer.valueOf(uri.getLastPathSegment()));
                values.put("follow_time", System.currentTimeMillis());
                break;
            default:
                throw new IllegalStateException("insert action is not supported, URI:" + uri);
        }
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, in which case the method returns null and
        // sends no notification.
        if (db.insert("mipub_info", null, values) > -1) {
            if (action == 1) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            getContext().getContentResolver().notifyChange(MipubFollowContract.CONTENT_URI_MIPUBINFO, null);
            refreshFollowedState(db);
        } else {
            uri = null;
        }
        return uri;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int action = uriMatcher.match(getContext(), uri);
        switch (action) {
            // Only the local list URI can delete; since no handler is registered under 1000, the
            // delete goes straight to mipub_info with the caller's selection.
            case 1000:
                CacheUriBase handler = this.handlers.get(action);
                int count;
                if (handler != null) {
                    count = handler.delete(uri, selection, selectionArgs);
                    if (count != 0) {
                        return count;
                    }
                }
                SQLiteDatabase db = this.dbHelper.getWritableDatabase();
                count = db.delete("mipub_info", selection, selectionArgs);
                if (count > 0) {
                    // Unlike update and insert, a delete notifies only the URI it was called with,
                    // not CONTENT_URI_MIPUBINFO.
                    getContext().getContentResolver().notifyChange(uri, null);
                    refreshFollowedState(db);
                }
                return count;
            default:
                throw new IllegalStateException("delete action is not supported, URI:" + uri);
        }
    }

    /**
     * The flag is true when at least one row has follow equal to 1, so it changes only after the
     * first follow or the last unfollow.
     */
    final void refreshFollowedState(SQLiteDatabase db) {
        int followedCount = countFollowed(db);
        ContentResolver contentResolver = getContext().getContentResolver();
        MipubUtils.setHasFollowedMipubs(contentResolver, followedCount > 0);
    }

    private int countFollowed(SQLiteDatabase db) {
        // The follow value 1 is bound as the string "1" through a placeholder; a null cursor or no
        // row counts as zero.
        Cursor cursor = db.query("mipub_info", new String[]{"count(*)"}, "follow = ?", new String[]{String.valueOf(1)}, null, null, null, null);
        int count;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                } else {
                    count = 0;
                }
            } finally {
                CommonTools.closeQuietly(cursor);
            }
        } else {
            count = 0;
        }
        return count;
    }

    static {
        // Both authorities map their paths to the same codes, so the same handlers and local
        // methods serve either one.
        uriMatcher.add("hmscommon", "mipub_info", 0, true);
        uriMatcher.add("hmscommon", "mipub_info/#", 1, true);
        uriMatcher.add("hmscommon", "mipub_info/local", 1000, false);
        uriMatcher.add("hmscommon", "mipub_info/local/#", 1001, false);
        uriMatcher.add("hmscommon", "mipub_info/net/#", 100, true);
        uriMatcher.add("hmscommon", "mipub_info/local", 1000, false);
        uriMatcher.add("com.miui.mipub.MipubFollowProvider", "follow", 0, true);
        uriMatcher.add("com.miui.mipub.MipubFollowProvider", "follow/#", 1, true);
        uriMatcher.add("com.miui.mipub.MipubFollowProvider", "follow/local", 1000, false);
        uriMatcher.add("com.miui.mipub.MipubFollowProvider", "follow/local/#", 1001, false);
        uriMatcher.add("com.miui.mipub.MipubFollowProvider", "mipub_info/net/#", 100, true);
        uriMatcher.add("com.miui.mipub.MipubFollowProvider", "mipub_info/local", 1000, false);
    }
}
