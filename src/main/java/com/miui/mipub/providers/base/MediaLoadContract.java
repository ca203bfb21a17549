/*
 * Holds the single root content uri for the MediaLoadProvider authority.
 */
package com.miui.mipub.providers.base;

import android.net.Uri;

public final class MediaLoadContract {
    public static final Uri CONTENT_URI = Uri.parse("content://com.miui.mipub.MediaLoadProvider/");

}
