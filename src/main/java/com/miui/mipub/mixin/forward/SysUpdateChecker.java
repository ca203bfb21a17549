/*
 * Asks the system updater by broadcast whether a newer version exists, and reports the answer once
 * through a callback. The constructor registers the receiver right away, so a reply can be caught
 * as soon as the object exists. checkSysUpdate sends the request only to the updater package. The
 * first reply that arrives while a callback is set calls onResult and then destory, which
 * unregisters the receiver.
 */
package com.miui.mipub.mixin.forward;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.miui.mipub.util.Logger;

public class SysUpdateChecker {

    public interface SysCheckerCallBack {
        void onResult(boolean haveNewUpdate);
    }

    private BroadcastReceiver mSysUpdateCheckerRecevicer;
    private Context mContext;
    private SysCheckerCallBack mCallBack = null;

    public SysUpdateChecker(Context context) {
        mContext = context;
        mSysUpdateCheckerRecevicer = new SysUpdateCheckerRecevicer();
        IntentFilter intentFilter = new IntentFilter("com.android.updater.action.UPDATE_CHECKED");
        mContext.registerReceiver(mSysUpdateCheckerRecevicer, intentFilter);
    }

    public void checkSysUpdate() {
        Intent intent = new Intent("com.android.updater.action.CHECK_UPDATE");
        intent.setPackage("com.android.updater");
        mContext.sendBroadcast(intent);
    }

    public void destory() {
        // Unregisters the receiver and clears the context and receiver fields, so the instance
        // cannot be used again afterwards.
        mContext.unregisterReceiver(mSysUpdateCheckerRecevicer);
        mContext = null;
        mCallBack = null;
        mSysUpdateCheckerRecevicer = null;
    }

    public void setSysCheckerCallBack(SysCheckerCallBack cb) {
        mCallBack = cb;
    }

    private class SysUpdateCheckerRecevicer extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies that arrive before a callback is set are ignored and leave the receiver
            // registered.
            if (null != mCallBack) {
                String cur_version = intent.getStringExtra("extra_current_version");
                String new_version = intent.getStringExtra("extra_new_version");
                boolean hasNewVersion = false;
                // A new version is reported only when both strings are non-empty and differ
                // ignoring case, e.g. "1.2" against "1.3" gives true, and "1.3" against "1.3"
                // gives false.
                if (!TextUtils.isEmpty(new_version) && !TextUtils.isEmpty(cur_version) &&
                        !new_version.equalsIgnoreCase(cur_version)) {
                    hasNewVersion = true;
                }
                if (null != mCallBack) {
                    mCallBack.onResult(hasNewVersion);
                }
                Logger.d("SysUpdateChecker", "current : %s  new_version : %s", cur_version, new_version);
                destory();
            }
        }
    }
}
