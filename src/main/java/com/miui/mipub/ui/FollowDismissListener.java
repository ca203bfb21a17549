/*
 * Finishes the owning activity whenever the dialog it is set on is dismissed, whether by a button
 * or by cancelling.
 */
package com.miui.mipub.ui;

import android.content.DialogInterface;

/**
 * The screen closes with its follow dialog.
 */
class FollowDismissListener implements DialogInterface.OnDismissListener {

    final HandleURLActivity activity;

    FollowDismissListener(HandleURLActivity handleURLActivity) {
        this.activity = handleURLActivity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
