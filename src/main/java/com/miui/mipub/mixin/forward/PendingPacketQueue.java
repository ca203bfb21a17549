/*
 * Process-wide singleton that gathers incoming packets of type a into a shared vector. It
 * schedules one MessageBroadcastRunnable 200 ms later to deal with them as a batch. The scheduled
 * flag stops a second run being posted while one is pending; this class only ever sets it to true.
 */
package com.miui.mipub.mixin.forward;

import android.content.Context;
import android.os.Handler;

import com.miui.mipub.MipubApp;
import com.xiaomi.smack.packet.a;
import com.xiaomi.smack.packet.h;

import java.util.Vector;

public class PendingPacketQueue {

    private static PendingPacketQueue instance = new PendingPacketQueue();

    /**
     * Writes here hold the vector's own lock.
     */
    final Vector pending = new Vector();

    volatile boolean scheduled = false;

    Context mContext;

    private PendingPacketQueue() {
        mContext =  MipubApp.getAppContext();
    }
    
    public static PendingPacketQueue getInstance() {
        return instance;
    }
    
    public boolean offer(h packet) {
        // Any other packet kind is not queued, and false tells the caller it was not taken.
        if (packet instanceof a) {
            a push = (a) packet;
            synchronized (pending) {
                pending.add(push);
            }
            if (!scheduled) {
                scheduled = true;
                // new Handler() binds to the calling thread's Looper, so offer must run on a
                // thread that has one.
                Handler handler = new Handler();
                handler.postDelayed(new MessageBroadcastRunnable(this), 200L);
            }
            return true;
        } else {
            return false;
        }
    }
}
