/*
 * Static I/O helpers; the private constructor keeps the class from being instantiated.
 */
package fr.evvizo.android.vvm.storage;

import java.io.Closeable;
import java.io.IOException;

import app.log.AppLogger;

public class IoUtils {

	public static final int NONE = 0;
	private static final AppLogger logger = AppLogger.forClass(IoUtils.class);
	
	private IoUtils() {}

	/**
     * Closes 'closeable', ignoring any IOException. Does nothing
     * if 'closeable' is null.
     */
    public static void closeQuietly(Closeable closeable) {
    	// The log line runs before the null check, so null arguments are logged as well.
    	logger.debug("closeQuietly closeable ="+closeable);
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
