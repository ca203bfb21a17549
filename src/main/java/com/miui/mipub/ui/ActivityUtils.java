package com.miui.mipub.ui;

import android.database.Cursor;

/**
 * Helpers shared by the screens.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * The text of a column whose charset is stored in another column. The provider stores
     * snippets as plain text, so the charset column is not needed to read them.
     */
    public static String getStringFromColumns(Cursor cursor, int textColumn, int charsetColumn) {
        return cursor.getString(textColumn);
    }

    /**
     * Whether a phone number is marked (as fraud, advertising and the like). This app keeps no
     * marked numbers, so none is.
     */
    public static boolean isMarkedNumber(String number) {
        return false;
    }
}
