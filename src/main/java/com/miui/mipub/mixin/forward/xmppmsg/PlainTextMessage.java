/*
 * Chat message of type "mipub" that carries only a text body and no extensions. The shorter
 * constructor fills in the current user ID with resource as the sender.
 */
package com.miui.mipub.mixin.forward.xmppmsg;

import android.text.TextUtils;

import com.miui.mipub.mixin.forward.faccount.XiaoMiJIDUtils;
import com.xiaomi.smack.packet.CommonPacketExtension;

import java.util.ArrayList;
import java.util.List;

/**
 * This Message contains only a plain text content.
 *
 */
public class PlainTextMessage extends MessageDecor {

    public   PlainTextMessage(String to, String id, String content) {
        this(XiaoMiJIDUtils.getUserIDWithResId(), to, id, content);
    }
   
    public  PlainTextMessage(String sender, String to, String id, String content) {
        setBodyContent(content);

        buildMessage(sender, to, id);
    }
 
    @Override
    public void setTypeAttribute() {
        setType("mipub");
    }

    @Override
    public void setBodyElement() {
        // With null or empty content the body stays unset, whereas RichMessage always sets at
        // least an empty body.
        if (!TextUtils.isEmpty(getBodyContent())) {
            setBody(getBodyContent());
        }
    }

    @Override
    public List<CommonPacketExtension> createCommonPacketExtensions() {
        // Returns an empty list rather than null, so no extensions are attached.
        List<CommonPacketExtension> packetexts = new ArrayList<CommonPacketExtension>();
        return packetexts;
    }
   
}
