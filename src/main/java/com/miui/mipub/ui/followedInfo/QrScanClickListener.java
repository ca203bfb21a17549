/*
 * Starts the QR scanner for FollowedListActivity when the action bar scan button is clicked,
 * passing false for both flags.
 */
package com.miui.mipub.ui.followedInfo;

import android.view.View;

import com.miui.mipub.util.QrScanner;

class QrScanClickListener implements View.OnClickListener {
    final FollowedListActivity activity;

    QrScanClickListener(FollowedListActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        QrScanner.startQrScanner(activity, false, false);
    }
}
