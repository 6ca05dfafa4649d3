/*
 * Applies sync operations on the server and reads the server's list. Only MARK_READ and
 * MARK_DELETED act here. They are grouped into at most two batch calls, and a shared counter joins
 * their callbacks into one result. Each server call uses a new fetcher from the factory.
 */
package fr.evvizo.android.vvm.sync;

import android.content.Context;

import app.log.AppLogger;

import fr.evvizo.android.vvm.callback.ResultCallback;
import fr.evvizo.android.vvm.fetch.AsyncImapVoicemailFetcher;
import fr.evvizo.android.vvm.storage.VoicemailImpl;
import fr.evvizo.android.vvm.voicemail.VoicemailController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The server side of the sync: lists the server's voicemails and flags them read or deleted
 * there, each through a new fetcher from the factory.
 */
public class OneshotVoicemailStore implements VoicemailStore {
    private static final AppLogger logger = AppLogger.forClass(OneshotVoicemailStore.class);

    private final VoicemailFetcher fetcherFactory;
    private final ExecutorService executor;
    private final Context context;
    private final VoicemailController controller;

    public OneshotVoicemailStore(VoicemailFetcher fetcherFactory, ExecutorService executor,
            Context context, VoicemailController controller) {
        this.fetcherFactory = fetcherFactory;
        this.executor = executor;
        this.context = context;
        this.controller = controller;
    }

    /** Reports success once every server call made for the operations has succeeded. */
    @Override
    public void execute(List<Operation> operations, final ResultCallback<Void> callback) {
        // INSERT and DELETE operations fall into neither list and are passed over.
        List<VoicemailImpl> read = new ArrayList<>();
        List<VoicemailImpl> deleted = new ArrayList<>();
        for (Operation operation : operations) {
            if (operation.type == Operation.Type.MARK_READ) {
                read.add(operation.voicemail);
            } else if (operation.type == Operation.Type.MARK_DELETED) {
                deleted.add(operation.voicemail);
            }
        }
        // Counts the server calls that will be made, from 0 to 2. For example, with both lists
        // non-empty it starts at 2. The first success lowers it to 1, and the second lowers it to
        // 0, which reports success.
        final AtomicInteger pending = new AtomicInteger((read.isEmpty() ? 0 : 1) + (deleted.isEmpty() ? 0 : 1));
        ResultCallback<Void> each = new ResultCallback<Void>() {
            @Override
            public void onFailure(Exception e) {
                // Setting -1 means a later success only counts further down and never reaches 0,
                // so success is not reported after a failure.
                pending.set(-1);
                callback.onFailure(e);
            }

            @Override
            public void onSuccess(Void result) {
                if (pending.decrementAndGet() == 0) {
                    callback.onSuccess(null);
                }
            }
        };
        // With nothing to send to the server, success is reported at once and no fetcher is
        // created.
        if (pending.get() == 0) {
            callback.onSuccess(null);
        }
        if (!read.isEmpty()) {
            logger.debug("mark read on server: " + read.size());
            // Each batch gets its own fetcher, and both share the counting callback.
            fetcher().markMessagesAsRead(each, read.toArray(new VoicemailImpl[0]));
        }
        if (!deleted.isEmpty()) {
            logger.debug("mark deleted on server: " + deleted.size());
            fetcher().markMessagesAsDeleted(each, deleted.toArray(new VoicemailImpl[0]));
        }
    }

    @Override
    public void getAll(ResultCallback<List<VoicemailImpl>> callback) {
        // The callback goes straight to the fetcher, which reports the server's list itself.
        fetcher().fetchAllVoicemails(callback);
    }

    private AsyncImapVoicemailFetcher fetcher() {
        // The factory must return an AsyncImapVoicemailFetcher. Any other type fails this cast
        // with a ClassCastException.
        return (AsyncImapVoicemailFetcher) fetcherFactory.createFetcher();
    }
}
