/*
 * A static logging front end. Errors pass a level check, then go to a pluggable printer and, when
 * logcatEnabled is set, to logcat as well. With the defaults, a no-op printer and logcat off,
 * every message is dropped.
 */
package com.cynoria.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {

    /**
     * Public and mutable, so any LogPrinter can be assigned in place of the no-op default.
     */
    public static LogPrinter printer = new NoOpLogger();

    static int level = Log.VERBOSE;

    static boolean logcatEnabled = false;

    public interface LogPrinter {

        public void print(int level, String tag, String msg);
    }

    public static void logError(String tag, String msg) {
        // Passes only while level is ERROR or lower. The default VERBOSE lets everything through.
        if (Log.ERROR < level) {
            return;
        }

        printer.print(Log.ERROR, tag, msg);
        if (logcatEnabled) {
            Log.e(tag, msg);
        }
    }

    public static void logException(String tag, String msg, Throwable e) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // Writes the stack trace of the exception, then of each cause in turn. e must not be null,
        // because the loop body runs once before the test.
        do {
            e.printStackTrace(printWriter);
            e = e.getCause();
        } while (e != null);

        printWriter.close();

        // Goes through logError, so the same level and output rules apply.
        logError(tag, msg + "\n" + writer.toString());
    }

    static class NoOpLogger implements LogPrinter {

        @Override
        public void print(int level, String tag, String msg) {
            // do nothing
        }

    }
}
