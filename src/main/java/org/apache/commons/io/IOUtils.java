package org.apache.commons.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stream utility methods.
 */
public class IOUtils {

	public static final int a;

	static {
		a = 0;
		char separatorChar = File.separatorChar;
		StringWriter writer = new StringWriter(4);
		new PrintWriter(writer).println();
		writer.toString();
	}

	/**
	 * Copy all bytes from <code>in</code> to <code>out</code>. Neither stream is closed.
	 *
	 * @param in  The input.
	 * @param out The output.
	 * @return The number of bytes copied, or -1 if more than {@link Integer#MAX_VALUE} bytes were copied.
	 * @throws IOException Thrown if there is an error during copy.
	 */
	public static int copy(final InputStream in, final OutputStream out) throws IOException {
		// Counted as long so that totals past Integer.MAX_VALUE do not wrap. The copy still
		// completes before -1 is returned.
		long copied = 0;
		final byte[] array = new byte[4096];
		int read;
		// Loops until end of stream; each pass writes exactly the bytes just read.
		while ( -1 != (read = in.read(array) ) ) {
			out.write(array, 0, read);
			copied += read;
		}
		if(copied > Integer.MAX_VALUE) {
			return -1;
		}
		return (int)copied;
	}

}
