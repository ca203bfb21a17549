// Stand-in for the vendor push SDK's XMPP presence.
package com.xiaomi.smack.packet;

import android.os.Bundle;

public class Presence extends h {

    public Presence(Bundle bundle) {
        super(bundle);
    }

    @Override
    public String toXML() {
        return "<presence" + attributesXML() + ">" + extensionsXML() + "</presence>";
    }
}
