package fr.evvizo.android.vvm.sync;

import fr.evvizo.android.vvm.storage.VoicemailImpl;

/**
 * Builds the operations the voicemail stores execute.
 */
public class OperationFactory {

    private OperationFactory() {
    }

    /** Adds the voicemail to the local store. */
    public static VoicemailStore.Operation insert(VoicemailImpl voicemail) {
        return new VoicemailStore.Operation(VoicemailStore.Operation.Type.INSERT, voicemail);
    }

    /** Removes the voicemail's row from the local store. */
    public static VoicemailStore.Operation delete(VoicemailImpl voicemail) {
        return new VoicemailStore.Operation(VoicemailStore.Operation.Type.DELETE, voicemail);
    }

    /** Flags the voicemail \Seen on the server. */
    public static VoicemailStore.Operation markRead(VoicemailImpl voicemail) {
        return new VoicemailStore.Operation(VoicemailStore.Operation.Type.MARK_READ, voicemail);
    }

    /** Flags the voicemail \Deleted on the server. */
    public static VoicemailStore.Operation markDeleted(VoicemailImpl voicemail) {
        return new VoicemailStore.Operation(VoicemailStore.Operation.Type.MARK_DELETED, voicemail);
    }
}
