/*
 * Builds outgoing IQ packets for the current user. Both methods address the packet through
 * JIDUtils, set the sender to the user ID with resource, use channel "8" and attach one child
 * element whose attributes come from parallel name and value arrays. The menu request is a GET and
 * the refusal is an ERROR.
 */
package com.miui.mipub.mixin.forward.fdata;

import com.miui.mipub.mixin.forward.faccount.JIDUtils;
import com.miui.mipub.mixin.forward.faccount.XiaoMiJIDUtils;
import com.xiaomi.smack.packet.CommonPacketExtension;
import com.xiaomi.smack.packet.IQ;

public class IQFactory {

    /**
     * Returns an unsent packet, so the caller must dispatch it.
     */
    public static IQ createMenuIQ(String to, String key, String oriMenu, String menuType) {
        IQ iq = new IQ();

        // set to
        iq.setTo(JIDUtils.getFullSmtpName(to));

        //set default iq type
        iq.setType(IQ.Type.GET);

        // set channel_id
        iq.setChannelId("8");

        // set from
        String userIDWithResId = XiaoMiJIDUtils.getUserIDWithResId();
        iq.setFrom(userIDWithResId);

        // set ext element

        // create menu element
        String[] attrNames = {"key", "origin", "type"};
        // Values pair with attrNames by index, so key fills "key", oriMenu fills "origin" and
        // menuType fills "type".
        String[] attrValues = {key, oriMenu, menuType};

        final CommonPacketExtension childExt = new CommonPacketExtension("menu", null, attrNames,
                attrValues);

        iq.addExtension(childExt);

        return iq;
    }

    /**
     * Here the error element carries the given type and reason attributes.
     */
    public static IQ createNotAcceptIQ(String to, String type, String reason) {
        IQ iq = new IQ();

        // set to
        iq.setTo(JIDUtils.getFullSmtpName(to));

        //set default iq type
        iq.setType(IQ.Type.ERROR);

        // set channel_id
        iq.setChannelId("8");

        // set from
        String userIDWithResId = XiaoMiJIDUtils.getUserIDWithResId();
        iq.setFrom(userIDWithResId);

        // create error element
        String[] attrNames = {"type", "reason"};
        String[] attrValues = {type, reason};

        final CommonPacketExtension childExt = new CommonPacketExtension("error", null, attrNames,
                attrValues);

        iq.addExtension(childExt);

        return iq;
    }

}
