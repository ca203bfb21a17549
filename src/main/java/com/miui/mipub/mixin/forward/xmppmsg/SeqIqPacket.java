/*
 * Builds a packet on the default channel whose type comes from d.CT. Its only content is one b,
 * named by elementName, with id and seq attributes.
 */
package com.miui.mipub.mixin.forward.xmppmsg;

import com.miui.mipub.mixin.forward.utils.Channels;
import com.xiaomi.smack.packet.b;
import com.xiaomi.smack.packet.d;

import java.util.ArrayList;
import java.util.List;

public class SeqIqPacket extends MipubPacket {
    private String seq;
    private String elementName;
    private String msgId;

    public SeqIqPacket(String to, String packetId, String seq, String elementName, String msgId) {
        super();
        this.seq = seq;
        this.elementName = elementName;
        this.msgId = msgId;
        // The fields are set first because initDefaultChannel leads to buildExtensions, which
        // reads them.
        initDefaultChannel(Channels.defaultFrom(), to, packetId);
    }

    @Override
    public void applyType() {
        a(d.CT);
    }

    @Override
    public void fillBody() {}

    @Override
    public List buildExtensions() {
        List<b> extensions = new ArrayList<b>();
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        keys.add("id");
        values.add(msgId);
        // seq is always added, even when null or empty, unlike in AckPacket.
        keys.add("seq");
        values.add(seq);
        b seqE = new b(elementName, null, keys, values);
        extensions.add(seqE);
        return extensions;
    }
}
