/*
 * On domestic builds, forwards two broadcasts, the account pre-change one and boot completed, to
 * LoginObserverService. It starts the service with a copy of the received intent, so the service
 * sees the original action and extras.
 */
package com.miui.mipub.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.miui.mipub.mixin.forward.MipubChannelService;
import com.miui.mipub.service.LoginObserverService;
import com.miui.mipub.util.Logger;

/*
* 监听账户变化和开机广播，并转交给 LoginObserverService 处理
*/
public class LoginObserverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (MipubChannelService.isDomesticBuild()) {
            Logger.debug("LoginObserverReceiver", "received action:%s", intent.getAction());
            String action = intent.getAction();
            // The action match ignores case. Any other action, or a null or empty one, starts
            // nothing.
            if (!TextUtils.isEmpty(action) && ("android.accounts.LOGIN_ACCOUNTS_PRE_CHANGED".equalsIgnoreCase(action) || "android.intent.action.BOOT_COMPLETED".equalsIgnoreCase(action))) {
                Intent newIntent = new Intent(intent);
                newIntent.setClass(context, LoginObserverService.class);
                context.startService(newIntent);
            }
        }
    }
}
