// Stand-in for the vendor push SDK's packet parser: reads a <message> or <iq> from an XmlPullParser
// that stands on its start tag.
package com.xiaomi.smack.a;

import com.xiaomi.smack.packet.b;
import com.xiaomi.smack.packet.d;
import com.xiaomi.smack.packet.g;
import com.xiaomi.smack.packet.h;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class a {

    /** Parses a message. */
    public static h a(XmlPullParser parser) throws IOException, XmlPullParserException {
        com.xiaomi.smack.packet.a message = new com.xiaomi.smack.packet.a();
        readCommon(parser, message);
        message.setType(parser.getAttributeValue(null, "type"));
        message.setSeq(parser.getAttributeValue(null, "seq"));
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if ("body".equals(parser.getName())) {
                    message.setBody(parser.nextText());
                } else {
                    message.c(readElement(parser));
                }
            }
        }
        return message;
    }

    /** Parses an IQ. */
    public static h a(XmlPullParser parser, Object connection) throws IOException, XmlPullParserException {
        g iq = new g();
        readCommon(parser, iq);
        iq.a(d.fromString(String.valueOf(parser.getAttributeValue(null, "type"))));
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                iq.c(readElement(parser));
            }
        }
        return iq;
    }

    private static void readCommon(XmlPullParser parser, h packet) {
        packet.setPacketID(parser.getAttributeValue(null, "id"));
        packet.setTo(parser.getAttributeValue(null, "to"));
        packet.setFrom(parser.getAttributeValue(null, "from"));
        packet.setChannelId(parser.getAttributeValue(null, "chid"));
    }

    private static b readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (int k = 0; k < parser.getAttributeCount(); k++) {
            names.add(parser.getAttributeName(k));
            values.add(parser.getAttributeValue(k));
        }
        String namespace = parser.getNamespace();
        b element = new b(parser.getName(), namespace == null || namespace.isEmpty() ? null : namespace, names, values);
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                element.a(readElement(parser));
            } else if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        if (text.toString().trim().length() > 0) {
            element.setText(text.toString());
        }
        return element;
    }
}
