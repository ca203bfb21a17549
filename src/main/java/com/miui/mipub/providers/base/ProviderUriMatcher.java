package com.miui.mipub.providers.base;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

/**
 * A UriMatcher whose entries are marked when handling them may go to the network. The mark
 * documents the provider's URI table; matching does not depend on it.
 */
public class ProviderUriMatcher extends UriMatcher {

    public ProviderUriMatcher(int noMatch) {
        super(noMatch);
    }

    public void addUri(String authority, String path, int code, boolean mayUseNetwork) {
        addURI(authority, path, code);
    }

    public void add(String authority, String path, int code, boolean mayUseNetwork) {
        addURI(authority, path, code);
    }

    public int match(Context context, Uri uri) {
        return match(uri);
    }
}
