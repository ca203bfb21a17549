/*
 * Views the link's URI by wrapping it in a VIEW intent and starting it through
 * ActivityUtils.startActivitySafely when run.
 */
package com.miui.mipub.ui;

import android.content.Context;
import android.content.Intent;

final class ViewUrlRunnable implements Runnable {
    final Context context;
    final LinkInfo item;

    ViewUrlRunnable(Context context, LinkInfo item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public void run() {
        Intent intent = new Intent("android.intent.action.VIEW", this.item.uri);
        ActivityUtils.startActivitySafely(this.context, intent);
    }
}
