/*
 * Pairs the address provider's root content uri with the AddressColumns names.
 */
package com.miui.mipub.providers.base;

import android.net.Uri;

public final class MipubAddressContract implements AddressColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.miui.mipub.MipubAddressProvider/");
}
