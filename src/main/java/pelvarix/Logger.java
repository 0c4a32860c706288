package pelvarix;

import android.util.Log;

/**
 * The SDK's log. Every message goes to android.util.Log under "Pelvarix/" + tag when its level
 * passes the current threshold: enable() lets all through, enableSummary() only the summary
 * (info and above), disable() none.
 */
public final class Logger {

    private static final String TAG_PREFIX = "Pelvarix/";

    private static final int OFF = Integer.MAX_VALUE;

    /** The lowest priority (android.util.Log level) that is written. */
    private static volatile int threshold = Log.VERBOSE;

    private Logger() {
    }

    public static void enable() {
        threshold = Log.VERBOSE;
    }

    public static void enableSummary() {
        threshold = Log.INFO;
    }

    public static void disable() {
        threshold = OFF;
    }

    private static void log(int priority, String tag, String msg, Throwable tr) {
        if (priority < threshold) {
            return;
        }
        String text = tr == null ? String.valueOf(msg) : msg + '\n' + Log.getStackTraceString(tr);
        Log.println(priority, TAG_PREFIX + tag, text);
    }

    public static void verbose(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        log(Log.DEBUG, tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg, Throwable tr) {
        log(Log.INFO, tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void error(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        log(Log.ERROR, tag, msg, tr);
    }
}
