/*
 * Handles a button of the follow dialog by starting a new FollowTask for the activity; each click
 * starts its own task.
 */
package com.miui.mipub.ui;

import android.content.DialogInterface;

/**
 * Confirming the follow dialog follows the account.
 */
class FollowConfirmListener implements DialogInterface.OnClickListener {

    final HandleURLActivity activity;

    FollowConfirmListener(HandleURLActivity handleURLActivity) {
        this.activity = handleURLActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new FollowTask(activity).execute();
    }
}
