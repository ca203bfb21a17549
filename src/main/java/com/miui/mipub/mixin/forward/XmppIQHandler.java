/*
 * Routes incoming XMPP IQ packets: non-IQ packets are left for other handlers by returning false,
 * while every IQ is claimed. An IQ carrying a sync_follow_list event is copied into an intent and
 * started as a service inside this app. Any other IQ whose type is neither error nor result is
 * answered with a not-acceptable error through MipubSenderService, and error and result IQs are
 * dropped.
 */
package com.miui.mipub.mixin.forward;

import android.content.Context;
import android.content.Intent;

import com.miui.mipub.mixin.forward.fdata.IQFactory;
import com.xiaomi.smack.packet.CommonPacketExtension;
import com.xiaomi.smack.packet.IQ;
import com.xiaomi.smack.packet.Packet;

public class XmppIQHandler {
    private Context mContext;

    private static XmppIQHandler sUniqueInstance;

    /**
     * The context given on the first call is kept for the life of the process; contexts passed on
     * later calls are ignored.
     */
    public static XmppIQHandler getInstance(Context context) {
        if (sUniqueInstance == null) {
            synchronized (XmppIQHandler.class) {
                if (sUniqueInstance == null) {
                    sUniqueInstance = new XmppIQHandler(context);
                }
            }
        }
        return sUniqueInstance;
    }

    private XmppIQHandler(Context context) {
        mContext = context;
    }

    public boolean handle(Packet packet) {
        if (!(packet instanceof IQ)) {
            return false;
        }
        IQ iq = (IQ) packet;
        if (isSyncFollowListEventIQ(iq)) {
            Intent msgIntent = new Intent("com.miui.mipub.action_receive_iq");
            msgIntent.putExtras(iq.toBundle());
            // Limiting the intent to this package keeps the action from resolving to another app's
            // service.
            msgIntent.setPackage(mContext.getPackageName());
            mContext.startService(msgIntent);
        } else if (iq.getType() != IQ.Type.ERROR && iq.getType() != IQ.Type.RESULT) {
                //other types not expected, not-acceptable
                IQ notAcceptedIQ = IQFactory
                        .createNotAcceptIQ(iq.getFrom(),
                                "cancel", "not-acceptable");
                // The reply goes back to the sender's address with a cancel error of type
                // not-acceptable.
                MipubSenderService.sendIQ(mContext, notAcceptedIQ);
        }
        // every IQ is consumed here
        return true;
    }

    private boolean isSyncFollowListEventIQ(IQ iq) {
        boolean isSyncFollowList = false;
        // looks for <event xmlns="xm"><sync_follow_list/></event>
        CommonPacketExtension event = iq.getExtension("event", "xm");
        if (event != null) {
            CommonPacketExtension syncList = event.getChildByName("sync_follow_list");
            if (syncList != null) {
               isSyncFollowList = true;
            }
        }
        return isSyncFollowList;
    }

}
