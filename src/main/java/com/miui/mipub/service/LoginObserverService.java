/*
 * Handles account sign-in changes and device boot by clearing or restoring local message data and
 * a placeholder row in the MMS conversation list. Intents are handled one at a time on the
 * IntentService worker thread and routed by action. A logout wipes local tables, provider data and
 * the placeholder. A login reopens the channel and adds the placeholder, and a boot only adds the
 * placeholder. A system setting records that the placeholder was handled, so once it is 1, later
 * boots and logins skip the add.
 */
package com.miui.mipub.service;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.miui.mipub.mixin.forward.MipubChannelService;
import com.miui.mipub.providers.base.HmsThreadContract;
import com.miui.mipub.providers.base.MediaLoadContract;
import com.miui.mipub.providers.base.MmsPlaceHolderContract;
import com.miui.mipub.providers.mipub.MipubDatabaseHelper;
import com.miui.mipub.ui.DbMigrationActivity;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.MxMessageUtils;
import com.miui.mipub.util.NotificationHelper;

import miui.mipub.MipubUtils;

public class LoginObserverService extends IntentService {

    private static final String TAG = "LoginObserverService";
    /**
     * System setting key: 0 or absent means the placeholder has not been handled yet, and 1 means
     * it has.
     */
    private static final String SETTING_ADD_MIPUB_ITEM = "com.miui.mipub.has_add_mipub_item";

    public LoginObserverService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        Logger.logFormat(TAG, "onHandleIntent, action = %s", action);
        if ("android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED".equals(action)) {
            Logger.d(TAG, "onHandleIntent, get LOGIN_ACCOUNTS_PRE_CHANGED_ACTION");
            handleAccountChange(intent);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Logger.d(TAG, "onHandleIntent, get ACTION_BOOT_COMPLETED");
            addMipubItemToMmsList();
        } else {
            Logger.logFormat(TAG, "onHandleIntent, this action is not disposed, %s", action);
        }
    }

    private void handleAccountChange(Intent intent) {
        Account account = intent.getParcelableExtra("extra_account");
        // Changes to accounts of any other type leave local data untouched.
        if (!TextUtils.equals(account.type, "com.xiaomi")) {
            Logger.logFormat(TAG, "it is not xiaomi account, exit, account.type=%s", account.type);
            return;
        }
        // update type 1 means logout
        if (intent.getIntExtra("extra_update_type", -1) == 1) {
            // Logout teardown runs in this order: request the channel close, empty each local
            // store, then reset the placeholder before the broadcast announces the change.
            Logger.d(TAG, "logout, close the channel.......");
            // close mipub channel
            MipubChannelService.startCloseChannel(this);
            clearMipubInfo();
            MxMessageUtils.clearTriggerFlag(this);

            clearMipubEntity();
            clearMessageTables();

            clearProviderData();

            resetMipubItemInMmsList();
            NotificationHelper.sendUpdateBroadcast(this, false);
        } else {
            Logger.d(TAG, "login, open the channel.......");
            // open mipub channel
            MipubChannelService.startCloseChannel(this);
            MipubChannelService.startOpenChannel(this);
            addMipubItemToMmsList();

            //trigger add mipub to contacts again
            MxMessageUtils.triggerAddMipubToContacts(this);
        }
    }

    private void clearMipubInfo() {
        SQLiteDatabase db = MipubDatabaseHelper.getInstance(this).getWritableDatabase();
        deleteAllRows(db, "mipub_info");
        // Clearing the followed flag keeps it in line with the now empty mipub_info table.
        MipubUtils.setHasFollowedMipubs(getContentResolver(), false);
    }

    private void clearMipubEntity() {
        SQLiteDatabase db = MipubDatabaseHelper.getInstance(this).getWritableDatabase();
        deleteAllRows(db, "mipub_entity");
    }

    private void clearMessageTables() {
        SQLiteDatabase db = MipubDatabaseHelper.getInstance(this).getWritableDatabase();
        deleteAllRows(db, "threads");
        deleteAllRows(db, "mipubmsg");
        deleteAllRows(db, "mipubstat");
        deleteAllRows(db, "address");
        deleteAllRows(db, "network_file");
    }

    private void deleteAllRows(SQLiteDatabase db, String tableName) {
        // The table name is concatenated into the SQL, so only fixed names like the constants used
        // here belong in it. The statement removes every row but keeps the table.
        db.execSQL("delete from " + tableName);
    }

    private void clearProviderData() {
        ContentResolver contentResolver = getContentResolver();
        // Deletion goes through the provider's cleardata path rather than the tables directly, and
        // the null selection leaves the scope to the provider.
        contentResolver.delete(Uri.withAppendedPath(MediaLoadContract.CONTENT_URI, "cleardata"), null, null);
    }

    private void addMipubItemToMmsList() {
        // There are three outcomes. If the flag is already 1, nothing is done. If no message
        // database migration is needed, the flag is set without inserting anything. Otherwise the
        // placeholder is inserted if HMS data exists, and the flag is set either way.
        if (!shouldAddMipubItem(this)) {
            Logger.d(TAG, "addMipubItemToMmsList, not need Add Mipub Item.");
            return;
        } else if (!DbMigrationActivity.needsMessageDbUpdate(this)) {
            Logger.d(TAG, "addMipubItemToMmsList, has migrated data, exit success");
            setHasAddedMipubItem(this, true);
            return;
        }
        Logger.d(TAG, "addEmptyMipubItemToMmsList execute");
        addEmptyMipubItemToMmsList();
        setHasAddedMipubItem(this, true);
    }

    private void addEmptyMipubItemToMmsList() {
        ContentResolver contentResolver = getContentResolver();

        boolean hasHmsData = false;
        Cursor cursor = null;
        try {
            // Only the existence of one row matters, so the cursor is advanced once and closed in
            // finally even if the query throws.
            cursor = contentResolver.query(HmsThreadContract.CONTENT_URI, null, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                hasHmsData = true;
            }
        } finally {
            CommonTools.closeQuietly(cursor);
        }
        if (hasHmsData) {
            ContentValues entryValues = buildEntryValues(true);
            // check entry item is exist or not
            int updated = contentResolver.update(MmsPlaceHolderContract.PLACE_HOLDER_ID_URI, entryValues, null, null);
            // Updating first and inserting only when no row matched keeps repeated runs to a
            // single placeholder row.
            if (updated <= 0) {
                // add entry item to mms list
                contentResolver.insert(MmsPlaceHolderContract.PLACE_HOLDER_ID_URI, entryValues);
            }
            Logger.d(TAG, "addEmptyMipubItemToMmsList, has hms data, insert the entry item");
        } else {
            Logger.d(TAG, "addEmptyMipubItemToMmsList, has no hms data, did not insert the entry item");
        }
    }

    private void resetMipubItemInMmsList() {
        ContentResolver contentResolver = getContentResolver();
        ContentValues entryValues = buildEntryValues(false);
        // This path only updates, so if no placeholder row exists, nothing is inserted on logout.
        contentResolver.update(MmsPlaceHolderContract.PLACE_HOLDER_ID_URI, entryValues, null, null);
    }

    /**
     * Builds the placeholder row under the fixed _id -101. With true, the row gets the current
     * time and message_count 1. With false, date and message_count are both 0, which gives an
     * empty entry. Snippet and recipient fields are always blank.
     */
    private ContentValues buildEntryValues(boolean includeContentValue) {
        ContentValues values = new ContentValues();
        values.put("_id", -101L);
        values.put("date", includeContentValue? System.currentTimeMillis() : 0L);
        values.put("snippet", "");
        values.put("snippet_cs", 0);
        values.put("message_count", includeContentValue? 1 : 0);
        values.put("recipient_ids", "");
        return values;
    }

    public static boolean shouldAddMipubItem(Context context) {
        // Returns true when the setting is absent or 0, so a fresh device gets the placeholder on
        // its first eligible run.
        return Settings.System.getInt(context.getContentResolver(), SETTING_ADD_MIPUB_ITEM, 0) == 0;
    }

    private static void setHasAddedMipubItem(Context context, boolean hasAdded) {
        int value = hasAdded ? 1 : 0;
        Settings.System.putInt(context.getContentResolver(), SETTING_ADD_MIPUB_ITEM, value);
    }
}
