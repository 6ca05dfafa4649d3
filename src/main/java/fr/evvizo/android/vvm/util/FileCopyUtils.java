/*
 * Copies one file's bytes to another path through NIO channels. It first creates the destination
 * and any missing parent directories, then overwrites whatever the destination held.
 */
package fr.evvizo.android.vvm.util;

import app.log.AppLogger;
import fr.evvizo.android.vvm.exception.FetchException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileCopyUtils {
	private static final AppLogger log = AppLogger.forClass(FileCopyUtils.class);

	public static void copyFile(File sourceFile, File destFile) throws FetchException, IOException {
		log.debug("copyFile\n- source = " + sourceFile + "\n- dest=" + destFile);
		// Null paths fail with FetchException before anything on disk is touched.
		if (sourceFile == null) {
			throw new FetchException("sourceFile is null !");
		}

		if (destFile == null) {
			throw new FetchException("destFile is null !");
		}

		FileChannel is = null;
		FileChannel os = null;

		try {

			if (!destFile.exists()) {
				log.debug("destination file doesn't exist !");
				File parentFile = destFile.getParentFile();
				log.debug("parentFile = " + parentFile);
				// getParentFile is null for a bare file name, in which case only createNewFile is
				// attempted.
				if (parentFile != null && !parentFile.exists()) {

					if (!destFile.getParentFile().mkdirs()) {
						throw new FetchException("Can't create destination parent file !");
					} else {
						log.debug("parentFile mkdirs !");
					}
					log.debug("destination file mkdirs !");
				}

				if (!destFile.createNewFile()) {
					log.debug("destination file isn't created !");
					throw new FetchException("Can't create destination file !");
				}
				log.debug("destination file is created !");
			}

			is = new FileInputStream(sourceFile).getChannel();
			log.debug("source FileInputStream = " + is);
			// Opening a FileOutputStream truncates an existing destination, so a longer old file
			// leaves no trailing bytes.
			os = new FileOutputStream(destFile).getChannel();
			log.debug("destination FileOutputStream = " + os);
			long size = is.size();
			log.debug("start copy");
			long begining = 0;
			// transferFrom may move fewer bytes than asked, so the offset advances by each return
			// value: for a 10-byte source whose first call moves 6, the next call asks for 4 at
			// position 6. An empty source runs the loop once with count 0 and stops.
			do {
				begining += os.transferFrom(is, begining, size - begining);
			} while (begining < size);
			log.debug("done copy");

		} finally {

			if (is != null) {
				is.close();
			}
			if (os != null) {
				os.close();
			}
		}

	}

}
