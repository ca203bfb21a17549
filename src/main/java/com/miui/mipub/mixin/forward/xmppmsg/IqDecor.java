/*
 * Base class for outgoing IQ packets that assemble themselves through template hooks. buildIq
 * fills in the sender, recipient, packet ID and channel. It then calls the subclass hooks for the
 * type attribute, the body and the extension list, in that order, and adds every returned
 * extension. sendIq is final, so every subclass sends through the push ServiceClient for the
 * MipubPersister context and logs the packet the same way.
 */
package com.miui.mipub.mixin.forward.xmppmsg;

import com.miui.mipub.mixin.forward.MipubPersister;
import com.miui.mipub.util.Logger;
import com.xiaomi.push.service.ServiceClient;
import com.xiaomi.smack.packet.CommonPacketExtension;
import com.xiaomi.smack.packet.IQ;

import java.util.List;

public abstract class IqDecor extends IQ {

    private CommonPacketExtension mMetadataExtension = null;

    /**
     * Defaults the channel ID to "8", the same value IQFactory uses.
     */
    protected void buildIq(String from, String to, String id) {
        buildIq(from, to, id, "8");
    }

    protected void buildIq(String from, String to, String id, String channelid) {
        setFrom(from);
        setTo(to);
        setPacketID(id);
        setChannelId(channelid);

        setTypeAttribute();

        setBodyElement();

        // add packet extensions
        List<CommonPacketExtension> packetexts = createCommonPacketExtensions();
        // A hook may return null to add no extensions.
        if (packetexts != null) {
            for(final CommonPacketExtension ext : packetexts) {
                addExtension(ext);
            }
        }
    }

    public final void sendIq() {
        List<CommonPacketExtension> exts = (List<CommonPacketExtension>) getExtensions();

        ServiceClient.getInstance(MipubPersister.getContext()).sendIQ(this);

        // Only the first extension's element name goes into the warning line; the full XML follows
        // at debug level.
        if(exts.size() > 0) {
            Logger.w("IqDecor", "sending a Xmpp Iq to %s id=%s ext=%s",
                getTo(), getPacketID(), exts.get(0).getElementName());
        } else {
            Logger.w("IqDecor", "sending a Xmpp Iq to %s id=%s", getTo(), getPacketID());
        }

        String xml = toXML();
        Logger.d("IqDecor", xml);
    }

    /**
     * create packet extensions
     */
    public abstract List<CommonPacketExtension> createCommonPacketExtensions();

    /**
     * set type attribute
     */
    public abstract void setTypeAttribute();

    /**
     * set body element
     */
    public abstract void setBodyElement();
}
