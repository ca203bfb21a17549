/*
 * Handles the attachment-source dialog. Choice 0 opens an image picker whose result comes back to
 * the conversation screen under request code 116. Any other choice launches the camera if the
 * camera permission is held, and otherwise asks for it with request code 1.
 */
package com.miui.mipub.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;

import com.miui.mipub.util.PermissionHelper;

class AttachmentDialogListener implements DialogInterface.OnClickListener {
    final MipubConversationActivity activity;

    AttachmentDialogListener(MipubConversationActivity mipubConversationActivity) {
        this.activity = mipubConversationActivity;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.setType("image/*");
            this.activity.startActivityForResult(Intent.createChooser(intent, null), 116);
        } else if (PermissionHelper.hasPermissions(this.activity, new String[]{"android.permission.CAMERA"})) {
            this.activity.launchCamera();
        } else {
            // The camera does not start here; it can only start once the permission result comes
            // back to the activity.
            ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.CAMERA"}, 1);
        }
    }
}
