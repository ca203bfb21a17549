/*
 * Handler on a given looper that passes each message's Intent to
 * DelayedIntentService.onHandleIntent, then calls stopSelf with the message's arg1 as the start
 * id. stopSelf(int) stops the service only if that id is its most recent start.
 */
package com.miui.mipub.mixin.forward;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class ServiceHandler extends Handler {
    final DelayedIntentService service;

    public ServiceHandler(DelayedIntentService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        service.onHandleIntent((Intent)msg.obj);
        service.stopSelf(msg.arg1);
    }
}
