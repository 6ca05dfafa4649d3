package fr.evvizo.android.vvm.sync;

import app.log.AppLogger;

import fr.evvizo.android.vvm.callback.ResultCallback;

/**
 * Told the outcome of every sync a SyncManager runs (before the caller's own callback).
 */
public class SyncMessage implements ResultCallback<Void> {
    private static final AppLogger logger = AppLogger.forClass(SyncMessage.class);

    @Override
    public void onFailure(Exception e) {
        logger.error("Sync failed", e);
    }

    @Override
    public void onSuccess(Void result) {
        logger.debug("Sync done");
    }

    /** Told how many local rows a sync added and removed. */
    public static class Listener {
        public void onVoicemailsChanged(int inserted, int deleted) {
            logger.debug("Sync: " + inserted + " inserted, " + deleted + " deleted");
        }
    }
}
