// Stand-in for the vendor push SDK's XMPP message: type, seq and body.
package com.xiaomi.smack.packet;

import android.os.Bundle;

public class a extends h {

    private String type;
    private String body;
    private String seq;

    public a() {
    }

    public a(Bundle bundle) {
        super(bundle);
        type = bundle.getString("ext_msg_type");
        body = bundle.getString("ext_msg_body");
        seq = bundle.getString("ext_msg_seq");
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = super.toBundle();
        bundle.putString("ext_msg_type", type);
        bundle.putString("ext_msg_body", body);
        bundle.putString("ext_msg_seq", seq);
        return bundle;
    }

    @Override
    public String toXML() {
        StringBuilder xml = new StringBuilder("<message").append(attributesXML());
        attribute(xml, "type", type);
        attribute(xml, "seq", seq);
        xml.append('>');
        if (body != null) {
            xml.append("<body>").append(escape(body)).append("</body>");
        }
        return xml.append(extensionsXML()).append("</message>").toString();
    }
}
