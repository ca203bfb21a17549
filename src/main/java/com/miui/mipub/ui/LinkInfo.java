/*
 * Holds the scheme, text fields and target URI of one link.
 */
package com.miui.mipub.ui;

import android.net.Uri;

public class LinkInfo {
    public String content;
    public int scheme;
    public String summary;
    public String title;
    public Uri uri;
}
