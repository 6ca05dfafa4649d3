/*
 * Fetches the payload of one voicemail and writes it into the voicemail store. fetch starts the
 * payload fetch through the factory's fetcher and looks up the matching voicemail. It then blocks
 * on FetchAttachmentCallback until the fetcher reports success or failure, or the wait times out.
 * The callback's latch and result field carry the outcome from the fetcher's callback to the
 * waiting caller. A payload reaches the store only when the voicemail was found and the payload
 * arrived before the wait ended.
 */
package fr.evvizo.android.vvm.service.fetch;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.log.AppLogger;

import fr.evvizo.android.vvm.callback.ResultCallback;
import fr.evvizo.android.vvm.provider.ProviderPayload;
import fr.evvizo.android.vvm.fetch.AsyncImapVoicemailFetcher;
import fr.evvizo.android.vvm.sync.VoicemailFetcher;
import fr.evvizo.android.vvm.storage.VoicemailImpl;
import fr.evvizo.android.vvm.storage.VoicemailStore;
import fr.evvizo.android.vvm.util.EmptyMarker;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VoicemailPayloadFetcher {

    private static final AppLogger LOG = AppLogger.forClass(VoicemailPayloadFetcher.class);

    private final VoicemailStore providerHelper;
    private final VoicemailFetcher fetcherFactory;
    private Context context;

    public VoicemailPayloadFetcher(
            VoicemailFetcher fetcherFactory,
            VoicemailStore fetchTargetStore,
            Context context) {
        this.fetcherFactory = fetcherFactory;
        this.providerHelper = fetchTargetStore;
        this.context = context;
    }

    /**
     * The identifier is the provider-data string used to find the voicemail; a null identifier is
     * logged and nothing is fetched.
     */
    public void fetch(String identifier) {
        LOG.debug("identifier=" + identifier);
        if (identifier == null) {
            LOG.info("Asked to fetch for intent without identifier");
        } else {
            final VoicemailImpl voicemail;
            ProviderPayload fetchedPayload = null;
            FetchAttachmentCallback fetchAttachmentCallback = new FetchAttachmentCallback();
            LOG.debug("fetchAttachmentCallback = " + fetchAttachmentCallback);


            // The created fetcher must be an AsyncImapVoicemailFetcher, because it is cast to that
            // type to start the payload fetch.
            final EmptyMarker voicemailFetcher = fetcherFactory.createFetcher();
            LOG.debug("[VOICEMAIL_PALYLOAD] voicemailFetcher.fetchVoiceMailPayload start ... identifier = " + identifier + " fetchAttachmentCallback=" + fetchAttachmentCallback);
            ((AsyncImapVoicemailFetcher) voicemailFetcher).fetchVoicemailPayload(identifier, fetchAttachmentCallback);
            LOG.debug("[VOICEMAIL_PALYLOAD] voicemailFetcher.fetchVoiceMailPayload stop ...");
            // The lookup runs after the fetch has been started. If no voicemail matches, the
            // method returns without waiting, and any later result is dropped.
            voicemail = providerHelper.findByProviderData(identifier);
            if (voicemail == null) {
                LOG.info("[VOICEMAIL_PALYLOAD] Impossible to find voicemail by source. Identifier:" + identifier);
                return;
            }

            // A null here means the fetch failed, timed out or was interrupted before onSuccess
            // ran.
            fetchedPayload = fetchAttachmentCallback.awaitResult();
            LOG.debug("[VOICEMAIL_PALYLOAD] fetchedPayload=" + fetchedPayload);
            boolean isPayloadPresent = fetchedPayload != null;
            if (!isPayloadPresent) {
                LOG.info("Missing payload: " + voicemail);
            } else {
                try {
                    LOG.debug("[VOICEMAIL_PALYLOAD] identifier to fetch :" + identifier);
                    LOG.debug("[VOICEMAIL_PALYLOAD] voicemail:" + voicemail );
                    LOG.debug("[VOICEMAIL_PALYLOAD] fetchedPayload:" + fetchedPayload );
                    LOG.debug("[VOICEMAIL_PALYLOAD] mVoicemailProviderHelper:" + providerHelper );
                    // The payload's data and tag are written against the voicemail's URI; an
                    // IOException is logged and ends the call.
                    providerHelper.writeData(voicemail.getUri(), fetchedPayload.getData(), fetchedPayload.getTag());
                } catch (IOException e) {
                    LOG.error("[VOICEMAIL_PALYLOAD] Couldn't write payload to content provider", e);
                    return;
                }
            }
            LOG.debug("++++ OnHandleFetchIntent end");
        }
    }

    private class FetchAttachmentCallback implements ResultCallback {

        /**
         * The latch has a count of one, so the first call to either onSuccess or onFailure
         * releases the waiter.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        /**
         * volatile so the waiting thread sees the payload set from the callback's thread.
         */
        private volatile ProviderPayload result = null;

        // Blocks for at most 20 seconds waiting for the attachment fetch to complete
        ProviderPayload awaitResult() {
            LOG.debug("FetchAttachmentCallback - waitForResult");
            try {
                latch.await(20000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                LOG.error("InterruptedException", e);
                // Restores the interrupt flag so the caller's thread still sees it; whatever
                // result is set at that moment, possibly null, is returned.
                Thread.currentThread().interrupt();
            }
            return result;
        }

        @Override
        public void onFailure(Exception e) {
            LOG.error("FetchAttachmentCallback - onFailure " + e.getMessage(), e);
            String message = e.getMessage();
            // Sends a local broadcast carrying the exception message under PB_MESSAGE. The result
            // stays null, so awaitResult returns null.
            Intent intent = new Intent("italyPlaystore-BUG");
            intent.putExtra("PB_MESSAGE", message);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            latch.countDown();
        }

        @Override
        public void onSuccess(Object o) {
            // The success value is cast to ProviderPayload, so the fetcher must deliver that type.
            ProviderPayload r = (ProviderPayload) o;
            LOG.debug("FetchAttachmentCallback - onSuccess");
            result = r;
            latch.countDown();
        }
    }
}
