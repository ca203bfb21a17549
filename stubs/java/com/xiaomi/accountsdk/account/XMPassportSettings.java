// Stand-in for the vendor account SDK's settings.
package com.xiaomi.accountsdk.account;

public class XMPassportSettings {

    private static String userAgent;

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }
}
