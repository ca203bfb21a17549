// Stand-in for the vendor push client's packet-extension registry: the stand-in parser reads every
// extension generically, so there is nothing to register.
package com.xiaomi.push.service;

import org.xmlpull.v1.XmlPullParser;

public class r {

    public void register() {
    }

    public static void g(XmlPullParser parser) {
    }
}
