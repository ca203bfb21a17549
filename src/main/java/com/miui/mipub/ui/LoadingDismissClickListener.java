/*
 * Dialog button handler that clears the owning LoadingProgressView's dialog reference for any
 * button.
 */
package com.miui.mipub.ui;

import android.content.DialogInterface;

class LoadingDismissClickListener implements DialogInterface.OnClickListener {
    final LoadingProgressView owner;

    LoadingDismissClickListener(LoadingProgressView view) {
        this.owner = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.owner.dialog = null;
    }
}
