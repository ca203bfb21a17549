/*
 * Builds an outgoing chat packet of type "ack" with an empty body. Its content is carried in b
 * objects: one named by the caller's element name holding the id and, when present, the seq, plus
 * an optional metadata b with a nested global b. Each constructor stores its fields before calling
 * initFields. The two differ only in whether the sender comes from Channels.buildFrom or
 * Channels.defaultFrom.
 */
package com.miui.mipub.mixin.forward.xmppmsg;

import android.text.TextUtils;

import com.miui.mipub.mixin.forward.utils.Channels;
import com.xiaomi.smack.packet.b;

import java.util.ArrayList;
import java.util.List;

public class AckPacket extends ChatMessage {
    private String elementName;
    private String msgId;
    private String seq;

    public AckPacket(String toServiceAccount, String fromMipub,
                     String requestMsgId, String elementName,
                     String msgId, String seq, boolean includeMetadata) {
        super();
        this.elementName = elementName;
        this.msgId = msgId;
        this.seq = seq;
        // The field initializer further down runs before this constructor body, so the value
        // assigned here is the one that stands.
        this.includeMetadata = includeMetadata;

        initFields(Channels.buildFrom(fromMipub), toServiceAccount, requestMsgId);
    }

    public AckPacket(String toServiceAccount,
                     String requestMsgId, String elementName,
                     String msgId, String seq, boolean includeMetadata) {
        super();
        this.elementName = elementName;
        this.msgId = msgId;
        this.seq = seq;
        this.includeMetadata = includeMetadata;

        initFields(Channels.defaultFrom(), toServiceAccount, requestMsgId);
    }

    @Override
    public void applyType() {
        setType("ack");
    }

    @Override
    public void fillBody() {
    }

    private boolean includeMetadata = false;

    @Override
    public List buildExtensions() {
        List<b> extensions = new ArrayList<b>();
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        keys.add("id");
        values.add(msgId);
        // Seq is optional: null or "" leaves only the id attribute, e.g. seq "" gives keys [id]
        // and values [msgId].
        if (!TextUtils.isEmpty(seq)) {
            keys.add("seq");
            values.add(seq);
        }
        b seqE = new b(elementName, "xm:chat", keys, values);
        extensions.add(seqE);

        if (includeMetadata) {
            b metadata = buildMetadata();
            extensions.add(metadata);
        }

        return extensions;
    }

    protected b buildMetadata() {
        // <metadata/>
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        // The metadata and global objects receive the same two empty key and value lists.
        b metadata = new b("metadata", null, keys, values);

        // <global/>
        b global = new b("global", null, keys, values);
        metadata.a(global);

        return metadata;
    }
}
