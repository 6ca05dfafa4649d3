package fr.evvizo.android.vvm.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Trace logger: each line goes to the Android log and, once {@link #flush()} is called, to the
 * trace file that the application creates at start ("sdcard/6292_Iliad_VVM.log"), if it exists.
 */
public class FileLogger {

    static final File TRACE_FILE = new File("sdcard/6292_Iliad_VVM.log");

    private final String tag;
    private final StringBuilder pending = new StringBuilder();

    private FileLogger(String tag) {
        this.tag = tag;
    }

    public static FileLogger forClass(Class<?> type) {
        return new FileLogger(type.getSimpleName());
    }

    public synchronized void debug(String message) {
        Log.d(tag, String.valueOf(message));
        pending.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                .append(' ').append(tag).append(": ").append(message).append('\n');
    }

    /** Writes the lines logged since the last flush to the trace file. */
    public synchronized void flush() {
        if (TRACE_FILE.isFile()) {
            try (FileWriter writer = new FileWriter(TRACE_FILE, true)) {
                writer.write(pending.toString());
            } catch (IOException e) {
                Log.w(tag, "trace file not written", e);
            }
        }
        pending.setLength(0);
    }

    /** Logs one line and writes it to the trace file at once. */
    public void writeToFile(Context context, String message) {
        debug(message);
        flush();
    }
}
