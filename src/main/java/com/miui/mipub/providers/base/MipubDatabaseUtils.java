/*
 * Gathers static helpers for the mipub providers: merging WHERE clauses while keeping one GROUP BY
 * tail, collecting ids from a table, inserting address rows, and splitting address strings into a
 * number before '@' and a path from the first '/'. It also pulls the data map out of an http
 * response. insertAddress uses the address parsers to fill is_main and mipub_id before it inserts.
 */
package com.miui.mipub.providers.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.miui.mipub.providers.mipub.MipubDatabaseHelper;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;
import com.xiaomi.accountsdk.request.SimpleRequest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Database utils.
 */
public final class MipubDatabaseUtils {


	/**
	 * 合并查询条件.
	 */
    public static String concatenateWhere(String original, String addon) {
        String newOrigin, newAddon, suffixOrigin, suffixAddon;
        int indexOrigin, indexAddon;
        String retStr;

        // Null inputs count as empty, so two nulls give an empty string, not null.
        if (original == null) {
            original = "";
        }

        if (addon == null) {
            addon = "";
        }
        // Pull out the "group by xxx" or empty string from original
        // and addon,
        // Always string after "group by"
        indexOrigin = original.toUpperCase().indexOf("GROUP BY");
        indexAddon = addon.toUpperCase().indexOf("GROUP BY");
        // Without GROUP BY the split point is the string's end, so the whole string is the
        // condition and there is no suffix; the search ignores case.
        if (indexOrigin == -1) {

            indexOrigin = original.length();
        }

        if (indexAddon == -1) {

            indexAddon = addon.length();
        }

        newOrigin = original.substring(0, indexOrigin).trim();
        newAddon = addon.substring(0, indexAddon).trim();

        // String concatenate of origin and addon
        if (!newOrigin.isEmpty()) {
            if (newAddon.isEmpty()) {
                retStr = newOrigin;
            } else {
                retStr = "(" + newOrigin + ") AND (" + newAddon + ")";
            }
        } else {
            retStr = newAddon;
        }

        // Put "group by xxx" back
        suffixAddon = (indexAddon < addon.length()) ? addon.substring(indexAddon) : null;
        suffixOrigin = (indexOrigin < original.length()) ? original.substring(indexOrigin) : null;
        if (suffixAddon != null) {
            retStr += (" " + suffixAddon);
        } else if (suffixOrigin != null) {
            retStr += (" " + suffixOrigin);
        }

        return retStr;
    }

	/**
	 * Query a set of ids based on select constraint.
	 * 根据查询条件返回id列表.
	 */
	public static HashSet queryIds(
			SQLiteDatabase db, String tableName, String idName, String whereClause, String[] selectionArgs) {
		// Ids are read with getLong, so the set holds Long values; duplicates collapse, and a null
		// or empty cursor gives an empty set.
		HashSet retIds = new HashSet<>();
		Cursor cursor = null;
		try {
			cursor = db.query(tableName, new String[] {idName},
					whereClause, selectionArgs, null, null, null);
			if (cursor != null) {
				cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    retIds.add(cursor.getLong(0));
                }
			}
		} finally {
			CommonTools.closeQuietly(cursor);
		}

		return retIds;
	}


	/**
	 * Insert address详情info
	 */
	public static long insertAddress(
			MipubDatabaseHelper helper, final String threadType, ContentValues values) {
		// threadType is the address string and must be non-null: is_main is true when it has no
		// '/', e.g. "12@x" but not "12@x/menu", and mipub_id is the number before '@'. Both are
		// written into the caller's values.
		values.put("is_main", isMainAddress(threadType));
		values.put("mipub_id", parseMipubId(threadType));

		SQLiteDatabase db = helper.getWritableDatabase();
		long retId = -1;
		db.beginTransaction();
		try {
			retId = db.insert("address", null, values);
			// The transaction commits only when insert returns a row id; on -1 it rolls back and
			// -1 is returned.
			if (retId >= 0) {
				db.setTransactionSuccessful();
			}
		} finally {
			db.endTransaction();
		}

		return retId;
	}

	/**
	 * Check if the address is a main address which stands for info's default
	 * address.
	 */
	private static boolean isMainAddress(final String address) {
		return !address.contains("/");
	}

	

	/**
	 * Get the address's mipub id.
	 */
	public static int parseMipubId(final String address) {

		// Returns 0 for null, empty, '@'-less or '@'-leading input; "123@host" gives 123. A
		// non-numeric prefix makes Integer.valueOf throw NumberFormatException.
		int retMipubId = 0;
		if (!TextUtils.isEmpty(address)) {
			int atIndex = address.indexOf("@");
			if (-1 == atIndex || 0 == atIndex) {
				Logger.d("DatabaseUtils", "Address, get a invalid address: %s", address);
			} else {
				retMipubId = Integer.valueOf(address.substring(0, atIndex));
			}
		}

		return retMipubId;
	}

	
	public static String getAddressPath(final String address) {
		// Returns the suffix from the first '/' inclusive, e.g. "12@x/a/b" gives "/a/b", or ""
		// when there is none.
		String path = "";
		if (!TextUtils.isEmpty(address)) {
			int index = address.indexOf("/");
			if (index != -1) {
				path = address.substring(index);
			}
		}

		return path;
	}

	
	public static Map parseHttpResultData(SimpleRequest.MapContent httpResult) {
		Map ret;
		// A data value that is not a Map, null included, is replaced by a new empty HashMap, so
		// the result is never null.
		Object httpResponseData = httpResult.getFromBody("data");
		if (!(httpResponseData instanceof Map)) {
			ret = new HashMap();
			Logger.e("DatabaseUtils", "httpResult2Db, no invalid data contained in response");
		} else {
			ret = (Map) httpResponseData;
		}
		return ret;
	}
}
