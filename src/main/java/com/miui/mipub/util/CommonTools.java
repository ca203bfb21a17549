/*
 * Static helpers: closing a resource without throwing, reading a map with a fallback, building a
 * pinyin sort key from a string, reading two system settings, and building a VIEW intent for a
 * yellowpage details URI. The methods share no state and can be called in any order.
 */
package com.miui.mipub.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MiuiSettings;
import android.provider.Settings;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import miui.text.ChinesePinyinConverter;

public class CommonTools {
    /**
     * A null argument is ignored, and any Exception from close() is logged rather than rethrown.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                Logger.logThrowable("Tools", e);
            }
        }
    }

    /**
     * containsKey separates a key mapped to null, which returns null, from an absent key, which
     * returns defaultValue.
     */
    public static Object getOrDefault(Map map, Object key, Object defaultValue) {
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }

    public static String toPinyinKey(String sourceChar) {
        ArrayList pinyin = ChinesePinyinConverter.getInstance().get(sourceChar, true, false);
        String pinyinStr = sourceChar;
        // A null or empty token list returns sourceChar unchanged.
        if (pinyin != null && pinyin.size() > 0) {
            StringBuilder builder = new StringBuilder();
            Iterator it = pinyin.iterator();
            while (it.hasNext()) {
                ChinesePinyinConverter.Token token = (ChinesePinyinConverter.Token) it.next();
                // Type 2 appends the uppercased target and then the source, type 1 the uppercased
                // source, and any other type "#"; for example, a type 2 token with target "ab" and
                // source "x" adds "ABx".
                if (2 == token.type) {
                    builder.append(token.target.toUpperCase());
                    builder.append(token.source);
                } else if (1 == token.type) {
                    builder.append(token.source.toUpperCase());
                } else {
                    builder.append("#");
                }
            }
            pinyinStr = builder.toString();
        }
        return pinyinStr;
    }

    public static boolean isWordPhotoEnabled(Context context) {
        // A missing word_photo setting reads as 0, so only a stored value of exactly 1 enables it.
        return Settings.System.getInt(context.getContentResolver(), "word_photo", 0) == 1;
    }

    public static boolean isQuietModeEnable(Context context) {
        return MiuiSettings.AntiSpam.isQuietModeEnable(context);
    }

    public static Intent createYellowPageIntent(long serviceId, String reference) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("yellowpage://details?sid=" + serviceId));
        intent.putExtra("source", reference);
        return intent;
    }
}
