/*
 * Builds g objects for three kinds of message. Each one normalizes the recipient with
 * AccountUtils.normalizeAccount, sets channel "8" and a sender from Channels, and then attaches a
 * b made from an element name and parallel name and value arrays.
 */
package com.miui.mipub.mixin.forward.message;

import android.text.TextUtils;

import com.miui.mipub.mixin.forward.utils.Channels;
import com.miui.mipub.mixin.forward.account.AccountUtils;
import com.xiaomi.smack.packet.b;
import com.xiaomi.smack.packet.d;
import com.xiaomi.smack.packet.g;
import com.xiaomi.smack.packet.h;

import java.util.Map;

public class IqFactory {
    /**
     * The values follow the order key, origin, type. A null buzId still produces an empty-string
     * recipient.
     */
    public static g createMenuPacket(String buzId, String key, String origin, String type) {
        g msg = new g();
        msg.setTo(AccountUtils.normalizeAccount(buzId));
        msg.a(d.CR);
        msg.setChannelId("8");
        msg.setFrom(Channels.defaultFrom());
        msg.c(new b("menu", null, new String[]{"key", "origin", "type"}, new String[]{key, origin, type}));
        return msg;
    }

    public static g createErrorPacket(String to, String type, String reason) {
        g msg = new g();
        msg.setTo(AccountUtils.normalizeAccount(to));
        msg.a(d.CU);
        msg.setChannelId("8");
        msg.setFrom(Channels.defaultFrom());
        msg.c(new b("error", null, new String[]{"type", "reason"}, new String[]{type, reason}));
        return msg;
    }

    /**
     * Unlike the other two builders, this one assigns a packet ID and uses fromAccount as the
     * sender unless it is empty.
     */
    public static g createKeyValuePacket(String elementName, String to, Map<String, String> map, String fromAccount) {
        g msg = new g();
        msg.setPacketID(h.nextID());
        msg.setTo(AccountUtils.normalizeAccount(to));
        msg.a(d.CS);
        msg.setChannelId("8");
        msg.setFrom(TextUtils.isEmpty(fromAccount) ? Channels.defaultFrom() : Channels.buildFrom(fromAccount));
        String[] keys = new String[map.size()];
        String[] vals = new String[map.size()];
        // The shared index keeps each key at the same position as its value, in the map's
        // iteration order, and an empty map gives empty arrays.
        int index = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            keys[index] = key;
            vals[index] = value;
            index++;
        }
        msg.c(new b(elementName, null, keys, vals));
        return msg;
    }
}
