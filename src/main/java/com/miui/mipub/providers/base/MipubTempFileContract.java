/*
 * Holds only the root content uri of the MipubTempFileProvider authority.
 */
package com.miui.mipub.providers.base;

import android.net.Uri;

public final class MipubTempFileContract {

    public static final Uri CONTENT_URI = Uri.parse("content://com.miui.mipub.MipubTempFileProvider/");
}
