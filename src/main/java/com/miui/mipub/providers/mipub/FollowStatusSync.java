/*
 * Reads and changes the follow state of one mipub account, the one named by the last segment of
 * the Uri. doQuery posts that id and the device id to the follow-status endpoint and returns the
 * response only on a zero result code. handleQueryResult turns the returned status word into 1, 0
 * or -1 and writes it to mipub_info when it differs from the stored value, trying an update before
 * an insert. update sends a follow or unfollow request to the server and returns its result code
 * without touching the database.
 */
package com.miui.mipub.providers.mipub;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.miui.mipub.providers.base.CacheUriBase;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.DeviceInfo;
import com.miui.mipub.util.Logger;
import com.xiaomi.accountsdk.request.SimpleRequest;
import com.xiaomi.accountsdk.utils.EasyMap;

import java.util.HashMap;
import java.util.Map;

class FollowStatusSync extends CacheUriBase {

    final MipubFollowProvider followProvider;
    /**
     * Fixed lookup from the server's status text to the value stored in the follow column;
     * handleQueryResult rejects any word not in it with a warning.
     */
    private final Map statusMap = new HashMap();

    {
        statusMap.put("followed", 1);
        statusMap.put("notfollow", 0);
        statusMap.put("none", -1);
    }

    public FollowStatusSync(MipubFollowProvider followProvider) {
        this.followProvider = followProvider;
    }

    @Override
    protected SimpleRequest.MapContent doQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Context context = this.followProvider.getContext();
        String deviceID = DeviceInfo.getDeviceId(context);
        String mipubId = uri.getLastPathSegment();
        EasyMap easyMap = new EasyMap()
                .easyPut("mipubId", mipubId)
                .easyPut("device", deviceID);
        Object[] objs = executePostRequest(context, "http://mp.service.example/mapi/user/followstatus", easyMap, false);
        // A null return means the request failed; handleQueryResult treats null as nothing to
        // write and returns 0.
        return checkResultCode(objs) != 0 ? null : (SimpleRequest.MapContent) objs[0];
    }

    @Override
    protected int handleQueryResult(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, SimpleRequest.MapContent mapContent) {
        int result = 0;
        if (mapContent == null) {
            Logger.error("MipubFollowProvider", "httpResult2Db, invalid mapContent");
        } else {
            Object obj = mapContent.getFromBody("data");
            if (!(obj instanceof Map)) {
                Logger.error("MipubFollowProvider", "httpResult2Db, no invalid data contained in response");
            } else {
                Map data = (Map) obj;
                String followStatus = data.get("status").toString();
                if (!statusMap.containsKey(followStatus)) {
                    Logger.warn("MipubFollowProvider", "httpResult2Db, the followStatus is invalid:%s", followStatus);
                } else {
                    int followStatusValue = (Integer) statusMap.get(followStatus);
                    // only write when it differs from local data
                    if (followStatusValue != queryFollowStatus(uri)) {
                        ContentValues values = new ContentValues();
                        values.put("follow", followStatusValue);
                        // updateLocal is tried first. A count of 0 means no row matched, so the
                        // row is inserted instead, and the result is 1 if insertFollow returns a
                        // Uri.
                        result = this.followProvider.updateLocal(uri, values, null, null);
                        if (result == 0) {
                            Uri insertedUri = this.followProvider.insertFollow(uri, values);
                            result = insertedUri == null ? 0 : 1;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the follow value of the first mipub_info row for the Uri's last segment, or 0 when
     * there is no such row.
     */
    private int queryFollowStatus(Uri uri) {
        String lastSegment = uri.getLastPathSegment();
        String[] columns = new String[]{"follow"};
        String[] args = new String[]{lastSegment};
        SQLiteDatabase sqLiteDatabase = this.followProvider.dbHelper.getWritableDatabase();
        int status = 0;
        Cursor cursor = sqLiteDatabase.query("mipub_info", columns, "mipub_id = ?", args, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    status = cursor.getInt(0);
                }
            } finally {
                CommonTools.closeQuietly(cursor);
            }
        }
        return status;
    }

    /**
     * Accepts only follow values 0 and 1. Null values, a missing key or any other number return
     * -100 without any request. Otherwise it sends a GET to the follow or unfollow endpoint and
     * returns checkResultCode's result; no local row is changed here.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values != null && values.containsKey("follow")) {
            Integer follow = values.getAsInteger("follow");
            if (follow != null && (follow == 0 || follow == 1)) {
                Context context = this.followProvider.getContext();
                String deviceID = DeviceInfo.getDeviceId(context);
                String mipubId = uri.getLastPathSegment();
                EasyMap easyMap = new EasyMap()
                        .easyPut("mipubId", mipubId)
                        .easyPut("device", deviceID);
                String url;
                if (follow == 1) {
                    url = "http://mp.service.example/mapi/user/follow";
                } else {
                    url = "http://mp.service.example/mapi/user/unfollow";
                }
                Object[] objs = executeGetRequest(context, url, easyMap, false);
                return checkResultCode(objs);
            }
        }
        return -100;
    }
}
