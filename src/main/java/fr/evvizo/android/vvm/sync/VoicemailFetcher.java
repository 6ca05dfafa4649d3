package fr.evvizo.android.vvm.sync;

import fr.evvizo.android.vvm.util.EmptyMarker;

/**
 * Factory of the objects that talk to the voicemail server (an AsyncImapVoicemailFetcher).
 */
public interface VoicemailFetcher {
    EmptyMarker createFetcher();
}
