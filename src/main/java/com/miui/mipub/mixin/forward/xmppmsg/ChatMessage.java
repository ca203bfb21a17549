package com.miui.mipub.mixin.forward.xmppmsg;

import com.xiaomi.smack.packet.a;
import com.xiaomi.smack.packet.b;

import java.util.List;

/**
 * A chat message on push channel "8", the message counterpart of MipubPacket: initFields sets the
 * addresses and id, then runs the hooks in order.
 */
public abstract class ChatMessage extends a {

    private String text;

    protected void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    protected void initFields(String from, String to, String msgId) {
        setFrom(from);
        setTo(to);
        setPacketID(msgId);
        setChannelId("8");

        applyType();
        fillBody();
        List<b> extensions = buildExtensions();
        if (extensions != null) {
            for (b ext : extensions) {
                c(ext);
            }
        }
    }

    public abstract void applyType();

    public abstract void fillBody();

    public abstract List buildExtensions();
}
