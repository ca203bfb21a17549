/*
 * Builds an outgoing chat packet of type "mipub" whose body is the plain text. It carries one
 * "attachment" b under "xm:chat_att", containing a "rich" b with the rich text. The text and rich
 * text are stored before initFields; the shorter constructor takes its sender from
 * Channels.defaultFrom.
 */
package com.miui.mipub.mixin.forward.xmppmsg;

import android.text.TextUtils;

import com.miui.mipub.mixin.forward.utils.Channels;
import com.xiaomi.smack.packet.b;

import java.util.ArrayList;
import java.util.List;

public class RichMessagePacket extends ChatMessage {


    private String richText = null;

    public RichMessagePacket(String fromMipub, String toUserWithResource, String msgId, String text, String richText) {
        super();
        this.richText = richText;
        setText(text);
        // build the message
        initFields(fromMipub, toUserWithResource, msgId);
    }

    public RichMessagePacket(String toUserWithResource, String msgId, String text, String richText) {
        this(Channels.defaultFrom(),toUserWithResource, msgId, text, richText);
    }

    @Override
    public void applyType() {
        setType("mipub");
    }

    @Override
    public void fillBody() {
        // Null or empty text becomes "", so a body is always set, unlike in SimpleMipubPacket.
        setBody(TextUtils.isEmpty(getText()) ? "" : getText());
    }

    @Override
    public List buildExtensions() {
        List<b> extensions = new ArrayList<b>();
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        b attExt = new b("attachment", "xm:chat_att", keys, values);
        extensions.add(attExt);
        // The rich b is passed to a on the attachment b after the attachment is already in the
        // list.
        attExt.a(buildRichExtension());
        return extensions;
    }

    private b buildRichExtension() {
        List<String> keys = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        b richExt = new b("rich", null, keys, values);
        // richText may be null and is passed through unchanged.
        richExt.setText(richText);
        return richExt;
    }

}
