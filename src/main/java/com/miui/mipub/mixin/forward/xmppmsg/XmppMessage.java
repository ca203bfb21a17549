/*
 * Builds an outgoing chat message. The constructor stores the type and the extra text, then
 * ChatMessage.initFields sets the addresses and id and calls applyType, fillBody and
 * buildExtensions in that order. send hands the finished packet on.
 */
package com.miui.mipub.mixin.forward.xmppmsg;

import android.text.TextUtils;

import com.miui.mipub.mixin.forward.MipubPersister;
import com.xiaomi.push.service.aQ;
import com.xiaomi.smack.packet.b;

import java.util.ArrayList;
import java.util.List;

/**
 * A chat message of a given type between two addresses, with an optional extra text. The channel
 * has no group chats, so isGroup changes nothing.
 */
public class XmppMessage extends ChatMessage {

    private final String type;
    private final String extra;

    /**
     * The arguments arrive as from, msgId, to and are passed on in the other constructor's to,
     * from order, with no extra text.
     */
    public XmppMessage(String from, String msgId, String to, String type, String content, boolean isGroup) {
        this(to, from, msgId, type, content, null, isGroup);
    }

    public XmppMessage(String to, String from, String msgId, String type, String content, String extra, boolean isGroup) {
        super();
        // The type, the extra and the text must be set before initFields, because the hooks it
        // calls read them.
        this.type = type;
        this.extra = extra;
        setText(content);
        initFields(from, to, msgId);
    }

    @Override
    public void applyType() {
        setType(type);
    }

    @Override
    public void fillBody() {
        setBody(getText());
    }

    @Override
    public List buildExtensions() {
        List<b> extensions = new ArrayList<b>();
        // A null or empty extra adds no element, and the list is still returned, empty.
        if (!TextUtils.isEmpty(extra)) {
            b ext = new b("extra", null, (List<String>) null, null);
            ext.setText(extra);
            extensions.add(ext);
        }
        return extensions;
    }

    /**
     * Returns the result of passing this message and the encrypted flag to aQ.aI's object for the
     * app context.
     */
    public boolean send(boolean encrypted) {
        return aQ.aI(MipubPersister.getContext()).a(this, encrypted);
    }
}
