/*
 * Runnable that, when run, opens the account login flow through LoginIntents only if GET_ACCOUNTS
 * is already granted and AccountUtils finds no account; without the permission nothing happens,
 * and owner is only stored.
 */
package com.miui.mipub.mixin.forward;

import android.app.Application;

import com.miui.mipub.MipubApp;
import com.miui.mipub.util.AccountUtils;
import com.miui.mipub.util.PermissionHelper;

class AccountPermissionTask implements Runnable {
    final ImageSendRunnable owner;

    AccountPermissionTask(ImageSendRunnable owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Application ctx = MipubApp.getAppContext();
        if (PermissionHelper.hasPermissions(ctx, new String[]{"android.permission.GET_ACCOUNTS"}) && !AccountUtils.hasXiaomiAccount(ctx)) {
            LoginIntents.openAccountLogin(ctx);
        }
    }
}
