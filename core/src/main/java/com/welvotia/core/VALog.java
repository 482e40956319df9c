package com.welvotia.core;

import android.util.Log;

import java.util.Locale;

/**
 * The core's log. Each line goes to android.util.Log and is also kept, up to a limit, so that it
 * can be taken later and uploaded with the panelist's logs.
 */
public class VALog {
    private static final String TAG = "VALog";
    // When the kept text grows past this many characters, its oldest lines are dropped.
    private static final int MAX_KEPT = 100000;
    /**
     * Only synchronized methods touch this buffer, and they all lock on VALog.class. dropOldest
     * relies on its callers already holding that lock.
     */
    private static final StringBuilder kept = new StringBuilder();

    public static void verbose(String message) {
        verbose(message, null);
    }

    public static void verbose(String message, Throwable error) {
        Log.v(TAG, message, error);
        keep('V', message, error);
    }

    public static void debug(String message) {
        debug(message, null);
    }

    public static void debug(String message, Throwable error) {
        Log.d(TAG, message, error);
        keep('D', message, error);
    }

    public static void info(String message) {
        info(message, null);
    }

    public static void info(String message, Throwable error) {
        Log.i(TAG, message, error);
        keep('I', message, error);
    }

    public static void warn(String message) {
        warn(message, null);
    }

    public static void warn(String message, Throwable error) {
        Log.w(TAG, message, error);
        keep('W', message, error);
    }

    public static void error(String message) {
        error(message, null);
    }

    public static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
        keep('E', message, error);
    }

    /**
     * Returns the lines kept since the last call, oldest first, and forgets them.
     */
    public static synchronized String takeKeptLogs() {
        String text = kept.toString();
        kept.setLength(0);
        return text;
    }

    /**
     * Keeps again, before the lines kept since, the lines that takeKeptLogs returned and that
     * could not be uploaded.
     */
    public static synchronized void restoreKeptLogs(String text) {
        // Restored text goes in front so the oldest lines stay first. If the total is now too
        // long, the restored lines are the first to be trimmed.
        kept.insert(0, text);
        dropOldest();
    }

    private static synchronized void keep(char level, String message, Throwable error) {
        // Each kept line holds the date, the time with milliseconds, the level letter and the
        // message. Locale.US fixes the digits and separators whatever the device locale.
        kept.append(String.format(Locale.US, "%1$tF %1$tT.%1$tL %2$c %3$s%n",
                System.currentTimeMillis(), level, message));
        if (error != null) {
            kept.append(Log.getStackTraceString(error));
        }
        dropOldest();
    }

    /**
     * The caller must hold the VALog.class lock.
     */
    private static void dropOldest() {
        if (kept.length() > MAX_KEPT) {
            // Example: at 100050 characters the search for a newline starts at index 50, and
            // everything up to and including that newline is deleted. The text then starts on a
            // line boundary and fits within MAX_KEPT. With no newline after that point, exactly
            // the last MAX_KEPT characters are kept, which may start mid-line.
            int cut = kept.indexOf("\n", kept.length() - MAX_KEPT);
            kept.delete(0, cut < 0 ? kept.length() - MAX_KEPT : cut + 1);
        }
    }
}
