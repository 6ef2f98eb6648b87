package com.calvanor.nill;

import android.util.Log;

/**
 * Writes error logs under one fixed Android tag, putting the thread name and the caller's tag into
 * the message. For example, thread "main", tag "h" and message "x" give "{main}[h] x".
 */
public final class Logger {
    private static final String TAG_PREFIX = "DX-Toolbox";

    public static void error(String tag, String msg) {
        Log.e(TAG_PREFIX, formatMessage(tag, msg));
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(TAG_PREFIX, formatMessage(tag, msg), tr);
    }

    private static String formatMessage(String tag, String msg) {
        return

                new StringBuffer("{")

                        .append(Thread.currentThread().getName()).append("}")

                        .append("[")

                        .append(tag).append("] ")

                        .append(msg).toString();
    }
}
