/*
 * Wraps android.util.Log so every SDK message goes out under one tag and must pass a shared,
 * process-wide minimum level. Each level method calls checkLogLevel before delegating. The
 * f-variants check the level before building the message with String.format, so a skipped level
 * costs no formatting. The level starts at Debug, so Verbose messages are dropped until
 * setLogLevel lowers it.
 */
package net.belnetec.androidsdk.common;

/**
 * android.util.Log under one tag; messages below the minimum level are dropped.
 */
public class Log {
    private static final String Tag = "BelnetecSdk";
    private static LogLevel _level = LogLevel.Debug;

    public static void setLogLevel(LogLevel level) {
        _level = level;
    }

    public static boolean checkLogLevel(LogLevel level) {
        // Relies on LogLevel's declaration order: with the minimum at Info, Warning compares above
        // it and is logged, while Debug compares below it and is dropped.
        return level.compareTo(_level) >= 0;
    }

    public static void v(String msg) { v(msg, null); }
    public static void d(String msg) { d(msg, null); }
    public static void i(String msg) { i(msg, null); }
    public static void w(String msg) { w(msg, null); }
    public static void e(String msg) { e(msg, null); }
    /**
     * The throwable's toString becomes the message, and the throwable is also passed on so its
     * stack trace is logged.
     */
    public static void e(Throwable tr) { e(tr.toString(), tr); }

    public static void v(String msg, Throwable tr) {
        if (checkLogLevel(LogLevel.Verbose)) android.util.Log.v(Tag, msg, tr);
    }

    public static void d(String msg, Throwable tr) {
        if (checkLogLevel(LogLevel.Debug)) android.util.Log.d(Tag, msg, tr);
    }

    public static void i(String msg, Throwable tr) {
        if (checkLogLevel(LogLevel.Info)) android.util.Log.i(Tag, msg, tr);
    }

    public static void w(String msg, Throwable tr) {
        if (checkLogLevel(LogLevel.Warning)) android.util.Log.w(Tag, msg, tr);
    }

    public static void e(String msg, Throwable tr) {
        if (checkLogLevel(LogLevel.Error)) android.util.Log.e(Tag, msg, tr);
    }

    // The format is applied only when the level is logged.
    public static void fv(String format, Object... args) { if (checkLogLevel(LogLevel.Verbose)) v(String.format(format, args)); }
    public static void fd(String format, Object... args) { if (checkLogLevel(LogLevel.Debug)) d(String.format(format, args)); }
    public static void fi(String format, Object... args) { if (checkLogLevel(LogLevel.Info)) i(String.format(format, args)); }
    public static void fw(String format, Object... args) { if (checkLogLevel(LogLevel.Warning)) w(String.format(format, args)); }
    public static void fe(String format, Object... args) { if (checkLogLevel(LogLevel.Error)) e(String.format(format, args)); }
}
