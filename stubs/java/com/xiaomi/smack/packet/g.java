// Stand-in for the vendor push SDK's XMPP IQ.
package com.xiaomi.smack.packet;

import android.os.Bundle;

public class g extends h {

    private d type = d.CR;

    public g() {
    }

    public g(Bundle bundle) {
        super(bundle);
        d bundled = d.fromString(String.valueOf(bundle.getString("ext_iq_type")));
        type = bundled == null ? d.CR : bundled;
    }

    /** The IQ type. */
    public d ne() {
        return type;
    }

    /** Sets the IQ type. */
    public void a(d type) {
        this.type = type == null ? d.CR : type;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        bundle.putString("ext_iq_type", type.toString());
        return bundle;
    }

    @Override
    public String toXML() {
        StringBuilder xml = new StringBuilder("<iq").append(attributesXML());
        attribute(xml, "type", type.toString());
        return xml.append('>').append(extensionsXML()).append("</iq>").toString();
    }
}
