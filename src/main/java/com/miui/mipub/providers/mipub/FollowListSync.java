/*
 * Keeps the device's local follow state and mipub details in line with the server's follow list.
 * doQuery posts the device id to the follow-list endpoint and passes the returned ids to
 * syncFollowList, which sets the follow flag in mipub_info row by row. It then fetches details for
 * followed ids that have no mipub_entity row, in batches of ten, and inserts them through
 * saveMipub. handleQueryResult runs only the follow-flag sync on a response given to it. Both
 * paths write through the provider's writable database and notify observers of the query Uri when
 * something changed.
 */
package com.miui.mipub.providers.mipub;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.mixin.forward.account.AccountUtils;
import com.miui.mipub.data.Conversation;
import com.miui.mipub.providers.base.CacheUriBase;
import com.miui.mipub.service.MipubMessageService;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.DeviceInfo;
import com.miui.mipub.util.Logger;
import com.xiaomi.accountsdk.request.SimpleRequest;
import com.xiaomi.accountsdk.utils.EasyMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class FollowListSync extends CacheUriBase {

    /**
     * Gives every step its Context, its database helper and refreshFollowedState.
     */
    final MipubFollowProvider followProvider;

    FollowListSync(MipubFollowProvider followProvider) {
        this.followProvider = followProvider;
    }

    /**
     * Always returns null, because all results are written straight to the database here. On a
     * non-zero result code the request parameters are stored as a pending stat and the database is
     * left alone.
     */
    @Override
    protected SimpleRequest.MapContent doQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Context context = followProvider.getContext();
        String deviceId = DeviceInfo.getDeviceId(context);
        EasyMap easyMap = new EasyMap().easyPut("device", deviceId);
        Object[] results = executePostRequest(context, "http://mp.service.example/mapi/user/followlist", easyMap, false);
        int resultCode = checkResultCode(results);
        if (resultCode != 0) {
            Conversation.insertPendingStat(context, easyMap.toString());
        } else {
            //1. sync follow list with local db
            //2. get mipubIds that are not stored in local database
            //3. get mipub information for them from server in batches of 10 and save it
            MipubMessageService.deleteStatsOfMessageType(context.getContentResolver());
            SimpleRequest.MapContent mapContent = (SimpleRequest.MapContent) results[0];
            // An empty list comes back when the body has no data map or no list inside it. In that
            // case syncFollowList below sets follow=0 on every id that is followed locally.
            List data = extractFollowList(mapContent);
            SQLiteDatabase database = followProvider.dbHelper.getWritableDatabase();
            int changedCount = syncFollowList(database, data);
            List localMipubIds = queryLocalMipubIds(database);
            // data is copied so that removeAll does not change the response list. What remains is
            // the followed ids with no mipub_entity row, matched by equals against the Integer ids
            // read from that table.
            List mipubIds = new ArrayList(data);
            mipubIds.removeAll(localMipubIds);
            // mipubIds - localMipubIds
            if (mipubIds.size() > 0) {
                // Ceiling division into batches of ten. For example, 23 ids give 2 full batches
                // plus a remainder of 3, so batch is 3, covering [0,10), [10,20) and [20,23).
                int batch = mipubIds.size() / 10;
                if (mipubIds.size() % 10 > 0) {
                    ++batch;
                }
                for (int pos = 0; pos < batch; ++pos) {
                    int start = pos * 10;
                    int end = start + 10;
                    if (end > mipubIds.size()) {
                        end = mipubIds.size();
                    }
                    List batchlist = mipubIds.subList(start, end);
                    EasyMap params = new EasyMap().easyPut("mipubIds", TextUtils.join(",", batchlist));
                    Object[] objs = executePostRequest(context, "http://mp.service.example/mapi/mipub/infolist", params, false);
                    // Entries are inserted as each batch arrives, and observers are notified after
                    // every batch, not once at the end.
                    saveMipubsFromResponse(database, (SimpleRequest.MapContent) objs[0]);
                    context.getContentResolver().notifyChange(uri, null);
                }
            } else if (changedCount > 0) {
                context.getContentResolver().notifyChange(uri, null);
            }
        }
        return null;
    }

    /**
     * Reads every mipubId in mipub_entity as an Integer. If a read fails, the error is logged and
     * the ids gathered so far are returned; the cursor is closed in every case.
     */
    private List queryLocalMipubIds(SQLiteDatabase database) {
        Cursor cursor = database.query("mipub_entity", new String[]{"mipubId"}, null, null, null, null, null);
        List ids = new ArrayList();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(0));
                }
            } catch (Exception e) {
                Logger.warn("MipubFollowProvider", "some error occurred when getting local mipubIds", e);
            } finally {
                CommonTools.closeQuietly(cursor);
            }
        }
        return ids;
    }

    /**
     * Expects data.mipubList in the body to be a list of maps. A null response is ignored and any
     * other shape only logs an error, so one bad batch is dropped without stopping the others.
     */
    private void saveMipubsFromResponse(SQLiteDatabase database, SimpleRequest.MapContent response) {
        if (response != null) {
            Object obj = response.getFromBody("data");
            if (!(obj instanceof Map)) {
                Logger.error("MipubFollowProvider", "httpResult2Db, no invalid data contained in response");
            } else {
                Object value = ((Map) obj).get("mipubList");
                if (!(value instanceof List)) {
                    Logger.error("MipubFollowProvider", "httpResult2Db, no invalid list data contained in response");
                } else {
                    for (Object origin : (List) value) {
                        saveMipub(origin, database);
                    }
                }
            }
        }
    }

    /**
     * Builds one mipub_entity row from a server map. An entry without mipubId is skipped with no
     * log, and an unparseable mipubId or yellowpageId skips the whole entry after a warning. A
     * missing yellowpageId is stored as 0, and missing name or icon fields get the empty-string
     * default passed to getOrDefault.
     */
    private void saveMipub(Object origin, SQLiteDatabase database) {
        if (origin instanceof Map) {
            Map mipubinfo = (Map) origin;
            if (mipubinfo.containsKey("mipubId")) {
                long mipubId;
                try {
                    // Going through toString lets both a number and a string whose text is 1234
                    // parse to 1234.
                    mipubId = Long.parseLong(mipubinfo.get("mipubId").toString());
                } catch (NumberFormatException e) {
                    Logger.warn("MipubFollowProvider", "Invalid mipubId number format: %s", mipubinfo.get("mipubId"));
                    return;
                }
                String address = AccountUtils.normalizeAccount(String.valueOf(mipubId));

                long yellowpageId = 0;
                if (mipubinfo.containsKey("yellowpageId")) {
                    try {
                        yellowpageId = Long.parseLong(mipubinfo.get("yellowpageId").toString());
                    } catch (NumberFormatException e) {
                        Logger.warn("MipubFollowProvider", "Invalid YellowpageId number format: %s", mipubinfo.get("yellowpageId"));
                        return;
                    }
                }
                String sortKey, name;
                name = (String) CommonTools.getOrDefault(mipubinfo, "name", "");
                String iconUrl = (String) CommonTools.getOrDefault(mipubinfo, "iconUrl", "");
                String vipIconUrl = (String) CommonTools.getOrDefault(mipubinfo, "vipIconUrl", "");
                sortKey = CommonTools.toPinyinKey(name);
                ContentValues values = new ContentValues();
                values.put("address", address);
                values.put("yellowpageId", yellowpageId);
                values.put("mipubId", mipubId);
                values.put("name", name);
                values.put("sortKey", sortKey);
                values.put("iconUrl", iconUrl);
                values.put("vipIconUrl", vipIconUrl);
                // SQLiteDatabase.insert returns -1 instead of throwing when a constraint fails, so
                // an entry that clashes with an existing row is not written.
                database.insert("mipub_entity", null, values);
            }
        } else {
            Logger.error("MipubFollowProvider", "invalid mipub data format!");
        }
    }

    /**
     * Returns the list found under data.list in the body, without copying it. It returns a new
     * empty list when either level is missing or of the wrong type.
     */
    private List extractFollowList(SimpleRequest.MapContent values) {
        List data = new ArrayList();
        Object obj = values.getFromBody("data");
        if (!(obj instanceof Map)) {
            Logger.error("MipubFollowProvider", "httpResult2Db, no invalid data contained in response");
        } else {
            Object value = ((Map) obj).get("list");
            if (!(value instanceof List)) {
                Logger.error("MipubFollowProvider", "httpResult2Db, no invalid list data contained in response");
            } else {
                data = (List) value;
            }
        }
        return data;
    }

    /**
     * Applies only the follow-flag sync to an already fetched response and returns how many ids
     * changed state; no entity details are fetched on this path. Observers are notified only when
     * that count is above zero.
     */
    @Override
    protected int handleQueryResult(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, SimpleRequest.MapContent mapContent) {
        int changedCount = 0;
        Object obj = mapContent.getFromBody("data");
        if (!(obj instanceof Map)) {
            Logger.error("MipubFollowProvider", "httpResult2Db, no invalid data contained in response");
        } else {
            Object value = ((Map) obj).get("list");
            if (!(value instanceof List)) {
                Logger.error("MipubFollowProvider", "httpResult2Db, no invalid list data contained in response");
            } else {
                SQLiteDatabase database = this.followProvider.dbHelper.getWritableDatabase();
                List list = (List) value;
                changedCount = syncFollowList(database, list);
                if (changedCount > 0) {
                    Context context = this.followProvider.getContext();
                    context.getContentResolver().notifyChange(uri, null);
                }
            }
        }
        return changedCount;
    }

    /**
     * Compares the server list with the ids stored locally with follow=1. A server id that is not
     * yet followed is written with follow=1, and every server id is then removed from the set. The
     * ids still in the set are followed locally but absent from the server list, so they get
     * follow=0. Example: local {1,2} and server [2,3] write 3, clear 1 and return 2.
     */
    private int syncFollowList(SQLiteDatabase database, List values) {
        Set<Integer> followList = queryFollowedIds(database);
        int changedCount = 0;
        for (Iterator<Integer> vitr = values.iterator(); vitr.hasNext(); ) {
            Object value = vitr.next();
            if (!followList.contains(value)) {
                updateFollow(database, (Integer) value, 1, true);
                ++changedCount;
            }
            followList.remove(value);
        }
        // ids left in followList are no longer followed
        for (Iterator<Integer> vitr = followList.iterator(); vitr.hasNext(); ) {
            Object value = vitr.next();
            updateFollow(database, (Integer) value, 0, false);
            ++changedCount;
        }
        return changedCount;
    }

    /**
     * With include false it only updates an existing mipub_info row. With include true it tries an
     * insert first and falls back to an update when the insert returns -1. refreshFollowedState
     * runs after a successful insert or an update of exactly one row. Returns the new row id after
     * an insert, otherwise the updated-row count.
     */
    private long updateFollow(SQLiteDatabase database, long mipubId, int followed, boolean include) {
        ContentValues values = new ContentValues();
        long rows;
        String[] args = new String[]{String.valueOf(mipubId)};
        if (!include) {
            values.put("follow", followed);
            rows = database.update("mipub_info", values, "mipub_id = ?", args);
            if (rows == 1) {
                followProvider.refreshFollowedState(database);
            }
        } else {
            values.put("mipub_id", mipubId);
            values.put("follow", followed);
            rows = database.insert("mipub_info", null, values);
            if (rows != -1) {
                followProvider.refreshFollowedState(database);
            } else {
                values.clear();
                values.put("follow", followed);
                rows = database.update("mipub_info", values, "mipub_id = ?", args);
                if (rows == 1) {
                    followProvider.refreshFollowedState(database);
                }
            }
        }
        return rows;
    }

    /**
     * Collects every mipub_id in mipub_info whose follow is 1, read as Integer, the type that
     * syncFollowList tests the server ids against. The cursor is always closed.
     */
    private Set queryFollowedIds(SQLiteDatabase database) {
        Set followedIds = new HashSet();
        Cursor cursor = database.query("mipub_info", new String[]{"mipub_id"}, "follow=?", new String[]{String.valueOf(1)}, null, null, null, null
        );
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    followedIds.add(cursor.getInt(0));
                }
            } finally {
                CommonTools.closeQuietly(cursor);
            }
        }
        return followedIds;
    }
}
