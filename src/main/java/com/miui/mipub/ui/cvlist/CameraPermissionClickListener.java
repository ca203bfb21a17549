/*
 * Click handler that opens the QR scanner when the camera permission is already granted, and
 * otherwise asks the user for it.
 */
package com.miui.mipub.ui.cvlist;

import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.miui.mipub.util.PermissionHelper;
import com.miui.mipub.util.QrScanner;

class CameraPermissionClickListener implements View.OnClickListener {
    final ConversationListActivity activity;

    CameraPermissionClickListener(ConversationListActivity conversationListActivity) {
        this.activity = conversationListActivity;
    }

    public void onClick(View view) {
        if (PermissionHelper.hasPermissions(this.activity, new String[]{"android.permission.CAMERA"})) {
            QrScanner.startQrScanner(this.activity, false, false);
        } else {
            // The activity's permission result callback receives request code 1; after a grant,
            // the scanner is not started from this method.
            ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.CAMERA"}, 1);
        }
    }
}
