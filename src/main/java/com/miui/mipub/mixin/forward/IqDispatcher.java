/*
 * Routes incoming h packets by type and ne() value, and holds the application context in one
 * eagerly built instance. Only g instances are handled. A sync_follow_list event is forwarded as
 * an intent to a service in the app's own package. A read or click stat triggers an
 * acknowledgement request. Other cases get an error reply.
 */
package com.miui.mipub.mixin.forward;

import android.content.Context;
import android.content.Intent;

import com.miui.mipub.MipubApp;
import com.miui.mipub.mixin.forward.message.IqFactory;
import com.miui.mipub.service.MipubMessageService;
import com.xiaomi.smack.packet.b;
import com.xiaomi.smack.packet.d;
import com.xiaomi.smack.packet.g;
import com.xiaomi.smack.packet.h;

public class IqDispatcher {
    private static IqDispatcher sInstance = new IqDispatcher();
    private Context mContext = MipubApp.getAppContext();

    public static IqDispatcher getInstance() {
        return sInstance;
    }

    private IqDispatcher() {
    }

    /**
     * Returns true for every g packet, whichever branch runs, and false for any other h, which is
     * left untouched.
     */
    public boolean dispatch(h packet) {
        boolean processed = false;
        if (packet instanceof g) {
            processed = true;
            g iq = (g) packet;
            if (iq.ne() == d.CR || iq.ne() == d.CS) {
                if (isSyncFollowList(iq)) {
                    Intent intent = new Intent("com.miui.mipub.action_receive_iq");
                    intent.putExtras(iq.toBundle());
                    intent.setPackage(mContext.getPackageName());
                    mContext.startService(intent);
                } else {
                    replyNotAcceptable(iq);
                }
            } else if (iq.ne() == d.CT) {
                if (isReadOrClick(iq)) {
                    MipubMessageService.requestReceiveStatAck(mContext, iq.getPacketID());
                }
            } else if (iq.ne() != d.CU) {
                replyNotAcceptable(iq);
            }
        }
        return processed;
    }

    private boolean isSyncFollowList(g iq) {
        b event = iq.C("event", "xm");
        if (event != null) {
            return event.bq("sync_follow_list") != null;
        }
        return false;
    }

    private boolean isReadOrClick(g iq) {
        return iq.C("read", "xm") != null || iq.C("click", "xm") != null;
    }

    /**
     * Replies to the packet's sender with an error built from cancel and not-acceptable, sent
     * through MipubSenderService.
     */
    private void replyNotAcceptable(g iq) {
        g reply = IqFactory.createErrorPacket(iq.getFrom(),
                "cancel", "not-acceptable");
        MipubSenderService.sendIq(mContext, reply);
    }
}
