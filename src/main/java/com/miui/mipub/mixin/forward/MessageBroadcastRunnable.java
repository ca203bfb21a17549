/*
 * Drains the pending packets of a PendingPacketQueue and forwards them in one intent, as a list of
 * bundles, to a service in the app's own package.
 */
package com.miui.mipub.mixin.forward;

import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.smack.packet.a;

import java.util.ArrayList;
import java.util.Vector;

class MessageBroadcastRunnable implements Runnable {
    final PendingPacketQueue owner;

    MessageBroadcastRunnable(PendingPacketQueue outer) {
        this.owner = outer;
    }

    @Override
    public void run() {
        Vector vector;
        ArrayList<Bundle> bundles;
        // Copy and clear happen under the list's lock, so packets added in the meantime stay in
        // the list instead of being lost; bundling and startService run outside the lock.
        synchronized (owner.pending) {
            owner.scheduled = false;
            vector = new Vector(owner.pending);
            owner.pending.clear();
        }

        bundles = new ArrayList();
        for (a packet : (Vector<a>) vector) {
            bundles.add(packet.toBundle());
        }
        Intent intent = new Intent("com.miui.mipub.action_receive_message");
        intent.putParcelableArrayListExtra("MESSAGES", bundles);
        intent.setPackage(owner.mContext.getPackageName());
        owner.mContext.startService(intent);
    }
}
