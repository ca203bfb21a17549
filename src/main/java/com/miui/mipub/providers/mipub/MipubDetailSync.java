/*
 * Refreshes cached mipub details in mipub_entity from the server. doQuery turns the selection into
 * a comma-joined id list through the provider's parseSubIds, posts it with the device id to the
 * info-list endpoint, and returns the response only on a zero result code. handleQueryResult reads
 * data.mipubList, and syncMipubList compares each entry with the local rows chosen by the same
 * selection. New or changed entries are written, rows whose id the server no longer lists are
 * deleted, and observers of the Uri are notified when the count of changes is above zero.
 */
package com.miui.mipub.providers.mipub;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.model.MipubDetail;
import com.miui.mipub.providers.base.CacheUriBase;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.DeviceInfo;
import com.miui.mipub.util.Logger;
import com.xiaomi.accountsdk.request.SimpleRequest;
import com.xiaomi.accountsdk.utils.EasyMap;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MipubDetailSync extends CacheUriBase {

    final MipubDetailProvider detailProvider;

    MipubDetailSync(MipubDetailProvider detailProvider) {
        this.detailProvider = detailProvider;
    }

    @Override
    protected SimpleRequest.MapContent doQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Context context = detailProvider.getContext();
        String deviceId = DeviceInfo.getDeviceId(context);
        EasyMap easyMap = new EasyMap()
                .easyPut("device", deviceId);
        // The selection string supplies the ids to fetch, and queryLocalMipubs later reuses the
        // same selection as a SQL filter on mipub_entity.
        List<String> ids = Arrays.asList(detailProvider.parseSubIds(selection));
        String mipubIds = TextUtils.join(",", ids);
        easyMap.easyPut("mipubIds", mipubIds);
        Object[] results = executePostRequest(context, "http://mp.service.example/mapi/mipub/infolist", easyMap, false);
        int resultCode = checkResultCode(results);
        return resultCode != 0 ? null : (SimpleRequest.MapContent) results[0];
    }

    @Override
    protected int handleQueryResult(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, SimpleRequest.MapContent mapContent) {
        int changedCount = 0;
        Object obj = mapContent.getFromBody("data");
        if (!(obj instanceof Map)) {
            Logger.error("MipubDetailProvider", "httpResult2Db, no invalid data contained in response");
        } else {
            Object value = ((Map) obj).get("mipubList");
            if (!(value instanceof List)) {
                Logger.error("MipubDetailProvider", "httpResult2Db, no invalid list data contained in response");
            } else {
                SQLiteDatabase database = this.detailProvider.dbHelper.getWritableDatabase();
                changedCount = syncMipubList(projection, selection, selectionArgs, sortOrder, database, (List) value);
                if (changedCount > 0) {
                    Context context = this.detailProvider.getContext();
                    context.getContentResolver().notifyChange(uri, null);
                }
            }
        }
        return changedCount;
    }

    /**
     * Matching relies on MipubDetail equality. An entry equal to a local one is removed from
     * localMipubs; any other entry is written with replace and counted. Each local object left
     * over is deleted only if its id is missing from the whole server list, but it is counted
     * either way. Example: local rows 5 and 6, the server sends 5 unchanged and 6 renamed, and the
     * renamed 6 is unequal to the stored one. Then 6 is replaced and the old 6 is kept because its
     * id is listed, giving 2.
     */
    private int syncMipubList(String[] projection, String selection, String[] selectionArgs, String sortOrder, SQLiteDatabase database, List values) {
        Set<MipubDetail> localMipubs = queryLocalMipubs(projection, selection, selectionArgs, sortOrder, database);
        int changedCount = 0;
        Set<Long> listedIds = new HashSet<Long>();
        for (Object value : values) {
            MipubDetail mipubDetail = null;
            // Non-map entries, and maps for which fromMap returns null, add no id to listedIds, so
            // they do not keep a local row from being deleted.
            if (value instanceof Map) {
                mipubDetail = MipubDetail.fromMap((Map) value);
            } else {
                Logger.error("MipubDetailProvider", "invalid mipub data format!");
            }
            if (mipubDetail != null) {
                listedIds.add(mipubDetail.getId());
                if (localMipubs.contains(mipubDetail)) {
                    localMipubs.remove(mipubDetail);
                } else {
                    insertMipub(database, mipubDetail);
                    changedCount++;
                }
            }
        }
        Iterator<MipubDetail> removeIterator = localMipubs.iterator();
        while (removeIterator.hasNext()) {
            MipubDetail removed = removeIterator.next();
            if (!listedIds.contains(removed.getId())) {
                database.delete("mipub_entity", "mipubId = ?", new String[]{String.valueOf(removed.getId())});
            }
            changedCount++;
        }
        return changedCount;
    }

    /**
     * When the row conflicts on a unique constraint, SQLite's REPLACE deletes the old row before
     * inserting. Columns not set here, such as menu, sortKey, address and yellowpageId, are then
     * not carried over.
     */
    private long insertMipub(SQLiteDatabase database, MipubDetail mipubDetail) {
        ContentValues values = new ContentValues();
        values.put("mipubId", mipubDetail.getId());
        values.put("name", mipubDetail.getName());
        values.put("iconUrl", mipubDetail.getThumbnailName());
        values.put("vipIconUrl", mipubDetail.getAuthIconName());
        return database.replace("mipub_entity", null, values);
    }

    /**
     * Uses the caller's projection, which must be null or include mipubId, name, iconUrl,
     * vipIconUrl and menu. A missing column gives index -1, and the exception that follows is
     * logged, so only the rows read before it are returned.
     */
    private Set<MipubDetail> queryLocalMipubs(String[] projection, String selection, String[] selectionArgs, String sortOrder, SQLiteDatabase database) {
        Set<MipubDetail> details = new HashSet<MipubDetail>();
        Cursor cursor = database.query("mipub_entity", projection, selection, selectionArgs, null, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long mipubId = cursor.getLong(cursor.getColumnIndex("mipubId"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String iconUrl = cursor.getString(cursor.getColumnIndex("iconUrl"));
                    String vipIconUrl = cursor.getString(cursor.getColumnIndex("vipIconUrl"));
                    String menu = cursor.getString(cursor.getColumnIndex("menu"));
                    details.add(new MipubDetail(mipubId, name, iconUrl, vipIconUrl, menu));
                }
            } catch (Exception e) {
                Logger.warn("MipubDetailProvider", "fail to add MipubDetail objects!", e);
            } finally {
                CommonTools.closeQuietly(cursor);
            }
        }
        return details;
    }
}
