/*
 * Broadcast receiver that compares the current and new version extras, reports the outcome to the
 * UpdateChecker's listener and then releases the checker; it does nothing when no listener is set.
 */
package com.miui.mipub.mixin.forward;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miui.mipub.util.Logger;

class VersionUpdateReceiver extends BroadcastReceiver {
    final UpdateChecker checker;

    VersionUpdateReceiver(UpdateChecker checker) {
        this.checker = checker;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        boolean hasUpdate = false;
        if (this.checker.listener != null) {
            String curVersion = intent.getStringExtra("extra_current_version");
            String newVersion = intent.getStringExtra("extra_new_version");
            // Both versions must be non-empty, and an update is any case-insensitive difference:
            // "1.2" against "1.3" counts, while "1.2" against "1.2" or a missing extra reports
            // false.
            if (!(TextUtils.isEmpty(newVersion) || TextUtils.isEmpty(curVersion))) {
                hasUpdate = !newVersion.equalsIgnoreCase(curVersion);
            }
            if (this.checker.listener != null) {
                this.checker.listener.onResult(hasUpdate);
            }
            Logger.format("SysUpdateChecker", "current : %s  new_version : %s", curVersion, newVersion);
            this.checker.release();
        }
    }
}
