/*
 * Carries out a one-time move of message rows from the HmsThreadContract provider into the local
 * mipubmsg table, and pushes locally blocked addresses to the block-status network URI. Two
 * Settings.System integer flags track whether each job is still pending: a missing or zero value
 * means pending. The activity checks those flags on creation, and if work remains it builds a
 * non-cancelable progress dialog and starts migrationTask; otherwise it finishes at once.
 * migrateIfNeeded and syncBlockStatus do the actual work and report success as a boolean. The set
 * methods exist to record completion.
 */
package com.miui.mipub.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.miui.mipub.R;
import com.miui.mipub.providers.base.HmsThreadContract;
import com.miui.mipub.providers.base.MipubDbInfo;
import com.miui.mipub.providers.base.MipubDetailInfo;
import com.miui.mipub.providers.mipub.MipubDatabaseHelper;
import com.miui.mipub.providers.mipub.MipubDetailProvider;
import com.miui.mipub.providers.mipub.MipubMsgHelper;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.NetworkUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import miui.app.ProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbMigrationActivity extends Activity {
    ProgressDialog progressDialog;
    /**
     * Created together with the activity and given this activity, so it is tied to this instance's
     * lifetime.
     */
    private MigrationTask migrationTask = new MigrationTask(this);

    public static void launchIfNeeded(Activity activity) {
        // Block-status sync needs the network, but the message migration is local, so it alone is
        // enough to launch.
        if ((NetworkUtils.isNetworkAvailable(activity) && needsBlockStatusSync(activity)) || needsMessageDbUpdate(activity))
            launch(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rechecks the same condition as launchIfNeeded so that a launch with no pending work
        // closes immediately.
        if (needsMessageDbUpdate(this) || (needsBlockStatusSync(this) && NetworkUtils.isNetworkAvailable(this))) {
            initProgressDialog();
            this.migrationTask.execute();
            return;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // The dialog is null when onCreate finished without pending work.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void initProgressDialog() {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(getResources().getString(R.string.migrate_db_loading));
        this.progressDialog.setIndeterminate(true);
        // Non-cancelable so the user cannot back out of the dialog while migration is under way.
        this.progressDialog.setCancelable(false);
    }

    private static void launch(Activity context) {
        Intent intent = new Intent();
        intent.setClass(context, DbMigrationActivity.class);
        context.startActivity(intent);
    }

    /**
     * Returns false both when no migration is pending and when it failed. Source rows are deleted
     * only after the copy has been committed.
     */
    final boolean migrateIfNeeded() {
        boolean result = false;
        if (needsMessageDbUpdate(this)) {
            result = migrateInTransaction();
            if (result) {
                deleteMigratedMessages();
            }
        }
        return result;
    }

    /**
     * The transaction commits only when migrateMessages returns true. Otherwise endTransaction
     * rolls back every insert and thread update, leaving mipubmsg as it was.
     */
    private boolean migrateInTransaction() {
        SQLiteDatabase db = MipubDatabaseHelper.getInstance(this).getWritableDatabase();
        db.beginTransaction();
        try {
            boolean result = migrateMessages(db);
            if (result) {
                db.setTransactionSuccessful();
            }
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns false when the query yields no cursor or when any exception is thrown, which the
     * caller turns into a rollback. Rows skipped for an empty address or a threadId of zero or
     * less are only logged and do not make it return false.
     */
    private boolean migrateMessages(SQLiteDatabase db) {
        ContentResolver cr = getContentResolver();
        Cursor cursor = null;
        try {
            StringBuilder selection = new StringBuilder();
            // Only rows whose type is 1, 2, 4 or 5 are copied.
            selection.append("type").append(" in (1,2,4,5)");
            cursor = cr.query(HmsThreadContract.CONTENT_URI, null, selection.toString(), null, null, null);
            if (cursor != null) {
                // A set, so each thread touched by several messages is recomputed only once in
                // migrateThreads.
                Set<Long> threadIds = new HashSet();
                while (cursor.moveToNext()) {
                    String address = cursor.getString(cursor.getColumnIndex("address"));
                    if (TextUtils.isEmpty(address)) {
                        Logger.d("DbMigrationActivity", "error, get an empty address...");
                    } else {
                        long threadId = MipubDbInfo.getOrCreateThreadId(this, address);
                        if (0 >= threadId) {
                            Logger.logFormat("DbMigrationActivity", "error, get an error threadId, the address is:%s", address);
                        } else {
                            insertMessage(db, address, threadId, cursor);
                            threadIds.add(threadId);
                        }
                    }
                }
                // Thread totals are recomputed after all messages are inserted, so counts and
                // snippets see every migrated row.
                migrateThreads(db, threadIds);
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            CommonTools.closeQuietly(cursor);
        }
    }

    /**
     * The bound values must stay in the same order as the 13 columns listed in buildInsertSql,
     * since placeholders are matched by position.
     */
    private void insertMessage(SQLiteDatabase db, String address, long threadId, Cursor cursor) {
        String sql = buildInsertSql();
        String rich = cursor.getString(cursor.getColumnIndex("mx_extension"));
        // The extension JSON is rewritten before insertion, so stored rich entries point to files
        // rather than provider URIs.
        String extensionStr = rewriteRichUris(rich);
        db.execSQL(sql, new Object[]{threadId, address, cursor.getInt(cursor.getColumnIndex("type")), cursor.getLong(cursor.getColumnIndex("date")), cursor.getInt(cursor.getColumnIndex("read")), cursor.getInt(cursor.getColumnIndex("seen")), cursor.getString(cursor.getColumnIndex("snippet")), cursor.getInt(cursor.getColumnIndex("mx_type")), extensionStr, cursor.getInt(cursor.getColumnIndex("advanced_seen")), cursor.getString(cursor.getColumnIndex("mx_content")), cursor.getString(cursor.getColumnIndex("mx_message_id")), cursor.getString(cursor.getColumnIndex("mx_seq"))});
    }

    private String buildInsertSql() {
        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append("mipubmsg").append(" (").append("thread_id").append(",").append("address").append(",").append("type").append(",").append("date").append(",").append("read").append(",").append("seen").append(",").append("snippet").append(",").append("mx_type").append(",").append("mx_extension").append(",").append("advanced_seen").append(",").append("mx_content").append(",").append("mx_message_id").append(",").append("mx_seq").append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
        return sql.toString();
    }

    // Replaces content:// URIs of the "rich" entries with file URIs of their data.
    private String rewriteRichUris(String rich) {
        if (rich == null) {
            return null;
        }
        JSONObject object = null;
        try {
            object = new JSONObject(rich);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (object == null) {
            Logger.d("DbMigrationActivity", "error, string -> json failed");
        } else {
            boolean changed = false;
            JSONArray array = object.optJSONArray("rich");
            if (!(array == null || array.length() == 0)) {
                int i = 0;
                while (i < array.length()) {
                    JSONObject content = null;
                    try {
                        content = array.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (content != null) {
                        String uri = content.optString("uri");
                        if (!TextUtils.isEmpty(uri)) {
                            Uri parsedUri = Uri.parse(uri);
                            if (parsedUri != null && "content".equalsIgnoreCase(parsedUri.getScheme())) {
                                String path = getFilePath(parsedUri);
                                if (!TextUtils.isEmpty(path)) {
                                    try {
                                        content.putOpt("uri", Uri.fromFile(new File(path)).toString());
                                        changed = true;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    i++;
                }
                // Reserializes only when at least one entry was rewritten, so unchanged input
                // keeps its exact original text.
                if (changed) {
                    return object.toString();
                }
                return rich;
            }
        }
        return rich;
    }

    /**
     * Works on the caller's db, so all of these updates commit or roll back together with the
     * inserted messages.
     */
    private void migrateThreads(SQLiteDatabase db, Set threadIds) {
        for (long threadId : (Set<Long>) threadIds) {
            MipubMsgHelper.updateStickTime(db, threadId);
            MipubMsgHelper.updateThreadMessageCount(this, db, threadId);
            MipubMsgHelper.updateThreadSnippet(this, db, threadId);
            MipubMsgHelper.updateThreadUnreadCount(db, threadId);
            MipubMsgHelper.updateMipubEntryInMms(this, db);
        }
    }

    private void deleteMigratedMessages() {
        // A null selection removes every row at this URI. This runs only after the copy has
        // committed, outside the transaction.
        getContentResolver().delete(HmsThreadContract.CONTENT_URI, null, null);
    }

    public static boolean needsMessageDbUpdate(Context context) {
        // Defaults to 0 when the setting is absent, so a fresh install counts as needing the
        // update until the flag is set to 1.
        return Settings.System.getInt(context.getContentResolver(), "com.miui.mipub.has_updated_message_db", 0) == 0;
    }

    public static boolean needsBlockStatusSync(Context context) {
        // Same default-to-pending rule as the message flag, read from its own setting.
        return Settings.System.getInt(context.getContentResolver(), "com.miui.mipub.block_status_sync", 0) == 0;
    }

    static void setMessageDbUpdated(Context context, boolean updated) {
        Settings.System.putInt(context.getContentResolver(), "com.miui.mipub.has_updated_message_db", updated ? 1 : 0);
    }

    static void setBlockStatusSync(Context context, boolean synced) {
        Settings.System.putInt(context.getContentResolver(), "com.miui.mipub.block_status_sync", synced ? 1 : 0);
    }

    /**
     * Returns the _data column of the first row, or null when the query returns no cursor or no
     * rows.
     */
    public String getFilePath(Uri uri) {
        String path = null;
        String[] projection = new String[]{"_data"};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(0);
                }
            } finally {
                CommonTools.closeQuietly(cursor);
            }
        }
        return path;
    }

    /**
     * Returns true when the query gives no cursor or no rows, and false only when an exception is
     * thrown. Each blocked address is re-sent with the BLOCK status appended to
     * MESSAGE_BLOCK_NET_URI.
     */
    final boolean syncBlockStatus() {
        Cursor cursor = null;
        SQLiteDatabase database = MipubDatabaseHelper.getInstance(this).getReadableDatabase();
        try {
            // Selects only rows already marked BLOCK, comparing against the enum's ordinal as it
            // is stored.
            cursor = database.query("mipub_entity", new String[]{"address"}, "messageBlock = ?", new String[]{String.valueOf(MipubDetailInfo.MessageBlockStatus.BLOCK.ordinal())}, null, null, null);
            if (cursor != null) {
                // One ContentValues is reused for every address. It always holds the same single
                // BLOCK value, so reuse does not carry over stale data.
                ContentValues values = new ContentValues();
                while (cursor.moveToNext()) {
                    String address = cursor.getString(cursor.getColumnIndex("address"));
                    if (!TextUtils.isEmpty(address)) {
                        values.put("messageBlock", MipubDetailInfo.MessageBlockStatus.BLOCK.ordinal());
                        MipubDetailProvider.setBlockStatus(Uri.withAppendedPath(MipubDetailInfo.MESSAGE_BLOCK_NET_URI, address), values, null, null);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Logger.d("DbMigrationActivity", "failed to sync the message block status.", e);
            return false;
        } finally {
            CommonTools.closeQuietly(cursor);
        }
    }
}
