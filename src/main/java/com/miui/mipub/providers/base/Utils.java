/*
 * Static helpers for the mipub providers. They cover joining SQL where clauses while keeping a
 * trailing GROUP BY, reading one long column into a set, and inserting address rows with fields
 * derived from the address string. They also parse the "data" map from a response body and log
 * slow operations.
 */
package com.miui.mipub.providers.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.miui.mipub.providers.mipub.MipubDatabaseHelper;
import com.miui.mipub.util.Logger;
import com.miui.mipub.utils.Tools;
import com.xiaomi.accountsdk.request.SimpleRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class Utils {

    /**
     * Null parts count as empty. Both parts are cut at their first "GROUP BY", case-insensitive,
     * and the remaining filters are ANDed. For example, "x=1 GROUP BY y" with "z=2" gives "(x=1)
     * AND (z=2) GROUP BY y". If one filter is empty, the other is used alone, without parentheses.
     */
    public static String concatenateWhere(String a, String b) {
        if (a == null) {
            a = "";
        }
        if (b == null) {
            b = "";
        }

        // A "group by" clause must follow the combined where clause, so split it off
        // from both parts first and append it again at the end.
        int groupByA = a.toUpperCase().indexOf("GROUP BY");
        int groupByB = b.toUpperCase().indexOf("GROUP BY");

        if (groupByA == -1) {
            groupByA = a.length();
        }
        if (groupByB == -1) {
            groupByB = b.length();
        }

        String whereA = a.substring(0, groupByA).trim();
        String whereB = b.substring(0, groupByB).trim();

        String ret;
        if (whereA.isEmpty()) {
            ret = whereB;
        } else if (whereB.isEmpty()) {
            ret = whereA;
        } else {
            ret = "(" + whereA + ") AND (" + whereB + ")";
        }

        // Only one GROUP BY tail is kept, and b's is preferred. When both parts have one, a's tail
        // is dropped.
        if (groupByB < b.length()) {
            ret += " " + b.substring(groupByB);
        } else if (groupByA < a.length()) {
            ret += " " + a.substring(groupByA);
        }

        return ret;
    }

    public static HashSet<Long> queryLongValuesToSet(
            SQLiteDatabase db,
            final String table,
            final String longColumn,
            final String selection,
            final String[] selectionArgs) {
        Cursor cursor = null;
        HashSet<Long> result = new HashSet<Long>();
        try {
            cursor = db.query(table, new String[] { longColumn },
                    selection,
                    selectionArgs,
                    null, null, null);

            if (cursor != null) {
                // Moving to -1 puts the cursor before row 0, so the first moveToNext reads the
                // first row. Duplicate values collapse, and a query with no rows returns an empty
                // set.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    result.add(cursor.getLong(0));
                }
            }
        } finally {
            Tools.closeQuietly(cursor);
        }

        return result;
    }

    public static long insertAddressTable(MipubDatabaseHelper helper, String address,
                                          ContentValues values) {
        // Writes the derived columns into the caller's ContentValues. For example, "123@x" gives
        // is_main true and mipub_id 123, while "123@x/5" gives is_main false and mipub_id 123.
        values.put("is_main", isMainAddress(address));
        values.put("mipub_id", getMipubIdFromAddress(address));

        SQLiteDatabase database = helper.getWritableDatabase();
        database.beginTransaction();

        try {
            long insertRow = database.insert("address", null, values);
            // A negative insert result returns without marking the transaction successful, so
            // endTransaction rolls it back. The negative id still reaches the caller.
            if (insertRow < 0) {
                return insertRow;
            }

            database.setTransactionSuccessful();
            return insertRow;
        } finally {
            database.endTransaction();
        }
    }

    private static boolean isMainAddress(final String address) {
        return !address.contains("/");
    }

    public static int getMipubIdFromAddress(String address) {
        int mipubId = 0;
        if (!TextUtils.isEmpty(address)) {
            int index = address.indexOf("@");
            // The id is the text before the first "@". An empty address, a missing "@" or an "@"
            // at index 0 all leave 0.
            if (-1 != index && index != 0) {
                mipubId = Integer.valueOf(address.substring(0, index));
            } else {
                Logger.e("DatabaseUtils", "Address, get a invalid address: %s", address);
            }
        }
        return mipubId;
    }

    public static String getSubMipubIdFromAddress(String address) {
        String subMipubId = "";
        if (!TextUtils.isEmpty(address)) {
            int index = address.indexOf("/");
            if (-1 != index) {
                // The result keeps the slash, so "12@x/3" gives "/3". An address without "/" gives
                // an empty string.
                subMipubId = address.substring(index, address.length());
            }
        }
        return subMipubId;
    }

    public static Map parseItemData(SimpleRequest.MapContent mapContent) {
        Map dataMap = new HashMap();
        // A missing or non-map "data" entry yields a new empty HashMap, never null.
        Object obj = mapContent.getFromBody("data");
        if (!(obj instanceof Map)) {
            Logger.e("DatabaseUtils", "httpResult2Db, no invalid data contained in response");
            return dataMap;
        }
        dataMap = (Map) obj;

        return dataMap;
    }

    public static class OperationPerfProfiler {
        private long mStartTime;
        private String mOp;

        public OperationPerfProfiler(String what) {
            mStartTime = System.currentTimeMillis();
            mOp = what;
        }

        public void prof() {
            long period = System.currentTimeMillis() - mStartTime;
            // Logs only when the elapsed time is at least 1000 ms. For example, 999 ms stays
            // silent and 1000 ms logs.
            if (period >= 1000L) {
                Logger.e("DatabaseUtils", String.format("Operation %s takes over %d ms.", mOp, period));
            }
        }
    }
}
