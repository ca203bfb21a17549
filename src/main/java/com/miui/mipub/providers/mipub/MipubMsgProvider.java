/*
 * Serves a content provider over a SQLite database holding messages, conversation threads,
 * canonical addresses and a stat table. The URI matcher turns each URI into an integer code, and
 * query, insert, update and delete each dispatch on that code. Message writes run in a
 * transaction. They collect the affected thread ids first, then ask BatchModeHelper to refresh
 * each thread and to notify the given URI plus the conversations and message content URIs. A
 * thread lookup resolves each recipient address to a row id, creating address and thread rows when
 * none match. Obsolete cleanup removes threads with stick_time 0 and no messages, then address
 * rows no remaining thread lists.
 */
package com.miui.mipub.providers.mipub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.providers.base.MipubDbInfo;
import com.miui.mipub.providers.base.MipubDatabaseUtils;
import com.miui.mipub.providers.base.MipubMsgContract;
import com.miui.mipub.providers.base.OperationTimer;
import com.miui.mipub.util.DeviceInfo;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MipubMsgProvider extends ContentProvider {
    /**
     * Built once in the static block and shared by every switch below. An unmatched URI yields
     * NO_MATCH: query and delete throw on it, insert returns null, and update returns 0.
     */
    private static final UriMatcher uriMatcher;

    /**
     * Set in onCreate; every database access below goes through this helper.
     */
    private MipubDatabaseHelper dbHelper;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Code 0 is the bare authority and addresses the whole message table.
        uriMatcher.addURI("com.miui.mipub.MipubMsgProvider", null, 0);
        // Code 1 takes a numeric message id as the only path segment, so the id is segment 0.
        uriMatcher.addURI("com.miui.mipub.MipubMsgProvider", "#", 1);
        // Code 2 carries the thread id in path segment 1; query parses it as a long while update
        // quotes it as a string.
        uriMatcher.addURI("com.miui.mipub.MipubMsgProvider",
                "threadId/*", 2);
        uriMatcher.addURI("com.miui.mipub.MipubMsgProvider", "address/*", 3);
        // For code 4, segment 1 is used as a threads.sp_type value that filters messages through a
        // subquery.
        uriMatcher.addURI("com.miui.mipub.MipubMsgProvider", "seen/#", 4);
        uriMatcher.addURI("com.miui.mipub.MipubMsgProvider",
                "conversations", 5);
        uriMatcher.addURI("com.miui.mipub.MipubMsgProvider",
                "threadId", 6);
        uriMatcher.addURI("com.miui.mipub.MipubMsgProvider",
                "conversation", 7);
        uriMatcher.addURI("com.miui.mipub.MipubMsgProvider",
                "conversations/obsolete", 8);
        uriMatcher.addURI("com.miui.mipub.MipubMsgProvider",
                "conversations/#", 9);
        uriMatcher.addURI("com.miui.mipub.MipubMsgProvider",
                "threads", 11);
        // Codes are not registered in numeric order; in query, 11 shares the threads branch with
        // 5.
        uriMatcher.addURI("com.miui.mipub.MipubMsgProvider",
                "deviceId", 10);
        uriMatcher.addURI("com.miui.mipub.MipubMsgProvider",
                "stat", 12);
    }

    @Override
    public boolean onCreate() {
        dbHelper = MipubDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.info("MipubMsgProvider", "MipubMsgProvider Start querying with :%s", uri);
        Cursor returnCursor;
        OperationTimer operationTimer = new OperationTimer("query " + uri.toString() + " with selection " + selection);
        switch (uriMatcher.match(uri)) {
            case 0:
                returnCursor = queryTable(MipubMsgContract.CONTENT_URI, "mipubmsg", projection, selection, selectionArgs, sortOrder);
                break;
            case 1:
                // The # pattern admits only digits. An id of 0 leaves the caller's selection
                // unchanged, so every row that selection matches is returned.
                long id = Long.parseLong(uri.getPathSegments().get(0));
                if (id > 0L) {
                    selection = MipubDatabaseUtils.concatenateWhere(selection, "_id = " + id);
                }
                returnCursor = queryTable(MipubMsgContract.CONTENT_URI, "mipubmsg", projection, selection, selectionArgs, sortOrder);
                break;
            case 2:
                // The * pattern accepts any text, so a non-numeric segment makes parseLong throw.
                // A non-positive id adds no thread filter.
                long threadId = Long.parseLong(uri.getPathSegments().get(1));
                if (threadId > 0L) {
                    selection = MipubDatabaseUtils.concatenateWhere("thread_id = " + threadId, selection);
                }
                // An optional limit parameter such as ?limit=20 becomes the SQL LIMIT; an absent
                // or empty value means no limit.
                String limitQuery = uri.getQueryParameter("limit");
                String limit = TextUtils.isEmpty(limitQuery) ? null : limitQuery;
                returnCursor = queryTableWithLimit(MipubMsgContract.CONTENT_URI, "mipubmsg", projection, selection, selectionArgs, sortOrder, limit);
                break;
            case 3:
                String address = uri.getPathSegments().get(1);
                // The address is URL-decoded first, then quoted with sqlEscapeString so it can be
                // appended as a literal.
                address = URLDecoder.decode(address);
                selection = MipubDatabaseUtils.concatenateWhere(selection, "address = " + DatabaseUtils.sqlEscapeString(address));
                returnCursor = queryTable(MipubMsgContract.CONTENT_URI, "mipubmsg", projection, selection, selectionArgs, sortOrder);
                break;
            case 4:
                String spType = uri.getPathSegments().get(1);
                // The segment is inserted unquoted, and the # pattern restricts it to digits.
                selection = MipubDatabaseUtils.concatenateWhere(selection, "exists (SELECT 1 FROM threads WHERE threads._id=mipubmsg.thread_id AND threads.sp_type=" + spType + ")");
                returnCursor = queryTable(MipubMsgContract.CONTENT_URI, "mipubmsg", projection, selection, selectionArgs, sortOrder);
                break;
            case 5:
            case 11:
                // Both codes read the threads table directly with the caller's arguments.
                returnCursor = queryThreads(projection, selection, selectionArgs, sortOrder);
                break;
            case 6:
                // Recipients come from repeated recipient query parameters. New threads get
                // sync_state 0, and the cursor holds only _id.
                List<String> recipients = getRecipients(uri);
                returnCursor = getThreadId(recipients, new String[]{"_id"}, 0);
                break;
            case 10:
                // Returned as a one-row cursor with a single column named deviceId.
                String deviceId = DeviceInfo.getDeviceId(getContext());
                String[] columns = new String[1];
                columns[0] = "deviceId";
                returnCursor = new MatrixCursor(columns);
                ((MatrixCursor) returnCursor).addRow(new Object[]{deviceId});
                break;
            case 12:
                // queryTableWithLimit sets the message content URI as the notification URI; the
                // call after the switch then replaces it with this stat uri.
                returnCursor = queryTable(uri, "mipubstat", projection, selection, selectionArgs, sortOrder);
                break;
            default:
                throw new IllegalStateException("Unrecognized URI:" + uri);
        }

        if (returnCursor != null) {
            // This replaces the notification URI set inside queryTableWithLimit, so observers of
            // the requested URI are the ones notified.
            returnCursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        operationTimer.logIfSlow();
        return returnCursor;
    }

    private Cursor queryTable(Uri uri, String tableName, String[] projection, String where, String[] whereArgs, String sort) {
        return queryTableWithLimit(uri, tableName, projection, where, whereArgs, sort, null);
    }

    /**
     * Builds a plain SELECT with SQLiteQueryBuilder and runs it raw inside a transaction on the
     * readable database. On any exception the error is logged at debug level and the cursor
     * obtained so far, possibly null, is returned. The transaction is then ended without being
     * marked successful.
     */
    private Cursor queryTableWithLimit(Uri uri, String tableName, String[] projection, String where, String[] whereArgs, String sort, String limit) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        db.beginTransaction();
        Cursor cursor = null;
        try {
            // An empty limit string is turned into null so that no LIMIT clause is emitted.
            String queryString = SQLiteQueryBuilder.buildQueryString(false, tableName, projection, where, null, null, sort, TextUtils.isEmpty(limit) ? null : limit);
            cursor = db.rawQuery(queryString, whereArgs);
            if (cursor != null)
                cursor.setNotificationUri(getContext().getContentResolver(), MipubMsgContract.CONTENT_URI);
            db.setTransactionSuccessful();
        } catch (Exception exception) {
            Logger.debug("MipubMsgProvider", "query table error", exception);
            return cursor;
        } finally {
            db.endTransaction();
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned for every URI, including thread and stat URIs.
        return "vnd.android-dir/mipubmsg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Logger.info("MipubMsgProvider", "MipubMsgProvider Start inserting  with : %s", uri);
        Uri retUri = null;
        OperationTimer operationTimer = new OperationTimer("insert " + uri.toString());
        int matchedId = uriMatcher.match(uri);
        // Codes 5 through 11 and unmatched URIs fall to default, which returns null without
        // touching the database.
        switch (matchedId) {
            default:
                break;
            case 12:
                retUri = insertStat(uri, values);
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                retUri = insertMessage(uri, values);
                break;
        }
        operationTimer.logIfSlow();
        return retUri;
    }

    /**
     * Inserts one message row and refreshes its thread in one transaction, then sends the change
     * notifications once that transaction has ended.
     */
    private Uri insertMessage(Uri url, ContentValues values) {
        long rowId = 0L;
        Uri retUri = null;

        Integer read = values.getAsInteger("read");

        // A read value of 1 is copied into seen in the passed ContentValues, so a read message is
        // never stored as unseen.
        if (read != null && read == 1) {
            values.put("seen", read);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            rowId = db.insert("mipubmsg", null, values);
            // When insert returns -1, retUri stays null, but the thread refresh and the
            // notifications still run.
            if (rowId >= 0) {
                retUri = Uri.withAppendedPath(MipubMsgContract.CONTENT_URI, String.valueOf(rowId));
            }

            // thread_id must be present in values, because getAsLong returns null for a missing
            // key and unboxing it into long throws.
            long threadId = values.getAsLong("thread_id");
            if (threadId > 0L) {
                BatchModeHelper.getInstance().updateThread(getContext(), db, threadId);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Observers of the insert URI receive it with newMsg=true appended. The conversations and
        // content URIs are notified without it.
        Uri insertUrl = url.buildUpon().appendQueryParameter("newMsg", "true").build();
        notifyChanges(getContext(), insertUrl);
        return retUri;
    }

    /**
     * Inserts into mipubstat without a transaction or notification. It returns a URI under
     * STAT_CONTENT_URI, or null when insert returns -1.
     */
    private Uri insertStat(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert("mipubstat", null, values);
        if (rowId >= 0L) {
            return Uri.withAppendedPath(MipubMsgContract.STAT_CONTENT_URI, String.valueOf(rowId));
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Logger.info("MipubMsgProvider", "MipubMsgProvider Start deleting with : uri %s", uri);
        int deleteRows = 0;
        OperationTimer operationTimer = new OperationTimer("delete " + uri.toString() + " with selection " + selection);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            default:
                throw new IllegalStateException("Unrecognized URI:" + uri);
            case 0:
                deleteRows = deleteMessages(getContext(), db, selection, selectionArgs, uri);
                break;
            case 1:
                // The id is read from the last path segment; for the single-segment # pattern this
                // is the same as segment 0. An id of 0 deletes nothing and returns 0.
                String idStr = uri.getLastPathSegment();
                long id = 0;
                try {
                    id = Long.parseLong(idStr);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Bad argument id + " + idStr);
                }
                if (id > 0L) {
                    selection = "_id = " + id;
                    deleteRows = deleteMessages(getContext(), db, selection, null, uri);
                }
                break;
            case 5:
                // beginBatchOps and endBatchOps bracket the deletion, and the finally block ends
                // the batch even when deleteMessages throws.
                BatchModeHelper batchHelper = BatchModeHelper.getInstance();
                batchHelper.beginBatchOps(getContext(), db);
                try {
                    deleteRows = deleteMessages(getContext(), db, selection, selectionArgs, uri);
                } finally {
                    batchHelper.endBatchOps();
                }
                // After the batch, whose deferred updateStickTime unsticks the emptied threads.
                deleteObsoleteThreads(db, -1L);
                break;
            case 7:
                // Deletes thread rows directly with the caller's selection, with no thread refresh
                // or address cleanup.
                deleteRows = db.delete("threads", selection, selectionArgs);
                break;
            case 8:
                // Passing -1 checks every thread and also prunes unreferenced address rows.
                deleteRows = deleteObsoleteThreads(db, -1L);
                break;
            case 12:
                deleteRows = db.delete("mipubstat", selection, selectionArgs);
                break;
        }

        // Only the requested URI is notified here; deleteMessages has already sent its own
        // notifications through BatchModeHelper.
        if (deleteRows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        operationTimer.logIfSlow();
        return deleteRows;
    }

    /**
     * Static, so it works on any database passed in. Thread ids are read before deleting, because
     * the deleted rows can no longer show which threads they belonged to. Each of those threads is
     * refreshed only when at least one row was removed. The notifications go out even when nothing
     * was deleted.
     */
    static int deleteMessages(Context context, SQLiteDatabase db, String selection, String[] selectionArgs, Uri uri) {
        HashSet<Long> threadIds = MipubDatabaseUtils.queryIds(db, "mipubmsg",
                "DISTINCT thread_id", selection,
                selectionArgs);
        db.beginTransaction();
        int deleteCount = 0;
        try {
            deleteCount = db.delete("mipubmsg", selection, selectionArgs);
            if (deleteCount > 0) {
                Iterator<Long> iterator = threadIds.iterator();
                while (iterator.hasNext()) {
                    long threadId = iterator.next();
                    BatchModeHelper.getInstance().updateThread(context, db, threadId);
                }
            }
            notifyChanges(context, uri);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return deleteCount;
    }

    public static int deleteObsoleteThreads(SQLiteDatabase db, long threadId) {
        // With -1, every thread with stick_time 0 and no message rows is deleted. Any other value
        // limits the check to that one thread, and the address cleanup below is skipped.
        String where = "stick_time=0 AND _id NOT IN (SELECT distinct thread_id FROM mipubmsg WHERE (thread_id is not null))";
        if (threadId != -1L) {
            where = "_id = " + threadId + " AND stick_time=0" + " AND _id NOT IN (SELECT distinct thread_id FROM mipubmsg WHERE (thread_id is not null))";
        }
        int delCount = 0;
        db.beginTransaction();
        try {
            delCount = db.delete("threads", where, null);
            Logger.notice("MipubMsgProvider", "Deleted %d obsolete threads", delCount);
            if (threadId == -1L) {
                String addrSelection = null;
                Cursor cursor = db.rawQuery("SELECT DISTINCT recipient_ids FROM threads WHERE _id > 0", null);
                // If rawQuery returns null, the address cleanup is skipped entirely, though the
                // thread deletion still commits.
                if (cursor != null) {
                    try {
                        // When no thread remains, addrSelection stays null and the delete below
                        // removes every address row.
                        if (cursor.getCount() > 0) {
                            HashSet<String> addressIds = new HashSet<>();
                            cursor.moveToPosition(-1);
                            while (cursor.moveToNext()) {
                                String val = cursor.getString(0);
                                // recipient_ids is split on single spaces, so "3 12" yields 3 and
                                // 12; empty pieces from repeated spaces are skipped.
                                String[] ids = val.split(" ");
                                for (int i = 0; i < ids.length; i++) {
                                    String addr = ids[i];
                                    if (!addr.isEmpty()) {
                                        addressIds.add(addr);
                                    }
                                }
                            }
                            // The ids are joined unquoted, for example _id NOT IN (3,12). The
                            // HashSet removes ids that several threads share.
                            addrSelection = (new StringBuilder()).append("_id NOT IN (").append(TextUtils.join(",", addressIds)).append(")").toString();
                        }
                    } finally {
                        CommonTools.closeQuietly(cursor);
                    }
                    int addrDelCount = db.delete("address", addrSelection, null);
                    Logger.notice("MipubMsgProvider", "Deleted %d obsolete canonical addresses", addrDelCount);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The count returned covers thread rows only, not the deleted addresses.
        return delCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Logger.info("MipubMsgProvider", "MipubMsgProvider Start update with : uri %s", uri);
        int updateCount = 0;
        OperationTimer operationTimer = new OperationTimer("update " + uri.toString() + " with selection " + selection);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Codes 3, 6, 7, 8, 10 and 11, and unmatched URIs, update nothing and return 0.
        switch (uriMatcher.match(uri)) {
            case 0:
                // An empty extraWhere is passed when the whole table is targeted.
                updateCount = updateMessages(uri, values, selection, "", selectionArgs);
                break;
            case 1:
                String extraWhere = "_id = " + uri.getPathSegments().get(0);
                updateCount = updateMessages(uri, values, selection, extraWhere, selectionArgs);
                break;
            case 2:
                // Unlike query, the thread id here is not parsed but quoted as an SQL string
                // literal.
                extraWhere = "thread_id = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(1));
                updateCount = updateMessages(uri, values, selection, extraWhere, selectionArgs);
                break;
            case 4:
                String spType = uri.getPathSegments().get(1);
                extraWhere = "exists (SELECT 1 FROM threads WHERE threads._id=mipubmsg.thread_id AND threads.sp_type=" + spType + ")";
                updateCount = updateMessages(uri, values, selection, extraWhere, selectionArgs);
                break;
            case 5:
                // Updates thread rows directly, with no message refresh and only the single
                // notification below.
                updateCount = db.update("threads", values, selection, selectionArgs);
                break;
            case 9:
                // This path runs no transaction of its own. The thread refresh runs after the
                // message update and even when no row changed.
                ContentValues newValues = new ContentValues(values);
                String conversationId = uri.getPathSegments().get(1);
                String where = MipubDatabaseUtils.concatenateWhere("thread_id=" + conversationId, selection);
                updateCount = dbHelper.getWritableDatabase().update("mipubmsg", newValues, where, selectionArgs);
                BatchModeHelper.getInstance().updateThread(getContext(), db, Long.parseLong(conversationId));
                // The notification after the switch goes to the conversations URI instead of the
                // per-conversation URI.
                uri = MipubDbInfo.CONVERSATIONS_URI;
                break;
            case 12:
                updateCount = db.update("mipubstat", values, selection, selectionArgs);
                break;
        }
        if (updateCount > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        operationTimer.logIfSlow();
        return updateCount;
    }

    /**
     * Applies the same read-implies-seen rule as insertMessage, then joins the caller's selection
     * with extraWhere.
     */
    private int updateMessages(Uri uri, ContentValues values, String selection, String extraWhere, String[] selectionArgs) {
        Integer read = values.getAsInteger("read");
        if (read != null && read == 1) {
            values.put("seen", read);
        }
        String finalSelection = MipubDatabaseUtils.concatenateWhere(selection, extraWhere);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int updateCount = 0;
        db.beginTransaction();
        try {
            // Thread ids are read inside the same transaction and before the update. They
            // therefore name the threads the matched rows belonged to, even if values changes
            // thread_id.
            HashSet<Long> threadIds = MipubDatabaseUtils.queryIds(db, "mipubmsg", "DISTINCT thread_id", finalSelection, selectionArgs);
            updateCount = db.update("mipubmsg", values, finalSelection, selectionArgs);
            if (updateCount > 0) {
                Iterator<Long> iterator = threadIds.iterator();
                while (iterator.hasNext()) {
                    long threadId = iterator.next();
                    BatchModeHelper.getInstance().updateThread(getContext(), db, threadId);
                }
            }
            notifyChanges(getContext(), uri);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return updateCount;
    }


    /**
     * Sends three notifications through BatchModeHelper, in this order: the given URI, the
     * conversations URI and the message content URI.
     */
    private static void notifyChanges(Context context, Uri uri) {
        BatchModeHelper batchHelper = BatchModeHelper.getInstance();
        batchHelper.notifyChange(context, uri);
        batchHelper.notifyChange(context, MipubDbInfo.CONVERSATIONS_URI);
        batchHelper.notifyChange(context, MipubMsgContract.CONTENT_URI);
    }

    /**
     * Unlike queryTableWithLimit, this runs outside a transaction and sets no notification URI;
     * query sets one afterwards.
     */
    private Cursor queryThreads(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return db.query("threads", projection, selection, selectionArgs, null, null, sortOrder);
    }


    /**
     * Copies every repeated recipient query parameter, in order, into a new list; for example
     * ?recipient=a&recipient=b gives [a, b].
     */
    private static List getRecipients(Uri uri) {
        List rawRecipients = uri.getQueryParameters("recipient");
        ArrayList recipients = new ArrayList(rawRecipients.size());
        Iterator iterator = rawRecipients.iterator();
        while (iterator.hasNext()) {
            String recipient = (String) iterator.next();
            //noinspection unchecked
            recipients.add(recipient);
        }
        return recipients;
    }


    /**
     * Finds the thread whose recipient_ids equals the resolved id string, creating it when none
     * exists, inside one transaction on the writable database. The returned cursor is open and the
     * caller must close it. If more than one thread matches, this is logged and every match is
     * returned.
     */
    private Cursor getThreadId(List recipientAddresses, String[] projection, int syncState) {
        // If no recipients are given, or every address resolves to -1, the string stays empty and
        // the lookup matches threads whose recipient_ids is empty.
        String recipientIds = "";
        Set recipientSet = getAddressIds(recipientAddresses);

        // Only the last address id is kept as the thread's recipient_ids
        for (Object addressId : recipientSet) {
            recipientIds = Long.toString((Long) addressId);
        }

        Logger.debug("MipubMsgProvider", "getThreadId: recipientIds (selectionArgs) = %s", recipientIds);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        Cursor cursor;
        try {
            // Using the subquery as the table restricts the lookup to threads with a positive _id.
            cursor = db.query("(SELECT * FROM threads WHERE _id > 0)", projection, "recipient_ids=?", new String[]{recipientIds}, null, null, null);
            if (cursor.getCount() == 0) {
                CommonTools.closeQuietly(cursor);
                Logger.debug("MipubMsgProvider", "getThreadId: create new thread_id for recipients %s", recipientIds);
                insertThread(db, recipientIds, syncState);
                // The query is run again with the same arguments, so the cursor holds the newly
                // inserted row.
                cursor = db.query("(SELECT * FROM threads WHERE _id > 0)", projection, "recipient_ids=?", new String[]{recipientIds}, null, null, null);
            }

            if (cursor.getCount() > 1) {
                Logger.info("MipubMsgProvider", "getThreadId: why is cursorCount=%d", cursor.getCount());
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return cursor;
    }


    /**
     * Resolves each address to its row id and drops any -1 result. Duplicates collapse in the
     * HashSet, whose iteration order is unspecified.
     */
    private Set getAddressIds(List addresses) {
        Set addressIds = new HashSet(addresses.size());
        Iterator iterator = addresses.iterator();
        while (iterator.hasNext()) {
            String address = (String) iterator.next();
            long id = getAddressId(address);
            if (id != -1L) {
                //noinspection unchecked
                addressIds.add(id);
            }
        }
        return addressIds;
    }

    /**
     * Looks up the lowercased address; when it is absent, inserts it through
     * MipubDatabaseUtils.insertAddress and returns the new id. toLowerCase uses the default
     * locale, so the stored form follows that locale's case rules.
     */
    private long getAddressId(String address) {
        long id = -1L;
        String selection = "address=?";
        String lowerCaseAddress = address.toLowerCase();
        String[] selectionArgs = new String[]{lowerCaseAddress};
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query("address", new String[]{"_id"}, selection,
                    selectionArgs, null, null, null);
            if (cursor.getCount() == 0) {
                ContentValues contentValues = new ContentValues(1);
                contentValues.put("address", lowerCaseAddress);
                id = MipubDatabaseUtils.insertAddress(dbHelper, lowerCaseAddress, contentValues);
                Logger.verbose("MipubMsgProvider", "getSingleAddressId: insert new address for %s, _id=%d", lowerCaseAddress, id);
            } else if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow("_id");
                id = cursor.getLong(columnIndex);
            }
        } finally {
            CommonTools.closeQuietly(cursor);
        }
        return id;
    }

    /**
     * Creates an empty thread row with message_count 0, then notifies the conversation URI built
     * from the new id.
     */
    private void insertThread(SQLiteDatabase db, String recipientIds, int syncState) {
        ContentValues values = new ContentValues(5);
        long date = System.currentTimeMillis();
        // Rounds down to a whole second while staying in milliseconds; for example, 1234567
        // becomes 1234000.
        long dateSeconds = date - (date % 1000);
        values.put("date", dateSeconds);
        values.put("recipient_ids", recipientIds);
        values.put("sync_state", syncState);
        values.put("message_count", 0);
        long threadId = db.insert("threads", null, values);
        Logger.verbose("MipubMsgProvider", "insertThread: created new thread_id %d for recipientIds %s", threadId, recipientIds);
        // If insert failed, threadId is -1 and that value is appended to the notified URI.
        getContext().getContentResolver().notifyChange(ContentUris.withAppendedId(MipubDbInfo.CONVERSATIONS_URI, threadId), null);
    }
}
