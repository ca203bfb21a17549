package com.miui.mipub.ui;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * When the confirm dialog is clicked, opens the owning item's URI with a VIEW intent. Any button
 * gives the same result.
 */
class OpenUrlConfirmListener implements DialogInterface.OnClickListener {
    final OpenUrlRunnable owner;

    OpenUrlConfirmListener(OpenUrlRunnable openUrlRunnable) {
        this.owner = openUrlRunnable;
    }

    public void onClick(DialogInterface dialog, int which) {
        ActivityUtils.startActivitySafely(this.owner.context, new Intent("android.intent.action.VIEW", this.owner.item.uri));
    }
}
