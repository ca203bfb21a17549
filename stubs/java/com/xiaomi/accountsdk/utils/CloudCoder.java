// Stand-in for the vendor account SDK's digests: SHA-1 in hex.
package com.xiaomi.accountsdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CloudCoder {

    public static String getDataSha1Digest(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hashDeviceInfo(String deviceInfo) {
        return getDataSha1Digest(String.valueOf(deviceInfo).getBytes(StandardCharsets.UTF_8)).substring(0, 16);
    }
}
