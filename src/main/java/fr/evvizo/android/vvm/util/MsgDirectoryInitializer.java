package fr.evvizo.android.vvm.util;

import android.content.Context;

import app.log.AppLogger;

import java.io.File;

/**
 * Creates the app's directories on external storage: the archived messages and the files
 * (forwarded messages) folders.
 */
public class MsgDirectoryInitializer {

    private static final AppLogger logger = AppLogger.forClass(MsgDirectoryInitializer.class);

    private final Context context;

    public MsgDirectoryInitializer(Context context) {
        this.context = context;
    }

    public void createFileTree() {
        for (String path : new String[] {TelephonyUtils.getArchivesPath(context), TelephonyUtils.getFilesPath(context)}) {
            File dir = new File(path);
            logger.debug("createFileTree " + path + " created=" + dir.mkdirs());
        }
    }
}
