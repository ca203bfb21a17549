/*
 * Small shared helpers: closing resources with failures only logged, map lookup with a fallback,
 * and building a sort key from a string's pinyin tokens.
 */
package com.miui.mipub.utils;

import com.miui.mipub.util.Logger;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Map;

import miui.text.ChinesePinyinConverter;

public class Tools {

    public static void closeQuietly(Closeable o) {
        if (o != null) {
            try {
                o.close();
            } catch (Exception e) {
                Logger.e("Tools", e);
            }
        }
    }

    public static <K, V> V getOrDefault(Map<K, V> map, K key, V defval) {
        // A key mapped to null returns null, not defval.
        if (map.containsKey(key)) {
            return map.get(key);
        } else {
            return defval;
        }
    }

    /**
     * get chinese pinyin
     *
     * @param keyword pinyin source
     * @return pinyin token
     */
    public static String getPinYin(String keyword) {
        String target = keyword;

        ArrayList<ChinesePinyinConverter.Token> tokens = ChinesePinyinConverter
                .getInstance().get(keyword, true, false);
        // With no tokens the keyword is returned unchanged.
        if (tokens != null && tokens.size() > 0) {
            StringBuilder hanyuPinyinStringBuilder = new StringBuilder();
            for (ChinesePinyinConverter.Token token : tokens) {
                // Type 2 tokens append their uppercased target followed by the source; type 1
                // tokens append the uppercased source; every other type becomes a single "#".
                if (2 == token.type) {
                    hanyuPinyinStringBuilder.append(token.target.toUpperCase());
                    hanyuPinyinStringBuilder.append(token.source);
                } else if (1 == token.type) {
                    hanyuPinyinStringBuilder.append(token.source.toUpperCase());
                } else {
                    hanyuPinyinStringBuilder.append("#");
                }
            }
            target = hanyuPinyinStringBuilder.toString();
        }

        return target;
    }
}
