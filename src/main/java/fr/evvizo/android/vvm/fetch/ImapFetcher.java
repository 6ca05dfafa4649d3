/*
 * Reads the server INBOX for one queued request. A caller first picks the work with fetchAll,
 * which stores a list callback, or with fetchPayload, which stores a server uid and a payload
 * callback. Then it calls execute, which opens INBOX read-only through StoreProxy and blocks on
 * the network. One of the two setters must come first, because execute reports to the payload
 * callback whenever no list callback is set. Each result and each caught failure goes to the
 * chosen callback, and the folder is closed in every case.
 */
package fr.evvizo.android.vvm.fetch;

import android.content.Context;
import android.util.Base64;

import c.a.a.f.Body;
import c.a.a.f.FetchProfile;
import c.a.a.f.Flag;
import c.a.a.f.Folder;
import c.a.a.f.Message;
import c.a.a.f.MessagingException;
import c.a.a.f.Multipart;
import c.a.a.f.p.MimeBodyPart;
import c.a.a.f.q.ImapStore;

import fr.evvizo.android.vvm.callback.ResultCallback;
import fr.evvizo.android.vvm.provider.ProviderPayload;
import fr.evvizo.android.vvm.storage.VoicemailImpl;
import fr.evvizo.android.vvm.store.StoreProxy;
import fr.evvizo.android.vvm.util.ImapAccount;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the account's INBOX on the IMAP server: the list of voicemails, or the audio of one. The
 * fetchAll/fetchPayload calls choose the work, execute() runs it on the calling thread and
 * reports to the callback.
 */
public class ImapFetcher {
    private final static app.log.AppLogger LOG = app.log.AppLogger.forClass(ImapFetcher.class);

    private final Context context;
    private final ImapAccount account;
    private final ImapVoicemailOperations operations;
    /**
     * A non-null value marks a list request. It is checked before payloadCallback, so if both
     * setters were called the list request wins.
     */
    private ResultCallback<List<VoicemailImpl>> listCallback;
    private ResultCallback<ProviderPayload> payloadCallback;
    /**
     * The server uid of one voicemail, the same value listVoicemails stores as a voicemail's
     * providerData. readPayload looks the message up by it.
     */
    private String providerData;

    public ImapFetcher(Context context, ImapAccount account, ImapVoicemailOperations operations) {
        this.context = context;
        this.account = account;
        this.operations = operations;
    }

    public void fetchAll(ResultCallback<List<VoicemailImpl>> callback) {
        this.listCallback = callback;
    }

    public void fetchPayload(String providerData, ResultCallback<ProviderPayload> callback) {
        this.providerData = providerData;
        this.payloadCallback = callback;
    }

    public void execute() {
        StoreProxy folder = null;
        try {
            StoreProxy inbox = new StoreProxy(ImapStore.newInstance(account.toImapUrl(), context).getFolder("INBOX"));
            inbox.open(Folder.OpenMode.READ_ONLY, null);
            // The folder is assigned only after open returns, so the finally block closes only a
            // folder that was opened. close(null) does nothing.
            folder = inbox;
            if (listCallback != null) {
                listCallback.onSuccess(listVoicemails(folder));
            } else {
                payloadCallback.onSuccess(readPayload(folder));
            }
        } catch (MessagingException | IOException | RuntimeException e) {
            LOG.error("IMAP fetch failed", e);
            if (listCallback != null) {
                listCallback.onFailure(e);
            } else {
                payloadCallback.onFailure(e);
            }
        } finally {
            close(folder);
        }
    }

    private List<VoicemailImpl> listVoicemails(StoreProxy folder) throws MessagingException {
        Message[] messages = folder.getMessages(null);
        FetchProfile profile = new FetchProfile();
        profile.add(FetchProfile.Item.BODY);
        // The fetch asks for BODY because audioPart reads each message's body to find the audio
        // part and its headers.
        folder.fetchMessages(messages, profile, null);
        List<VoicemailImpl> voicemails = new ArrayList<>();
        for (Message message : messages) {
            // The timestamp is the sent date in milliseconds, the number comes from the sender
            // address, providerData is the server uid, and read follows the \Seen flag.
            VoicemailImpl.Builder builder = VoicemailImpl.create(message.getSentDate().getTime(), callerOf(message))
                    .setProviderData(message.getUid())
                    .setRead(message.isSet(Flag.SEEN));
            MimeBodyPart audio = audioPart(message);
            // The duration is set only when the header exists. Its first value is trimmed, so "
            // 12" becomes 12. A non-numeric value throws and fails the whole list.
            if (audio != null && audio.getHeader("Content-Duration") != null) {
                builder.setDuration(Long.parseLong(audio.getHeader("Content-Duration")[0].trim()));
            }
            voicemails.add(builder.build());
        }
        LOG.debug("voicemails on server: " + voicemails.size());
        return voicemails;
    }

    private ProviderPayload readPayload(StoreProxy folder) throws MessagingException, IOException {
        Message message = folder.getMessage(providerData);
        // A null message means the uid is no longer on the server. It becomes a MessagingException
        // and is passed to onFailure.
        if (message == null) {
            throw new MessagingException("No voicemail " + providerData + " on the server");
        }
        MimeBodyPart audio = audioPart(message);
        if (audio == null) {
            throw new MessagingException("No audio attachment found on this voicemail");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The body is written out as stored and treated as Base64 text. It is then decoded into
        // the raw audio bytes that go to the payload.
        audio.getBody().writeTo(out);
        return new ProviderPayload(audio.getMimeType(), Base64.decode(out.toByteArray(), Base64.DEFAULT));
    }

    /** OMTP: the sender address is the caller's number at the platform's domain. */
    private static String callerOf(Message message) throws MessagingException {
        String[] from = message.getFrom();
        // With no sender, the voicemail gets a null number.
        if (from.length == 0) {
            return null;
        }
        // Removes everything up to '<' and from '>' onward, so "Box <0600000000@host>" becomes
        // "0600000000@host". The '@' cut then gives "0600000000". A sender without '@' is kept
        // whole.
        String address = from[0].replaceAll(".*<|>.*", "");
        int at = address.indexOf('@');
        return at < 0 ? address : address.substring(0, at);
    }

    /** The first audio/* part of a multipart message. */
    private static MimeBodyPart audioPart(Message message) throws MessagingException {
        Body body = message.getBody();
        if (!(body instanceof Multipart)) {
            return null;
        }
        Multipart parts = (Multipart) body;
        // Parts are checked in order and the match ignores case, so "Audio/AMR" counts. Only
        // direct parts are checked, not parts nested inside them.
        for (int n = 0; n < parts.getCount(); n++) {
            MimeBodyPart part = parts.getBodyPart(n);
            if (part.getMimeType().toLowerCase().startsWith("audio/")) {
                return part;
            }
        }
        return null;
    }

    private static void close(StoreProxy folder) {
        if (folder != null) {
            try {
                // A close failure is only logged, so it cannot replace the result already given to
                // the callback.
                folder.close(false);
            } catch (MessagingException e) {
                LOG.error("Failed to close imap folder.", e);
            }
        }
    }
}
