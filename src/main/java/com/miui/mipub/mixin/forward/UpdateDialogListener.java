/*
 * ResultCallback that acts on an update check. With a newer version it opens the system update
 * settings screen in a fixed package; otherwise it opens a download page through
 * MipubPersister.openUrl. Either way the progress dialog, if one was given, is dismissed
 * afterwards.
 */
package com.miui.mipub.mixin.forward;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

final class UpdateDialogListener implements ResultCallback {
    final Context context;
    final ProgressDialog progressDialog;

    UpdateDialogListener(Context ctx, ProgressDialog dialog) {
        this.context = ctx;
        this.progressDialog = dialog;
    }

    @Override
    public void onResult(boolean hasNewVersion) {
        if (hasNewVersion) {
            Intent intent = new Intent(Settings.ACTION_SYSTEM_UPDATE_SETTINGS);
            intent.setPackage("com.android.updater");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.context.startActivity(intent);
        } else {
            MipubPersister.openUrl(this.context, "http://shortlink.example/down302?c=mx");
        }
        if (progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }
}
