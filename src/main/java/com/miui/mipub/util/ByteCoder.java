/*
 * Encodes a string as ISO-8859-1 bytes; on an encoding error it logs and returns an empty array.
 */
package com.miui.mipub.util;

import java.io.UnsupportedEncodingException;

public class ByteCoder {
    public static byte[] getBytes(String text) {
        try {
            return text.getBytes("iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            Logger.d("Coder", "ISO_8859_1 must be supported! ", e);
            return new byte[0];
        }
    }
}
