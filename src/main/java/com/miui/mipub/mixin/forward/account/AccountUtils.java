/*
 * Static helpers for account strings: one normalizes an account so it carries a fixed domain
 * suffix, and the others join the items of a collection or iterator into one string.
 */
package com.miui.mipub.mixin.forward.account;

import android.text.TextUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

public final class AccountUtils {
    private final static Pattern DOMAIN_PATTERN = Pattern.compile(".*@xiaomi.com(/.*)?");

    /**
     * Null or empty input gives an empty string, and a value that already matches the pattern,
     * with or without a "/" part after the domain, is returned unchanged. Anything else gets the
     * suffix appended, so "12345" gains it once.
     */
    public static String normalizeAccount(String account) {
        if (TextUtils.isEmpty(account)) {
            account = "";
        } else if (!DOMAIN_PATTERN.matcher(account).matches()) {
            account += "@xiaomi.com";
        }
        return account;
    }

    public static String joinCollection(Collection sequence, String separator) {
        return sequence == null ? null : join(sequence.iterator(), separator);
    }

    /**
     * A null iterator gives null, and an iterator with no items gives an empty string.
     */
    public static String join(Iterator iterator, String separator) {
        if (iterator == null) {
            return null;
        } else if (!iterator.hasNext()) {
            return "";
        } else {
            Object first = iterator.next();
            if (!iterator.hasNext()) {
                return first == null ? "" : first.toString();
            } else {
                StringBuffer buf = new StringBuffer(256);
                if (first != null) {
                    buf.append(first);
                }

                // A null item adds nothing, but its separator is still written, so "a", null, "b"
                // joined with "," gives "a,,b".
                while (iterator.hasNext()) {
                    if (separator != null) {
                        buf.append(separator);
                    }

                    Object obj = iterator.next();
                    if (obj != null) {
                        buf.append(obj);
                    }
                }
                return buf.toString();
            }
        }
    }

}
