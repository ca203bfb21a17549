/*
 * Handles a button of the follow dialog by dismissing the dialog, with no other action taken.
 */
package com.miui.mipub.ui;

import android.content.DialogInterface;

/**
 * Cancelling the follow dialog only closes it.
 */
class FollowCancelListener implements DialogInterface.OnClickListener {

    final HandleURLActivity activity;

    FollowCancelListener(HandleURLActivity handleURLActivity) {
        this.activity = handleURLActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
