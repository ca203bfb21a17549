/*
 * Asks the updater package to check for updates with a broadcast, and listens for the
 * UPDATE_CHECKED reply through a VersionUpdateReceiver registered in the constructor. Callers must
 * call release exactly once. Release clears the context, so checkUpdate can't be used afterwards.
 */
package com.miui.mipub.mixin.forward;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class UpdateChecker {

    private Context mContext;
    private VersionUpdateReceiver updateReceiver;
    ResultCallback listener = null;

    public UpdateChecker(Context context) {
        mContext = context;
        updateReceiver = new VersionUpdateReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.updater.action.UPDATE_CHECKED");
        mContext.registerReceiver(updateReceiver, filter);
    }

    public void checkUpdate() {
        Intent intent = new Intent();
        intent.setAction("com.android.updater.action.CHECK_UPDATE");
        // setPackage delivers the broadcast only to the updater package.
        intent.setPackage("com.android.updater");
        mContext.sendBroadcast(intent);
    }

    public void release() {
        mContext.unregisterReceiver(updateReceiver);
        mContext = null;
        listener = null;
        updateReceiver = null;
    }

    public void setListener(ResultCallback r) {
        listener = r;
    }
}
