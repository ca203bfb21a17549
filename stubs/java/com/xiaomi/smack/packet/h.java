// Stand-in for the vendor push SDK's XMPP packet: id, to, from, channel id and extensions, written as
// XML and kept in a Bundle.
package com.xiaomi.smack.packet;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class h {

    private static final String PREFIX = Long.toString(System.currentTimeMillis() % 100000, 36) + "-";
    private static final AtomicLong COUNTER = new AtomicLong();

    private String packetId;
    private String to;
    private String from;
    private String channelId;
    private final List<b> extensions = new ArrayList<>();

    protected h() {
    }

    protected h(Bundle bundle) {
        packetId = bundle.getString("ext_pkt_id");
        to = bundle.getString("ext_to");
        from = bundle.getString("ext_from");
        channelId = bundle.getString("ext_chid");
        Parcelable[] exts = bundle.getParcelableArray("ext_exts");
        if (exts != null) {
            for (Parcelable ext : exts) {
                extensions.add(b.fromBundle((Bundle) ext));
            }
        }
    }

    public static String nextID() {
        return PREFIX + COUNTER.incrementAndGet();
    }

    public String getPacketID() {
        return packetId;
    }

    public void setPacketID(String id) {
        packetId = id;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public List<b> getExtensions() {
        return extensions;
    }

    /** Adds an extension. */
    public void c(b extension) {
        extensions.add(extension);
    }

    /** The first extension with this element name, or null. */
    public b cQ(String name) {
        return C(name, null);
    }

    /** The first extension with this element name and, when given, namespace; or null. */
    public b C(String name, String namespace) {
        for (b ext : extensions) {
            if (ext.getElementName().equals(name) && (namespace == null || namespace.equals(ext.getNamespace()))) {
                return ext;
            }
        }
        return null;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("ext_pkt_id", packetId);
        bundle.putString("ext_to", to);
        bundle.putString("ext_from", from);
        bundle.putString("ext_chid", channelId);
        Parcelable[] exts = new Parcelable[extensions.size()];
        for (int k = 0; k < exts.length; k++) {
            exts[k] = extensions.get(k).toBundle();
        }
        bundle.putParcelableArray("ext_exts", exts);
        return bundle;
    }

    /** The common attributes, each with a leading space. */
    protected String attributesXML() {
        StringBuilder xml = new StringBuilder();
        attribute(xml, "id", packetId);
        attribute(xml, "to", to);
        attribute(xml, "from", from);
        attribute(xml, "chid", channelId);
        return xml.toString();
    }

    protected String extensionsXML() {
        StringBuilder xml = new StringBuilder();
        for (b ext : extensions) {
            xml.append(ext.toXML());
        }
        return xml.toString();
    }

    protected static void attribute(StringBuilder xml, String name, String value) {
        if (value != null) {
            xml.append(' ').append(name).append("=\"").append(escape(value)).append('"');
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public abstract String toXML();
}
