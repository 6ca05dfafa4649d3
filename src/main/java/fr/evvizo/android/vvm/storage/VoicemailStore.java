package fr.evvizo.android.vvm.storage;

import android.net.Uri;

import java.io.IOException;
import java.util.List;

/**
 * Accesses storage for voicemail items and associated data like fetched content.
 */
public interface VoicemailStore {
    Uri insert(VoicemailImpl voicemailImpl);
    int update(Uri uri, VoicemailImpl voicemailImpl);
    List<VoicemailImpl> getAll();
    /**
     * The lookup key is provider data, as set by Builder.setProviderData.
     */
    VoicemailImpl findByProviderData(String providerData);
    void writeData(Uri uri, byte[] bytes, String mimeType) throws IOException;
}
