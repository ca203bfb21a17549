/*
 * Base packet that fills the addressing fields and then asks subclasses, in a fixed order, for
 * type, body and extensions, passing each extension to c. send passes the finished packet to e on
 * the aQ instance for the persister context, then logs it.
 */
package com.miui.mipub.mixin.forward.xmppmsg;

import com.miui.mipub.mixin.forward.MipubPersister;
import com.miui.mipub.util.Logger;
import com.xiaomi.push.service.aQ;
import com.xiaomi.smack.packet.b;
import com.xiaomi.smack.packet.g;

import java.util.List;

public abstract class MipubPacket extends g {

    private b richExtension = null;

    /**
     * Uses "8" as the default channel.
     */
    protected void initDefaultChannel(String fromMipub, String toMipub, String msgId) {
        initPacket(fromMipub, toMipub, msgId, "8");
    }

    protected void initPacket(String fromMipub, String toUserWithResource, String msgId, String channel) {
        setFrom(fromMipub);
        setTo(toUserWithResource);
        setPacketID(msgId);
        setChannelId(channel);

        // These overrides run while the subclass is still being constructed, so subclasses must
        // assign any fields they read before calling init.
        applyType();
        fillBody();
        List<b> extensions = buildExtensions();
        // A null from buildExtensions means no extensions are added.
        if (extensions != null) {
            for (b ext : extensions) {
                c(ext);
            }
        }
    }

    public final void send() {
        List<b> exts = (List<b>)getExtensions();

        aQ.aI(MipubPersister.getContext()).e(this);
        // Only the element name of the first extension is logged.
        if (exts.size() > 0) {
            Logger.info("IqDecor","sending a Xmpp Iq to %s id=%s ext=%s", getTo(), getPacketID(), exts.get(0).getElementName());
        } else  {
            Logger.info("IqDecor","sending a Xmpp Iq to %s id=%s", getTo(), getPacketID());
        }
        Logger.debug("IqDecor",toXML());
    }

    public abstract void applyType();

    public abstract void fillBody();

    public abstract List buildExtensions();
}
