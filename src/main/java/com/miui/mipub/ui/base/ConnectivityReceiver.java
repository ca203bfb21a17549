/*
 * Broadcast receiver that refreshes its owning fragment's networkConnected flag on each
 * connectivity broadcast.
 */
package com.miui.mipub.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.miui.mipub.util.NetworkUtils;

class ConnectivityReceiver extends BroadcastReceiver {
    final BaseFragment owner;

    ConnectivityReceiver(BaseFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = NetworkUtils.isNetworkConnected(owner.mActivity);
        // Only a change from disconnected to connected triggers the callback; losing the network
        // just updates the flag.
        if (!owner.networkConnected && connected) {
            owner.onNetworkChanged();
        }

        owner.networkConnected = connected;
    }
}
