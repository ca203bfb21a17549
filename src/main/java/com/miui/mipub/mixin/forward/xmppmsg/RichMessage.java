/*
 * Chat message of type "mipub" that carries a text body plus one attachment extension. That
 * extension is an attachment element in the "xm:chat_att" namespace with no attributes. A rich
 * element is nested inside it, and its text is the attach string given to the constructor. As in
 * PlainTextMessage, the shorter constructor uses the current user ID with resource as the sender.
 */
package com.miui.mipub.mixin.forward.xmppmsg;

import android.text.TextUtils;

import com.miui.mipub.mixin.forward.faccount.XiaoMiJIDUtils;
import com.xiaomi.smack.packet.CommonPacketExtension;

import java.util.ArrayList;
import java.util.List;

/**
 * This Message encoded in an "attachment" element containing a "rich" child element.
 * The "rich" element holds the attachment string as its text.
 *
 */
public class RichMessage extends MessageDecor {
    /**
     * createRichPacketExtension reads this field, so it must be assigned before the extensions are
     * created.
     */
    private String mAttachment = null;

    public RichMessage(String to, String id, String content, String attach) {
        this(XiaoMiJIDUtils.getUserIDWithResId(), to, id, content, attach);
    }
    
    public RichMessage(String sender, String to, String id, String content, String attach) {
        mAttachment = attach;
        setBodyContent(content);

        buildMessage(sender, to, id);

    }

    @Override
    public void setTypeAttribute() {
        setType("mipub");
    }

    @Override
    public void setBodyElement() {
        // Null or empty content becomes an empty string, so a body element is always set.
        setBody(TextUtils.isEmpty(getBodyContent())? "" : getBodyContent());
    }

    @Override
    public List<CommonPacketExtension> createCommonPacketExtensions() {
        List<CommonPacketExtension> packetexts = new ArrayList<CommonPacketExtension>();

        //create attachment element
        //attachment xmlns="xm:chat_att"
        List<String> attrs = new ArrayList<String>();
        List<String> vals = new ArrayList<String>();
        CommonPacketExtension ext = new CommonPacketExtension("attachment", "xm:chat_att", attrs, vals);
        packetexts.add(ext);
        
        //add rich element to attachment
        final CommonPacketExtension richExt = createRichPacketExtension();
        // The rich element is nested as a child of attachment, giving the shape attachment > rich
        // rather than two sibling extensions.
        ext.appendChild(richExt);

        return packetexts;
    }

    private CommonPacketExtension createRichPacketExtension() {
        //create rich extension
        //<rich>richText</rich>
        List<String> richattrs = new ArrayList<String>();
        List<String> richvals = new ArrayList<String>();
        CommonPacketExtension richExt = new CommonPacketExtension("rich", null,
                richattrs, richvals);
        // A null attachment is passed straight through as the element text.
        richExt.setText(mAttachment);

        return richExt;
    }

}
