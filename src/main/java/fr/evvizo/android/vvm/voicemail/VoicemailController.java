package fr.evvizo.android.vvm.voicemail;

import android.net.Uri;

import fr.evvizo.android.vvm.storage.VoicemailStore;

/**
 * The local voicemail store (MessageProvider rows) as the sync stores use it.
 */
public interface VoicemailController extends VoicemailStore {
    int delete(Uri uri);
}
