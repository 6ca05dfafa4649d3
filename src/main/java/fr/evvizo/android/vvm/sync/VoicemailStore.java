package fr.evvizo.android.vvm.sync;

import fr.evvizo.android.vvm.callback.ResultCallback;
import fr.evvizo.android.vvm.storage.VoicemailImpl;

import java.util.List;

/**
 * A place voicemails are kept (the server or the local provider), changed by operations and
 * listed, both asynchronously.
 */
public interface VoicemailStore {

    /** One change to a voicemail; built by OperationFactory. */
    final class Operation {
        enum Type { INSERT, DELETE, MARK_READ, MARK_DELETED }

        final Type type;
        final VoicemailImpl voicemail;

        Operation(Type type, VoicemailImpl voicemail) {
            this.type = type;
            this.voicemail = voicemail;
        }
    }

    void execute(List<Operation> operations, ResultCallback<Void> callback);

    void getAll(ResultCallback<List<VoicemailImpl>> callback);
}
