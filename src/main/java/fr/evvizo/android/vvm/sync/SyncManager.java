/*
 * Keeps the local voicemail store and the server store in step, entirely through asynchronous
 * callbacks. A full sync lists the server, then the local store, and reconcile sorts the
 * voicemails into server-only ones (inserted locally), local rows missing on the server (deleted
 * locally) and local rows whose read or deleted state must be pushed. push flags the server first
 * and only then applies the local operations. Each callback in the chain is a Step, so a failure
 * at any point stops the sync and is reported to both the SyncMessage and the caller.
 */
package fr.evvizo.android.vvm.sync;

import app.log.AppLogger;

import fr.evvizo.android.vvm.callback.ResultCallback;
import fr.evvizo.android.vvm.storage.VoicemailImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Syncs the local voicemails with the server: local read/deleted states go to the server, then
 * the server's INBOX is reconciled into the local store (new voicemails added, vanished ones
 * removed).
 */
public class SyncManager {
    private static final AppLogger logger = AppLogger.forClass(SyncManager.class);

    /**
     * Told the outcome of each sync before the caller's own callback, on success and on failure
     * alike (see Step).
     */
    private final SyncMessage callback;
    /**
     * Given the counts of local inserts and deletes once the local operations have succeeded.
     */
    private final SyncMessage.Listener listener;
    private final VoicemailStore serverStore;
    private final VoicemailStore localStore;

    public SyncManager(SyncMessage callback, SyncMessage.Listener listener,
            VoicemailStore serverStore, VoicemailStore localStore) {
        this.callback = callback;
        this.listener = listener;
        this.serverStore = serverStore;
        this.localStore = localStore;
    }

    /** Full sync, both ways. */
    public void sync(final ResultCallback<Void> result) {
        // The local listing starts only from the server listing's onSuccess, so a failure of
        // either listing ends the sync before reconcile runs.
        serverStore.getAll(new Step<List<VoicemailImpl>>(result) {
            @Override
            public void onSuccess(final List<VoicemailImpl> server) {
                localStore.getAll(new Step<List<VoicemailImpl>>(result) {
                    @Override
                    public void onSuccess(List<VoicemailImpl> local) {
                        reconcile(server, local, result);
                    }
                });
            }
        });
    }

    public void syncAll(ResultCallback<Void> result) {
        sync(result);
    }

    public void execute(ResultCallback<Void> result) {
        sync(result);
    }

    /** Pushes the read/deleted state of the given local rows (by _id) to the server. */
    public void sync(final List<String> rowIds, final ResultCallback<Void> result) {
        localStore.getAll(new Step<List<VoicemailImpl>>(result) {
            @Override
            public void onSuccess(List<VoicemailImpl> local) {
                List<VoicemailImpl> rows = new ArrayList<>();
                for (VoicemailImpl voicemail : local) {
                    // A local row is matched when the last path segment of its URI is in rowIds;
                    // ids with no local row are skipped without error.
                    if (rowIds.contains(voicemail.getUri().getLastPathSegment())) {
                        rows.add(voicemail);
                    }
                }
                // This path has no vanished rows and no inserts, so the listener later reports 0
                // inserted.
                push(rows, new ArrayList<VoicemailImpl>(), new ArrayList<VoicemailStore.Operation>(), result);
            }
        });
    }

    private void reconcile(List<VoicemailImpl> server, List<VoicemailImpl> local, ResultCallback<Void> result) {
        Map<String, VoicemailImpl> onServer = new HashMap<>();
        for (VoicemailImpl voicemail : server) {
            // Keyed by provider data; when two server voicemails share it, the later one in the
            // list replaces the earlier.
            onServer.put(voicemail.getProviderData(), voicemail);
        }
        List<VoicemailImpl> changed = new ArrayList<>();
        List<VoicemailImpl> vanished = new ArrayList<>();
        for (VoicemailImpl row : local) {
            // Removing rather than reading the entry leaves in the map only the server voicemails
            // with no local row, which become the inserts below.
            VoicemailImpl remote = onServer.remove(row.getProviderData());
            if (remote == null) {
                vanished.add(row);
            } else if (row.isDeleted() || row.isRead() && !remote.isRead()) {
                changed.add(row);
            }
        }
        List<VoicemailImpl> added = new ArrayList<>(onServer.values());
        logger.debug("reconcile: " + added.size() + " new, " + vanished.size() + " vanished, " + changed.size() + " changed");
        List<VoicemailStore.Operation> operations = new ArrayList<>();
        for (VoicemailImpl voicemail : added) {
            operations.add(OperationFactory.insert(voicemail));
        }
        push(changed, vanished, operations, result);
    }

    /**
     * Flags the rows on the server, then removes locally the rows deleted there and the vanished
     * ones and applies the other local operations.
     */
    private void push(final List<VoicemailImpl> rows, final List<VoicemailImpl> vanished,
            final List<VoicemailStore.Operation> localOperations, final ResultCallback<Void> result) {
        List<VoicemailStore.Operation> serverOperations = new ArrayList<>();
        for (VoicemailImpl row : rows) {
            if (row.isDeleted()) {
                // A deleted row is flagged on the server and also removed locally; a row that is
                // only read changes the server alone.
                serverOperations.add(OperationFactory.markDeleted(row));
                localOperations.add(OperationFactory.delete(row));
            } else if (row.isRead()) {
                serverOperations.add(OperationFactory.markRead(row));
            }
        }
        for (VoicemailImpl row : vanished) {
            localOperations.add(OperationFactory.delete(row));
        }
        // The server operations run first, and the local ones start only from its onSuccess, so a
        // server failure leaves the local store untouched.
        serverStore.execute(serverOperations, new Step<Void>(result) {
            @Override
            public void onSuccess(Void nothing) {
                // Every local operation that is not a DELETE is counted as inserted. Example: 3
                // inserts and 2 deletes give inserted 3 and deleted 2.
                final int inserted = localOperations.size() - countDeletes(localOperations);
                final int deleted = countDeletes(localOperations);
                localStore.execute(localOperations, new Step<Void>(result) {
                    @Override
                    public void onSuccess(Void nothing) {
                        // Success is announced in this order: the listener, then the shared
                        // callback, then the caller's result.
                        listener.onVoicemailsChanged(inserted, deleted);
                        callback.onSuccess(null);
                        result.onSuccess(null);
                    }
                });
            }
        });
    }

    /**
     * Counts only the DELETE operations; push calls it twice over the same list.
     */
    private static int countDeletes(List<VoicemailStore.Operation> operations) {
        int count = 0;
        for (VoicemailStore.Operation operation : operations) {
            if (operation.type == VoicemailStore.Operation.Type.DELETE) {
                count++;
            }
        }
        return count;
    }

    /** A step of a sync: a failure ends the sync and is reported. */
    private abstract class Step<T> implements ResultCallback<T> {
        private final ResultCallback<Void> result;

        Step(ResultCallback<Void> result) {
            this.result = result;
        }

        @Override
        public void onFailure(Exception e) {
            // Subclasses supply only onSuccess, so after a failure the next step never starts, and
            // the error reaches the shared callback before the caller's result.
            callback.onFailure(e);
            result.onFailure(e);
        }
    }
}
