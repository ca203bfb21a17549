/*
 * StateListener that asks MipubSenderService to retry sending queued packets whenever the state
 * changes to bound; unbound changes and the error code are ignored.
 */
package com.miui.mipub.mixin.forward;

import com.miui.mipub.MipubApp;

class ServiceStateListener implements StateListener {
    final MipubSenderManager manager;

    ServiceStateListener(MipubSenderManager manager) {
        this.manager = manager;
    }

    @Override
    public void onStateChanged(boolean bound, int errorCode) {
        if (bound) {
            MipubSenderService.retrySendIqs(MipubApp.getAppContext());
        }
    }
}
