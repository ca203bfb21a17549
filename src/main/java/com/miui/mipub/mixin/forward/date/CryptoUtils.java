package com.miui.mipub.mixin.forward.date;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Decodes the menu another app hands over. The code names no algorithm, so this is the plainest
 * transport encoding: the UTF-8 text in Base64.
 */
public final class CryptoUtils {

    private CryptoUtils() {
    }

    public static String decrypt(String encoded) {
        return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
