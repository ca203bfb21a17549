/*
 * Parses a timestamp by rewriting its zone into a form the "z" pattern letter accepts: a trailing
 * "Z" becomes "GMT-00:00", and "GMT" is inserted before a six-character offset such as "+08:00".
 */
package com.miui.mipub.mixin.forward.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateParser {
    public static Date parse(String dateString) throws ParseException {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
        String ts = null;
        if (dateString.endsWith("Z")) {
            ts = dateString.substring(0, dateString.length() - 1) + "GMT-00:00";
        } else {
            ts = dateString.substring(0, dateString.length() - 6) + "GMT" + dateString.substring(
                    dateString.length() - 6, dateString.length());
        }
        return fmt.parse(ts);
    }
}
