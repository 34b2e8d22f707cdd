package com.pelviza.config.util;

import java.io.Serializable;
import java.util.Arrays;

import net.embr.util.log.Log;

/**
 * The module's logging facade over the host log. A "key" names the message; its arguments are
 * printed after it as text. Severities: 8 major, 4 minor, 2 info, 1 debug. Never throws.
 */
public final class SystemLog {

    private static final int CATEGORY = 2;
    private static final int DEBUG = 1;
    private static final int MINOR = 4;

    private SystemLog() {
    }

    /**
     * Debug messages use severity 1; the log methods below without a severity use minor (4).
     */
    public static void debug(String msg) { write(msg, null, DEBUG); }

    public static void debug(String msg, Throwable t) { write(msg, t, DEBUG); }

    public static void log(String key) { write(key, null, MINOR); }

    /**
     * Only the throwable entry is written, with no message entry.
     */
    public static void log(Throwable t) { write(null, t, MINOR); }

    public static void log(String key, Throwable t) { write(key, t, MINOR); }

    public static void log(String key, Serializable[] args, Throwable t) {
        // Arrays.toString prints a null array as "null", so a missing args array does not throw
        // here.
        write(key + " " + Arrays.toString(args), t, MINOR);
    }

    public static void log(String key, Serializable[] args, Serializable[] details, int severity) {
        // Only this overload lets the caller choose the severity.
        write(key + " " + Arrays.toString(args) + " " + Arrays.toString(details), null, severity);
    }

    private static void write(String msg, Throwable t, int severity) {
        try {
            // The message and the throwable go to the log as two separate entries.
            if (msg != null)
                Log.log(SystemLog.class, msg, severity, CATEGORY);
            if (t != null)
                Log.log(SystemLog.class, t, severity, CATEGORY);
        } catch (Throwable ignored) {
            // logging must never break the caller
        }
    }
}
