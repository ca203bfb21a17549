/*
 * Keeps the summary columns of the threads table in step with the mipubmsg rows, and publishes one
 * aggregate entry to an MMS placeholder provider. Callers pass an open SQLiteDatabase, and each
 * helper recomputes a thread's counts, flags or snippet with SQL and writes them back.
 * updateStickTime reads the stored message_count, so it sees only what updateThreadMessageCount
 * last wrote. updateMipubEntryInMms summarizes the newest thread plus global message counts into a
 * single row with _id -101, then updates or inserts that row through the content resolver.
 */
package com.miui.mipub.providers.mipub;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.PermissionHelper;
import com.miui.mipub.providers.base.MmsPlaceHolderContract;
import com.miui.mipub.providers.base.OperationTimer;

import miui.yellowpage.MiPubUtils;
import miui.yellowpage.YellowPage;

public class MipubMsgHelper {

    /**
     * First tries to delete the thread as obsolete. Recounting is skipped when that delete removed
     * a row, since the thread no longer exists. With threadId -1 the delete covers every obsolete
     * thread in the table.
     */
    public static void updateThreadMessageCount(Context context, SQLiteDatabase db, long threadId) {
        OperationTimer timer = new OperationTimer("updateThreadMessageCount.1");
        final int deletedCount = deleteObsoleteThreads(context, db, threadId);
        timer.logIfSlow();

        // Only recount when the thread itself was not removed as obsolete
        if (deletedCount <= 0) {
            OperationTimer updateTimer = new OperationTimer("updateThreadMessageCount.2");
            db.execSQL("  UPDATE threads SET message_count = " +
                    "     (SELECT COUNT(_id) FROM mipubmsg " +
                    "       WHERE mipubmsg.thread_id = " + threadId + ") " +
                    " WHERE threads._id = " + threadId + ";");

            // has_draft receives the number of type 3 rows, not a 0/1 flag: a thread with two
            // drafts stores 2.
            db.execSQL("  UPDATE threads SET has_draft = " +
                    "     (SELECT COUNT(_id) FROM mipubmsg " +
                    "     WHERE mipubmsg.thread_id = " + threadId + "" +
                    "        AND mipubmsg.type=" + 3 + ")" +
                    "   WHERE threads._id = " + threadId + ";");
            updateTimer.logIfSlow();
        }
    }

    /**
     * The two statements must run in this order, because the second derives read from the
     * unread_count the first just wrote. For example, 3 unread rows give unread_count 3 and read
     * 0, while none give unread_count 0 and read 1.
     */
    public static void updateThreadUnreadCount(SQLiteDatabase db, long threadId) {
        OperationTimer timer = new OperationTimer("updateThreadUnreadCount.1");
        db.execSQL("  UPDATE threads SET unread_count = " +
                "     (SELECT COUNT(_id) FROM mipubmsg " +
                "      WHERE mipubmsg.thread_id = " + threadId + " " +
                "         AND mipubmsg.read=0) " +
                " WHERE threads._id = " + threadId + ";");
        timer.logIfSlow();

        OperationTimer readTimer = new OperationTimer("updateThreadUnreadCount.2");
        db.execSQL("UPDATE threads SET read = CASE unread_count" +
                " WHEN 0 THEN 1 ELSE 0 END " + " WHERE threads._id=" + threadId);
        readTimer.logIfSlow();
    }

    /**
     * Maps mxType 2, 3 and 4 to "[picture]", "[audio]" and "[video]". Any other value logs a
     * warning and returns null, which the empty check below leaves as null.
     */
    public static String buildMxSnippet(Context context, int mxType) {
        String mxValue = null;
        switch (mxType) {
            case 2:
                mxValue = "picture";
                break;
            case 3:
                mxValue = "audio";
                break;
            case 4:
                mxValue = "video";
                break;
            default:
                Logger.warnFormat("MipubMsgHelper", "unsupported mxType : %d", mxType);
                break;
        }
        if (!TextUtils.isEmpty(mxValue)) {
            mxValue = String.format("[%s]", mxValue);
        }
        return mxValue;
    }

    /**
     * Copies the date and snippet of the newest message (highest date, one row via LIMIT 1) into
     * the thread. A thread with no messages gets date 0, a null snippet and snippet_cs 0, so no
     * text from a removed message remains.
     */
    public static void updateThreadSnippet(Context context, SQLiteDatabase db, long threadId) {
        Cursor cursor = null;
        OperationTimer timer = new OperationTimer("updateThreadSnippet");
        try {
            String sql = "SELECT date, snippet , 0 AS snippet_cs, address , NULL AS mx_type FROM mipubmsg "
                    + "WHERE thread_id=" + threadId
                    + " ORDER BY date DESC LIMIT 1;";

            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues values = new ContentValues(3);
                values.put("date", cursor.getLong(0));
                String snippet = cursor.getString(1);
                int snippetCs = cursor.getInt(2);
                int mxType = cursor.getInt(4);
                // A placeholder from buildMxSnippet is used only when the type is positive and the
                // snippet is empty. Otherwise the stored snippet and snippet_cs value are copied
                // unchanged.
                if (mxType > 0 && TextUtils.isEmpty(snippet)) {
                    values.put("snippet", buildMxSnippet(context, mxType));
                    values.put("snippet_cs", 0);
                } else {
                    values.put("snippet", snippet);
                    values.put("snippet_cs", snippetCs);
                }
                db.update("threads", values, "_id=" + threadId, null);
            } else {
                ContentValues values = new ContentValues(3);
                values.put("date", 0);
                values.put("snippet", (String) null);
                values.put("snippet_cs", 0);
                db.update("threads", values, "_id=" + threadId, null);
            }
        } finally {
            CommonTools.closeQuietly(cursor);
        }
        timer.logIfSlow();
    }

    /**
     * Clears stick_time for a pinned thread whose stored message_count is 0. The query returns no
     * row for an unpinned or missing thread, which leaves count at 0. The UPDATE then runs but
     * only rewrites a stick_time that is already 0, or matches nothing.
     */
    public static void updateStickTime(SQLiteDatabase db, long threadId) {
        OperationTimer timer = new OperationTimer("updateStickTime");
        Cursor cursor = db.rawQuery("SELECT message_count" +
                " FROM threads " +
                "   WHERE threads._id=" + threadId +
                "    AND stick_time > 0 ", null);
        if (cursor != null) {
            long count = 0;
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getLong(0);
                }
            } finally {
                CommonTools.closeQuietly(cursor);
            }

            if (count == 0) {
                db.execSQL("UPDATE threads" +
                        " SET stick_time = 0" +
                        "    WHERE threads._id=" + threadId);
            }
            timer.logIfSlow();
        } 
    }

    /**
     * Deletes threads with sync_state of at least 2, stick_time 0, a positive _id and no mipubmsg
     * row pointing at them. threadId -1 applies this to all threads; any other value limits it to
     * that one id. Returns the number deleted, so 0 or 1 for a single id.
     */
    public static int deleteObsoleteThreads(Context context, SQLiteDatabase db, long threadId) {
        final String OBSOLETE_THREADS_WHERE =
                    "sync_state>=2 AND " +
                    "stick_time=0" +
                    " AND _id >0" +
                    " AND _id NOT IN " +
                        "(SELECT thread_id FROM mipubmsg WHERE (thread_id is not null)) ";
        String where = OBSOLETE_THREADS_WHERE;

        if (threadId != -1) {
            where = "_id = " + threadId + " AND " + OBSOLETE_THREADS_WHERE;
        }

        // The delete runs inside a transaction that is marked successful only if the delete
        // returns without throwing.
        db.beginTransaction();
        try {
            int count = db.delete("threads", where, null);

            Logger.infoFormat("MipubMsgHelper", "Deleted %d obsolete threads", count);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns false without touching the provider when READ_SMS is not granted or the placeholder
     * query yields a null cursor. An existing placeholder row is updated, and success means at
     * least one row changed. Otherwise the values are inserted, and the call reports success
     * without checking the insert result.
     */
    public static boolean updateMipubEntryInMms(Context context, SQLiteDatabase db) {
        boolean success = false;

        //Must have permission
        if (!PermissionHelper.hasPermissions(context, new String[] { android.Manifest.permission.READ_SMS })) {
            Logger.warnFormat("MipubMsgHelper", "Runtime permission denied: %s", android.Manifest.permission.READ_SMS);
            return success;
        }

        OperationTimer timer = new OperationTimer("updateMipubEntryInMms");
        final ContentResolver cr = context.getContentResolver();
        final Uri placeHolderIdUri = MmsPlaceHolderContract.PLACE_HOLDER_ID_URI;
        Cursor cursor = null;
        try {
            cursor = cr.query(placeHolderIdUri, MmsPlaceHolderContract.ID_PROJECTION,
                    null, null, null);
            if (cursor != null) {
                ContentValues values = buildMipubEntryValues(context, db);
                if (cursor.getCount() > 0) {
                    success = cr.update(placeHolderIdUri, values, null, null) > 0;
                } else {
                    cr.insert(placeHolderIdUri, values);
                    success = true;
                }
            }
        } finally {
            CommonTools.closeQuietly(cursor);
        }
        timer.logIfSlow();
        return success;
    }

    /**
     * Builds the summary row with fixed _id -101. With at least one thread, it takes the date and
     * snippet of the newest thread and prefixes the snippet with the public name. Name "News" and
     * snippet "Hi" give "News: Hi"; an empty name gives just "Hi"; a null snippet gives "News: ".
     * The counts are global: message_count counts every mipubmsg row, and unread_count counts rows
     * with seen = 0 rather than read = 0.
     */
    private static ContentValues buildMipubEntryValues(Context context, SQLiteDatabase db) {
        Cursor cursor = null;
        ContentValues values;
        try {
            String sql = "SELECT " +
                    "_id" +
                    ", date" +
                    ", snippet" +
                    ", snippet_cs" +
                    ", recipient_ids" +
                    " FROM threads" +
                    " ORDER BY date DESC LIMIT 1;";
            cursor = db.rawQuery(sql, null);

            String snippet = null;
            values = new ContentValues();
            values.put("_id", -101L);
            if (cursor != null && cursor.moveToFirst()) {
                values.put("date", cursor.getLong(1));
                snippet = cursor.getString(2);
                String publicName = getYellowPageName(context, db, cursor.getString(4));
                if (TextUtils.isEmpty(publicName)) {
                    publicName = "";
                } else {
                    publicName += ": ";
                }
                values.put("snippet", publicName + (snippet == null ? "" : snippet));
                values.put("snippet_cs", cursor.getInt(3));
                // recipient_ids is 0 here, but an empty string in the branch with no threads.
                values.put("recipient_ids", 0);
                int count = queryCount(db, "SELECT COUNT(*) FROM "
                        + "mipubmsg");
                int unreadCount = queryCount(db, "SELECT COUNT(*) FROM mipubmsg"
                        + " WHERE seen = 0");
                values.put("message_count", count);
                values.put("unread_count", unreadCount);
            } else {
                values.put("date", 0);
                values.put("snippet", "");
                values.put("snippet_cs", 0);
                values.put("message_count", 0);
                values.put("unread_count", 0);
                values.put("recipient_ids", "");
            }
        } finally {
            CommonTools.closeQuietly(cursor);
        }
        return values;

    }

    /**
     * Treats the thread's recipient_ids value as an address._id, then resolves that row's address
     * through the local yellow page. Returns null when no address row matches, the address is
     * empty or no yellow page is found.
     */
    private static String getYellowPageName(Context context, SQLiteDatabase db, String recipientId) {
        Cursor cursor = null;
        String address = null;
        String publicName = null;
        try {
            cursor = db.query("address", new String[] {
                    "address"
            }, "_id = ?",
                    new String[] {
                        recipientId
                    }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                address = cursor.getString(0);
            }
        } finally {
            CommonTools.closeQuietly(cursor);
        }
        if (!TextUtils.isEmpty(address)) {
            YellowPage info = MiPubUtils.getLocalYellowPage(context, address);
            if (info != null) {
                publicName = info.getName();
            }
        }
        return publicName;
    }

    /**
     * Returns the first column of the first row, or 0 when the query yields no row or a null
     * cursor.
     */
    private static int queryCount(SQLiteDatabase db, final String sql) {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            CommonTools.closeQuietly(cursor);
        }
        return count;
    }
}
