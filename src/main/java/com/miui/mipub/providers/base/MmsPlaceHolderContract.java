/*
 * Holds the mms-sms place-holders uri, a child uri whose last segment is the encoded number -101,
 * and an _ID-only projection; the private constructor prevents instances.
 */
package com.miui.mipub.providers.base;

import android.net.Uri;

public final class MmsPlaceHolderContract implements PlaceHolderColumns {

    private MmsPlaceHolderContract() {

    }

    public static final String[] ID_PROJECTION = { _ID };
    public static final Uri PLACE_HOLDERS_URI = Uri.parse("content://mms-sms/place-holders");
    public static final Uri PLACE_HOLDER_ID_URI = Uri.withAppendedPath(PLACE_HOLDERS_URI, Uri.encode(String.valueOf(-101L)));
}
