/*
 * Opens the link's URI with a VIEW intent. On builds where Build.IS_CM_CUSTOMIZATION_TEST is set,
 * it first shows a dialog, and only a ConfirmClickListener on the OK button can open the link.
 * Cancel just closes the dialog.
 */
package com.miui.mipub.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.miui.mipub.R;

import miui.os.Build;

final class OpenUrlRunnable implements Runnable {
    final Context context;
    final LinkInfo item;

    OpenUrlRunnable(Context context, LinkInfo item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public void run() {
        if (Build.IS_CM_CUSTOMIZATION_TEST) {
            // Ask for confirmation before opening the link in a browser.
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setMessage(R.string.open_url_with_web);
            builder.setPositiveButton(android.R.string.ok, new ConfirmClickListener(this));
            // A null listener means cancel only closes the dialog and opens nothing.
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create().show();
            return;
        }
        Intent intent = new Intent("android.intent.action.VIEW", this.item.uri);
        ActivityUtils.startActivitySafely(this.context, intent);
    }
}
