/*
 * Opens an SMS composer addressed to the link's content text by building an "smsto:" URI from it
 * and starting it through ActivityUtils.startActivitySafely.
 */
package com.miui.mipub.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class SmsRunnable implements Runnable {
    final Context context;
    final LinkInfo item;

    SmsRunnable(Context context, LinkInfo item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public void run() {
        // Uses item.content rather than item.uri, so the content must be a bare number or address.
        Intent intent = new Intent("android.intent.action.SENDTO", Uri.parse("smsto:" + this.item.content));
        ActivityUtils.startActivitySafely(this.context, intent);
    }
}
