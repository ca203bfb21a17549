/*
 * Serves public-account ("mipub") records to other components, backed by the mipub_entity SQLite
 * table and by HTTP endpoints. Queries on local URIs read the table directly. Queries on network
 * URIs either fetch a list and return it as an in-memory cursor while caching each row, or fetch
 * one account's detail and menu, write any change to the table, notify observers and return null.
 * Updates either write the table directly or first ask the server to block or unblock messages and
 * write the table only on success. The static helpers send server requests without needing a
 * provider instance.
 */
package com.miui.mipub.providers.mipub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.mixin.forward.account.AccountUtils;
import com.miui.mipub.MipubApp;
import com.miui.mipub.model.MipubDetail;
import com.miui.mipub.providers.base.MipubDatabaseUtils;
import com.miui.mipub.providers.base.MipubDetailInfo;
import com.miui.mipub.providers.base.ProviderUriMatcher;
import com.miui.mipub.request.AccountRequest;
import com.miui.mipub.request.params.CommonParams;
import com.miui.mipub.request.base.MipubRequest;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;
import com.xiaomi.accountsdk.request.SimpleRequest;
import com.xiaomi.accountsdk.utils.EasyMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MipubDetailProvider extends ContentProvider {
    private static final String TAG = "MipubDetailProvider";

    /**
     * Every URI registered below uses this authority; the path segments after it select the match
     * code.
     */
    private static final String AUTHORITY = "com.miui.mipub.MipubDetailProvider";
    private static final String MIPUB_TABLE = "mipub_entity";

    private static final String DETAIL_LIST = "mipub_detail_list";
    private static final String DETAIL_LIST_NET = "mipub_detail_list_net";
    private static final String DETAIL_ITEM = "mipub_detail_item";
    private static final String DETAIL_ITEM_NET = "mipub_detail_item_net";
    private static final String MENU_NET = "mipub_menu_net";

    private static final String MESSAGE_BLOCK_NET = "mipub_message_block_net";
    private static final String MESSAGE_BLOCK_LOCAL = "mipub_message_block_local";

    /**
     * Match codes returned by uriMatcher and switched on in query and update; they only need to be
     * distinct from each other and from the matcher's default.
     */
    private final static int DETAIL_LIST_ID = 0;
    private final static int DETAIL_ITEM_ID = 1;
    private final static int DETAIL_LIST_NET_ID = 10;
    private final static int DETAIL_ITEM_NET_ID = 11;
    private final static int MENU_NET_ID = 12;
    private final static int MESSAGE_BLOCK_NET_ID = 13;
    private final static int MESSAGE_BLOCK_LOCAL_ID = 14;

    private static final ProviderUriMatcher uriMatcher;
    static {
        // -1 is the matcher's default code, distinct from every code below, so unregistered URIs
        // reach the default branch of query and update. The fourth addUri argument is true exactly
        // for the network-backed paths.
        uriMatcher = new ProviderUriMatcher(-1);
        uriMatcher.addUri(AUTHORITY, DETAIL_LIST,
                DETAIL_LIST_ID, false);
        uriMatcher.addUri(AUTHORITY, DETAIL_LIST_NET,
                DETAIL_LIST_NET_ID, true);
        uriMatcher.addUri(AUTHORITY, DETAIL_ITEM,
                DETAIL_ITEM_ID, false);
        uriMatcher.addUri(AUTHORITY, DETAIL_ITEM_NET + "/#",
                DETAIL_ITEM_NET_ID, true);
        uriMatcher.addUri(AUTHORITY, MENU_NET + "/*",
                MENU_NET_ID, true);
        uriMatcher.addUri(AUTHORITY, MESSAGE_BLOCK_NET + "/*",
                MESSAGE_BLOCK_NET_ID, true);
        uriMatcher.addUri(AUTHORITY, MESSAGE_BLOCK_LOCAL + "/*",
                MESSAGE_BLOCK_LOCAL_ID, false);

    }

    /**
     * Maps a match code to a helper object constructed with this provider; filled in onCreate.
     */
    private final Map handlers = new HashMap();

    MipubDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // The table helper is a shared instance, so this provider and other users of it open the
        // same database.
        dbHelper = MipubDatabaseHelper.getInstance(getContext());

        handlers.put(DETAIL_LIST_NET_ID, new MipubDetailSync(this));

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.v(TAG, "MipubDetailProvider Start querying with :%s", uri);

        switch (uriMatcher.match(getContext(), uri)) {
            case DETAIL_LIST_NET_ID: {
                final Context context = getContext();
                // For example, a selection "mipubId IN (12, 34)" gives ids {"12", "34"}, sent as
                // the single parameter "12,34".
                final String[] mipubIds = parseSubIds(selection);
                final EasyMap params = new EasyMap()
                        .easyPut("mipubIds", TextUtils.join(",", mipubIds));
                final String mipubInfoUrl = "http://mp.directory.example/mapi/mipub/infolist";
                SimpleRequest.MapContent response;
                // A failed request leaves response null, so this case falls through to the break
                // and query returns null instead of a cursor.
                try {
                    response = AccountRequest.getRequest(context, mipubInfoUrl, params, false);
                } catch (Exception e) {
                    response = null;
                    Logger.d(TAG, "some errors occurred when process the http request", e);
                }

                if (response != null) {
                    List mipubList = parseMipubList(response);
                    // The same column array names the cursor columns and gives the keys that
                    // addRowFromMap reads from each record, so the two stay in step.
                    List headers = Arrays.asList("mipubId", "name", "iconUrl", "vipIconUrl");
                    String[] cols = new String[headers.size()];
                    headers.toArray(cols);
                    Cursor mipubCursor = new MatrixCursor(cols);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    // Each fetched record is both returned to the caller and cached in the table;
                    // records that are not maps are skipped by both helpers.
                    for (Object obj : mipubList) {
                        addRowFromMap(obj, mipubCursor, cols);
                        insertMipubRow(obj, db);
                    }
                    // The cursor holds the network data itself, not a re-read of the table, and no
                    // notification URI is set on it.
                    return mipubCursor;
                }
            }
                break;
            case DETAIL_LIST_ID:
            case DETAIL_ITEM_ID:
                return queryLocal(uri, projection, selection, selectionArgs, sortOrder);
            case DETAIL_ITEM_NET_ID: {
                final Context context = getContext();
                // The address is the normalized id plus "/subId" when a subId query parameter is
                // present; for example, subId "7" gives "<normalized id>/7". The raw id and subId
                // are still what is sent to the server.
                String mipubId = Uri.decode(uri.getLastPathSegment());
                String address = AccountUtils.normalizeAccount(mipubId);
                String subId = uri.getQueryParameter("subId");
                if (!TextUtils.isEmpty(subId)) {
                    address += "/" + subId;
                }
                String resultStr = requestMipubInfo(context, address, mipubId, subId);
                JSONObject body = null;
                // A null or non-JSON response makes this throw; body stays null and nothing is
                // written.
                try {
                    body = new JSONObject(resultStr);
                } catch (Exception e) {
                    Logger.d(TAG, "Failed to get json object with result data!", e);
                }

                if (body != null) {
                    MipubDetail detail = MipubDetail.fromJson(body);
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    if (detail != null) {
                        detail.setAddress(address);
                        // The stored row is read by address so that an unchanged detail causes no
                        // write or notification; a missing row means insert instead of update.
                        MipubDetail oldDetail = queryMipubDetail(db, address);
                        if (!detail.equals(oldDetail)) {
                            if (saveMipubDetail(db, detail, oldDetail != null)) {
                                getContext().getContentResolver().notifyChange(uri, null);
                            }
                        }
                        // The menu comes from a second endpoint keyed by the same address and is
                        // written separately with its own update. That update only changes a row
                        // if one exists with this address, including one just inserted above.
                        String menu = uploadSearchFeedback(getContext(), address);
                        if (!TextUtils.isEmpty(menu)) {
                            if (oldDetail == null || !menu.equals(oldDetail.getMenu())) {
                                ContentValues values = new ContentValues();
                                values.put("menu", menu);
                                int rowsChanged = db.update(MIPUB_TABLE, values, "address = ?", new String[]{address});
                                if (rowsChanged > 0) {
                                    getContext().getContentResolver().notifyChange(uri, null);
                                }
                            }
                        }
                    }
                }
            }
                // This case always returns null; callers see the new data through the change
                // notification and a later local query.
                break;
            default:
                Logger.d(TAG ,"query action is not supported, URI: %s", uri);
        }

        return null;
    }

    /**
     * POSTs the common parameters plus mipubId and subId. The status only picks the log message:
     * the raw response is returned either way and may be empty or null, which the caller's JSON
     * parse handles.
     */
    private String requestMipubInfo(Context context, String address, String mipubId, String subId) {
        final MipubRequest request = new MipubRequest(context, "http://mp.directory.example/mapi/general/mipub/info");
        CommonParams.fillCommonParams(context, request);
        request.addParam("mipubId", mipubId);
        request.addParam("subId", subId);
        request.execute("POST");
        if (request.getStatus() == 0) {
            Logger.d(TAG, "Send ack successfully.");
        } else {
            Logger.e(TAG, "Failed to send ack.");
        }
        Logger.i(TAG, "the result is %s", request.getResponse());
        return request.getResponse();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Logger.w(TAG, "MipubDetailProvider Start update with : uri %s", uri);

        int code;
        switch (uriMatcher.match(getContext(), uri)) {
            case DETAIL_ITEM_ID:
                // Passes the caller's values and selection straight to the table.
                return dbHelper.getWritableDatabase().update(MIPUB_TABLE, values, selection, selectionArgs);
            case MESSAGE_BLOCK_NET_ID: {
                // The server call runs first; only a result code of 0 writes the same values
                // locally to the row whose address is the last path segment. Any other code,
                // including -100 or -1 from setBlockStatus, breaks out and update returns -1.
                code = setBlockStatus(uri, values, selection, selectionArgs);
                if (code == 0) {
                    String[] selArgs = new String[]{uri.getLastPathSegment()};
                    return dbHelper.getWritableDatabase().update(
                            MIPUB_TABLE,
                            values, "address = ?", selArgs);
                }
            }
                break;
            case MESSAGE_BLOCK_LOCAL_ID: {
                // Writes locally by address without contacting the server.
                String[] selArgs = new String[]{uri.getLastPathSegment()};
                return dbHelper.getWritableDatabase().update(
                        MIPUB_TABLE,
                        values, "address = ?", selArgs);
            }
            default:
                Logger.d(TAG, "update action is not supported, URI: %s", uri);
        }

        // -1 signals an unsupported URI or a failed server call, as distinct from 0 rows updated.
        return -1;
    }

    /**
     * Returns -100 when values has no "messageBlock" key, -1 when the request or reading its code
     * fails, and otherwise the server's "code" field. The last path segment is split by
     * MipubDatabaseUtils into the numeric id and an optional path sent as subId.
     */
    public static int setBlockStatus(Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        final String action;
        if (values != null && values.containsKey("messageBlock")) {
            Integer messageBlock = values.getAsInteger("messageBlock");
            String address = uri.getLastPathSegment();
            int mipubId = MipubDatabaseUtils.parseMipubId(address);
            String subId = MipubDatabaseUtils.getAddressPath(address);
            final Context context = MipubApp.getAppContext();

            EasyMap params = new EasyMap()
                    .easyPut("mipubId", String.valueOf(mipubId));
            if (!TextUtils.isEmpty(subId)) {
                params.easyPut("subId", subId);
            }

            int code;
            // Only the BLOCK ordinal selects "block"; any other value, such as the RECEIVE
            // ordinal, selects "unblock".
            if (messageBlock == MipubDetailInfo.MessageBlockStatus.BLOCK.ordinal()) {
                action = "block";
            } else {
                action = "unblock";
            }
            try {
                String apiUrl = "http://mp.directory.example/mapi/user/" + action;
                SimpleRequest.MapContent response =
                        AccountRequest.postRequest(context, apiUrl, params, false);
                // A missing code makes the unboxing here throw, which the catch turns into -1.
                code = (Integer) response.getFromBody("code");
            } catch (Exception e) {
                code = -1;
                Logger.d(TAG, "some errors occurred when process the http request", e);
            }

            return code;
        }
        return -100;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // No rows are ever inserted through the resolver; network queries write the table
        // internally instead.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted; the return value always reports zero rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private Cursor queryLocal(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Logger.v(TAG, "MipubDetailProvider Start queryLocal with :%s", uri);

        // No limit is applied, and the caller's projection, selection and sort order pass through
        // unchanged.
        Cursor ret = dbHelper.getReadableDatabase().query(
                MIPUB_TABLE, projection, selection,
                selectionArgs, null, null, sortOrder, null);
        if (ret != null) {
            // Ties the cursor to this URI so a notifyChange on it lets observers requery.
            ret.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return ret;
    }

    /**
     * POSTs the address as "miid" and returns the raw response whatever the status; query stores a
     * non-empty result as the account's menu.
     */
    public static String uploadSearchFeedback(Context context, String miid) {
        final MipubRequest request = new MipubRequest(context, "http://api.directory.example/spbook/yellowpage/multimodule/mipubmodule");
        request.addParam("miid", miid);
        request.execute("POST");
        if (request.getStatus() == 0) {
            Logger.d(TAG, "upload search click feed back success");
        } else {
            Logger.e(TAG, "upload search click feed back fail");
        }
        return request.getResponse();
    }

    /**
     * Defaults to RECEIVE, so a failed request, a missing "status" field (which throws on toString
     * and is caught) or any status other than "blocked" reports RECEIVE.
     */
    public static MipubDetailInfo.MessageBlockStatus queryBlockStatus(Context context, String address) {
        int mipubId = MipubDatabaseUtils.parseMipubId(address);
        String subId = MipubDatabaseUtils.getAddressPath(address);

        EasyMap params = new EasyMap()
                .easyPut("mipubId", String.valueOf(mipubId));
        if (!TextUtils.isEmpty(subId)) {
            params.easyPut("subId", subId);
        }

        MipubDetailInfo.MessageBlockStatus ret = MipubDetailInfo.MessageBlockStatus.RECEIVE;
        try {
            String apiUrl = "http://mp.directory.example/mapi/user/blockstatus";
            SimpleRequest.MapContent resMap =
                    AccountRequest.getRequest(context, apiUrl, params, false);
            Map bodyMap = MipubDatabaseUtils.parseHttpResultData(resMap);
            String status = bodyMap.get("status").toString();
            if ("blocked".equals(status)) {
                ret = MipubDetailInfo.MessageBlockStatus.BLOCK;
            }
        } catch (Exception e) {
            Logger.d(TAG, "some errors occurred when process the http request", e);
        }
        return ret;
    }

    private void addRowFromMap(Object record, Cursor cursor, String[] cols) {
        // Non-map records add no row; keys absent from the map become null cells. The cursor must
        // be the MatrixCursor built in query, since it is cast here.
        if (record instanceof Map) {
            Map map = (Map) record;
            Object[] values = new Object[cols.length];
            for (int i = 0; i < values.length; ++ i) {
                values[i] = map.get(cols[i]);
            }
            ((MatrixCursor) cursor).addRow(values);
        }
    }

    // Extracts the comma-separated ids between the parentheses of the selection.
    final String[] parseSubIds(String selection) {
        // Empty parentheses give an empty idsString and so an empty array.
        String[] ids = {};
        int idsPrefixPos = selection.indexOf("(");
        int idsSuffixPos = selection.indexOf(")");
        // For example, "mipubId IN (12, 34)" gives the text between the first "(" and the first
        // ")", "12, 34", which is then split and trimmed to {"12", "34"}.
        String idsString = selection.substring(idsPrefixPos + 1, idsSuffixPos);
        if (!TextUtils.isEmpty(idsString)) {
            ids = idsString.split(",");
            for (int i = 0; i < ids.length; ++ i) {
                ids[i] = ids[i].trim();
            }
        }

        return ids;
    }

    private List parseMipubList(SimpleRequest.MapContent res) {
        Object responseData = res.getFromBody("data");
        List mipubList = new ArrayList();
        // Expects a body shaped as data → mipubList → list; any other shape logs and returns an
        // empty list, so query returns an empty cursor.
        if (responseData instanceof Map) {
            Object obj = ((Map) responseData).get("mipubList");
            if (obj instanceof List) {
                mipubList = (List) obj;
            } else {
                Logger.e(TAG, "httpResult2Db, no invalid list data contained in response");
            }
        } else {
            Logger.e(TAG, "httpResult2Db, no invalid data contained in response");
        }
        return mipubList;
    }

    private boolean saveMipubDetail(SQLiteDatabase db, MipubDetail detail, boolean isUpdate) {
        boolean success = true;
        ContentValues values = new ContentValues();
        String name = detail.getName();
        // An empty name leaves both name and sortKey unwritten, so an update keeps the stored
        // values; sortKey is derived from the name by CommonTools.toPinyinKey.
        if (!TextUtils.isEmpty(name)) {
            values.put("name", name);
            values.put("sortKey", CommonTools.toPinyinKey(name));
        }
        // The menu column is not written here; query stores it separately.
        values.put("mipubId", detail.getId());
        values.put("iconUrl", detail.getThumbnailName());
        values.put("vipIconUrl", detail.getAuthIconName());
        values.put("yellowpageId", detail.getYellowpageId());
        String address = detail.getAddress();
        if (isUpdate) {
            // The update counts as successful only if exactly one row changed, so zero or several
            // rows with this address both report failure.
            int rowsChanged = db.update(MIPUB_TABLE,
                    values, "address = ?", new String[]{address});
            if (rowsChanged != 1) {
                success = false;
            }
        } else {
            // Address is the key, so it is written only when creating the row.
            values.put("address", address);
            // SQLiteDatabase.insert returns -1 on failure instead of throwing.
            long rowId = db.insert(MIPUB_TABLE, null, values);
            if (rowId == -1) {
                success = false;
            }
        }

        return success;
    }

    private MipubDetail queryMipubDetail(SQLiteDatabase db, String address) {
        MipubDetail detail = null;
        // Only the first matching row is read; the detail is rebuilt from the stored columns so
        // query can compare it with the fetched one.
        Cursor dataCur = db.query(MIPUB_TABLE,
                new String[]{"address", "mipubId", "name", "iconUrl", "vipIconUrl", "menu", "yellowpageId"},
                "address = ?",
                new String[]{address},
                null, null, null, null);
        if (dataCur != null) {
            try {
                if (dataCur.moveToFirst()) {
                    long mipubId = dataCur.getLong(dataCur.getColumnIndex("mipubId"));
                    String name = dataCur.getString(dataCur.getColumnIndex("name"));
                    String iconUrl = dataCur.getString(dataCur.getColumnIndex("iconUrl"));
                    String vipIconUrl = dataCur.getString(dataCur.getColumnIndex("vipIconUrl"));
                    long yellowpageId = dataCur.getLong(dataCur.getColumnIndex("yellowpageId"));
                    String menu = dataCur.getString(dataCur.getColumnIndex("menu"));
                    detail = new MipubDetail(mipubId, name, iconUrl, vipIconUrl, menu);
                    detail.setAddress(address);
                    detail.setYellowpageId(yellowpageId);
                }
            } catch (Exception e) {
                Logger.d(TAG, "fail to add MipubDetail objects!", e);
            } finally {
                // The cursor is closed on every path, including after an exception.
                CommonTools.closeQuietly(dataCur);
            }
        }
        return detail;
    }

    private void insertMipubRow(Object obj, SQLiteDatabase db) {
        if (obj instanceof Map) {
            Map map = (Map) obj;
            // Records without a mipubId are skipped without logging.
            if (map.containsKey("mipubId")) {
                long mipubId;
                try {
                    // The id may arrive as a number or as a string, so its string form is parsed;
                    // a non-numeric value skips the record.
                    mipubId = Long.parseLong(map.get("mipubId").toString());
                } catch (NumberFormatException e) {
                    Logger.d(TAG, "Invalid mipubId number format: %s", map.get("mipubId"));
                    return;
                }
                // Absent text fields are stored as empty strings, not null.
                String name = (String) CommonTools.getOrDefault(map, "name", "");
                String iconUrl = (String) CommonTools.getOrDefault(map, "iconUrl", "");
                String vipIconUrl = (String) CommonTools.getOrDefault(map, "vipIconUrl", "");
                // A JSON number small enough for an int is decoded as an Integer.
                long yellowpageId = ((Number) CommonTools.getOrDefault(map, "yellowpageId", 0L)).longValue();
                ContentValues values = new ContentValues();
                values.put("mipubId", mipubId);
                values.put("name", name);
                values.put("iconUrl", iconUrl);
                values.put("vipIconUrl", vipIconUrl);
                values.put("yellowpageId", yellowpageId);
                // The insert result is not checked. No address column is set on rows written from
                // the list response.
                db.insert(MIPUB_TABLE, null, values);
            }
        } else {
            Logger.e(TAG, "invalid mipub data format!");
        }
    }

}
