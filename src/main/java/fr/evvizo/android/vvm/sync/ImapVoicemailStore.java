/*
 * Applies local sync operations and reads local rows. All controller work is done on the executor,
 * and the callback is called from the executor thread. Only INSERT and DELETE act here; any other
 * operation type is passed over without effect.
 */
package fr.evvizo.android.vvm.sync;

import android.content.Context;

import app.log.AppLogger;

import fr.evvizo.android.vvm.callback.ResultCallback;
import fr.evvizo.android.vvm.storage.VoicemailImpl;
import fr.evvizo.android.vvm.voicemail.VoicemailController;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The local side of the sync: inserts and deletes voicemail rows through the controller, on the
 * executor.
 */
public class ImapVoicemailStore implements VoicemailStore {
    private static final AppLogger logger = AppLogger.forClass(ImapVoicemailStore.class);

    private final ExecutorService executor;
    private final VoicemailController controller;
    private final Context context;

    public ImapVoicemailStore(ExecutorService executor, VoicemailController controller, Context context) {
        this.executor = executor;
        this.controller = controller;
        this.context = context;
    }

    @Override
    public void execute(final List<Operation> operations, final ResultCallback<Void> callback) {
        // The method returns at once, and the result arrives later through the callback.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Operations run in list order. A DELETE needs the voicemail's uri, as set by
                    // the controller's query.
                    for (Operation operation : operations) {
                        logger.debug(operation.type + " " + operation.voicemail);
                        if (operation.type == Operation.Type.INSERT) {
                            controller.insert(operation.voicemail);
                        } else if (operation.type == Operation.Type.DELETE) {
                            controller.delete(operation.voicemail.getUri());
                        }
                    }
                } catch (RuntimeException e) {
                    logger.error("Local operation failed", e);
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(null);
            }
        });
    }

    @Override
    public void getAll(final ResultCallback<List<VoicemailImpl>> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Returns every local row, because getAll queries with no selection.
                callback.onSuccess(controller.getAll());
            }
        });
    }
}
