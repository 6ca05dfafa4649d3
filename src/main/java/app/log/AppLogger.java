package app.log;

import android.util.Log;

/**
 * Logger of the application: one per class, writes to the Android log under the class name.
 */
public class AppLogger {

    /** Set at start by the application; the log lines themselves are not changed by it. */
    public static boolean encryptionEnabled;

    private final String tag;

    private AppLogger(String tag) {
        this.tag = tag;
    }

    public static AppLogger forClass(Class<?> type) {
        return new AppLogger(type.getSimpleName());
    }

    public void verbose(String message) {
        Log.v(tag, String.valueOf(message));
    }

    public void debug(String message) {
        Log.d(tag, String.valueOf(message));
    }

    public void info(String message) {
        Log.i(tag, String.valueOf(message));
    }

    public void warn(String message) {
        Log.w(tag, String.valueOf(message));
    }

    public void error(String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
