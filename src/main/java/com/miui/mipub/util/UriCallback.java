/*
 * Callback that receives a single Uri through onUriReceived.
 */
package com.miui.mipub.util;

import android.net.Uri;

public interface UriCallback {
    void onUriReceived(Uri uri);
}
