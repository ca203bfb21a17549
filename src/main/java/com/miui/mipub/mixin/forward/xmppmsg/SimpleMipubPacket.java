/*
 * Builds a plain "mipub" chat packet from text alone, with no extensions; the shorter constructor
 * takes its sender from Channels.defaultFrom.
 */
package com.miui.mipub.mixin.forward.xmppmsg;

import android.text.TextUtils;

import com.miui.mipub.mixin.forward.utils.Channels;

import java.util.ArrayList;
import java.util.List;

public class SimpleMipubPacket extends ChatMessage {
    public SimpleMipubPacket(String toUserWithResource, String msgId, String text) {
        this(Channels.defaultFrom(),toUserWithResource, msgId, text);
    }
    public SimpleMipubPacket(String fromMipub, String toUserWithResource, String msgId, String text) {
        super();
        setText(text);
        initFields(fromMipub, toUserWithResource, msgId);
    }

    @Override
    public void applyType() {
        setType("mipub");
    }

    @Override
    public void fillBody() {
        // Null or empty text leaves the body unset instead of setting it to "".
        if (!TextUtils.isEmpty(getText())) {
            setBody(getText());
        }
    }

    @Override
    public List buildExtensions() {
        // Returns an empty list, never null.
        return new ArrayList();
    }
}
