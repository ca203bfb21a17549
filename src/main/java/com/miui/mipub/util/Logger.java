/*
 * Sends printf-style messages to the Android log at one of five priorities. Every public method is
 * an alias that only picks a priority and hands its tag, format and arguments to print. print
 * formats the message, adds a trailing Throwable's stack trace and writes the line. The
 * Throwable-only overloads pass an empty format, so their line holds just the trace.
 */
package com.miui.mipub.util;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * printf-style logging over android.util.Log. A Throwable given last, or alone, is logged with its
 * stack trace.
 */
public final class Logger {

    private Logger() {
    }

    public static void v(String tag, String format, Object... args) {
        print(Log.VERBOSE, tag, format, args);
    }

    public static void verbose(String tag, String format, Object... args) {
        print(Log.VERBOSE, tag, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        print(Log.DEBUG, tag, format, args);
    }

    public static void debug(String tag, String format, Object... args) {
        print(Log.DEBUG, tag, format, args);
    }

    public static void debugFormat(String tag, String format, Object... args) {
        print(Log.DEBUG, tag, format, args);
    }

    public static void log(String tag, String format, Object... args) {
        print(Log.DEBUG, tag, format, args);
    }

    public static void logf(String tag, String format, Object... args) {
        print(Log.DEBUG, tag, format, args);
    }

    public static void logFormat(String tag, String format, Object... args) {
        print(Log.DEBUG, tag, format, args);
    }

    public static void format(String tag, String format, Object... args) {
        print(Log.DEBUG, tag, format, args);
    }

    public static void logPerformance(String tag, String format, Object... args) {
        print(Log.DEBUG, tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        print(Log.INFO, tag, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        print(Log.INFO, tag, format, args);
    }

    public static void infoFormat(String tag, String format, Object... args) {
        print(Log.INFO, tag, format, args);
    }

    public static void notice(String tag, String format, Object... args) {
        print(Log.INFO, tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        print(Log.WARN, tag, format, args);
    }

    /**
     * With the empty format, the logged message is a newline followed by the stack trace of tr.
     */
    public static void w(String tag, Throwable tr) {
        print(Log.WARN, tag, "", tr);
    }

    public static void warn(String tag, String format, Object... args) {
        print(Log.WARN, tag, format, args);
    }

    public static void warnFormat(String tag, String format, Object... args) {
        print(Log.WARN, tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        print(Log.ERROR, tag, format, args);
    }

    public static void e(String tag, Throwable tr) {
        print(Log.ERROR, tag, "", tr);
    }

    public static void error(String tag, String format, Object... args) {
        print(Log.ERROR, tag, format, args);
    }

    public static void error(String tag, Throwable tr) {
        print(Log.ERROR, tag, "", tr);
    }

    public static void logThrowable(String tag, Throwable tr) {
        print(Log.ERROR, tag, "", tr);
    }

    public static void logError(String tag, Throwable tr) {
        print(Log.ERROR, tag, "", tr);
    }

    private static void print(int priority, String tag, String format, Object... args) {
        // String.valueOf turns a null format into the text "null", so formatting and logging still
        // have a string to work on.
        String message = String.valueOf(format);
        // With no arguments the format is logged verbatim, so text such as "100%" needs no
        // escaping and "%d" is printed as it stands.
        if (args != null && args.length > 0) {
            try {
                // Arguments beyond the format's specifiers are ignored, so a trailing Throwable
                // does not disturb formatting; e("T", "failed %d", 3, ex) gives "failed 3" before
                // the trace is added.
                message = String.format(message, args);
            } catch (IllegalFormatException e) {
                // Keep the format as it is: a log line must not fail the caller.
            }
            // The last argument is checked even when formatting failed, so the raw format still
            // gets the trace. A Throwable also matched by %s appears once as text and again as a
            // trace.
            Object last = args[args.length - 1];
            if (last instanceof Throwable) {
                message += '\n' + Log.getStackTraceString((Throwable) last);
            }
        }
        Log.println(priority, tag, message);
    }
}
