/*
 * Retry button handler. It clears the owner's dialog reference and then asks the owner's data
 * loader to reload; when no loader is set, only the reference is cleared.
 */
package com.miui.mipub.ui;

import android.content.DialogInterface;

class LoadingRetryClickListener implements DialogInterface.OnClickListener {
    final LoadingProgressView owner;

    LoadingRetryClickListener(LoadingProgressView view) {
        this.owner = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.dialog = null;
        if (owner.dataLoader != null) {
            owner.dataLoader.reload();
        }
    }
}
