/*
 * On domestic builds, relays the mark-all-read broadcast to MipubMessageService. It starts the
 * service with a copy of the incoming intent, so the action and extras reach it unchanged.
 */
package com.miui.mipub.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miui.mipub.mixin.forward.MipubChannelService;
import com.miui.mipub.service.MipubMessageService;
import com.miui.mipub.util.Logger;

public class MipubMsgReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (MipubChannelService.isDomesticBuild()) {
            Logger.debug("MipubMsgReceiver", "received action:%s", intent.getAction());
            String action = intent.getAction();
            // The match ignores case. Other actions, and null or empty ones, are dropped without
            // any work.
            if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase("com.miui.mipub.MARK_ALL_MSG_READ")) {
                Intent newIntent = new Intent(intent);
                newIntent.setClass(context, MipubMessageService.class);
                context.startService(newIntent);
            }
        }
    }
}
