/*
 * Callback reporting that a URI was selected or deselected, with the flag telling which.
 */
package com.miui.mipub.ui;

import android.net.Uri;

interface UriSelectionCallback {
    void onUriSelected(Uri uri, boolean selected);
}
