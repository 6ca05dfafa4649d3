package c.a.a.f;

import c.a.a.f.p.MimeMessage;
import c.a.a.f.q.ImapStore;

import jakarta.mail.Flags;
import jakarta.mail.search.FlagTerm;

import org.eclipse.angus.mail.imap.IMAPFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the mail library's Folder (not served by any registry): one IMAP folder of a
 * store, opened, read and changed through Jakarta Mail (Angus IMAP). Messages are addressed by
 * their IMAP UID.
 */
public class Folder {
    /** Message retrieval listener (callers pass null). */
    public interface MessageRetrievalListener {
    }

    /** Open mode. */
    public enum OpenMode {
        READ_ONLY,
        READ_WRITE
    }

    /** Persistent data callbacks (callers pass null). */
    public interface PersistentDataCallbacks {
    }

    private final ImapStore store;
    private final String name;
    private IMAPFolder folder;

    public Folder(ImapStore store, String name) {
        this.store = store;
        this.name = name;
    }

    /** Connects the store, logs in and selects the folder. */
    public void open(OpenMode mode, PersistentDataCallbacks callbacks) throws MessagingException {
        folder = store.openFolder(name,
                mode == OpenMode.READ_ONLY ? jakarta.mail.Folder.READ_ONLY : jakarta.mail.Folder.READ_WRITE);
    }

    /** Closes the folder (expunging when asked) and the connection. */
    public void close(boolean expunge) throws MessagingException {
        try {
            folder.close(expunge);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        } finally {
            store.close();
        }
    }

    /** Removes the messages flagged deleted; returns those removed. */
    public Message[] expunge() throws MessagingException {
        try {
            return wrap(folder.expunge());
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** Loads the envelope, flags and structure of the given messages. */
    public void fetch(Message[] messages, FetchProfile profile, MessageRetrievalListener listener) throws MessagingException {
        jakarta.mail.FetchProfile fetchProfile = new jakarta.mail.FetchProfile();
        fetchProfile.add(jakarta.mail.FetchProfile.Item.ENVELOPE);
        fetchProfile.add(jakarta.mail.FetchProfile.Item.FLAGS);
        if (profile.contains(FetchProfile.Item.BODY)) {
            fetchProfile.add(jakarta.mail.FetchProfile.Item.CONTENT_INFO);
        }
        try {
            folder.fetch(resolve(messages), fetchProfile);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** The message with this UID, or null. */
    public Message getMessage(String uid) throws MessagingException {
        try {
            jakarta.mail.Message message = folder.getMessageByUID(Long.parseLong(uid));
            return message == null ? null : new MimeMessage((jakarta.mail.internet.MimeMessage) message, uid);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** Every message of the folder not flagged deleted, newest (last appended) first. */
    public Message[] getMessages(MessageRetrievalListener listener) throws MessagingException {
        try {
            jakarta.mail.Message[] messages = folder.search(new FlagTerm(new Flags(Flags.Flag.DELETED), false));
            Collections.reverse(Arrays.asList(messages));
            return wrap(messages);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public String getName() {
        return name;
    }

    /** Sets or clears the flags on the server for the messages with these UIDs. */
    public void setFlags(Message[] messages, Flag[] flags, boolean value) throws MessagingException {
        Flags set = new Flags();
        for (Flag flag : flags) {
            set.add(flag.flag);
        }
        try {
            folder.setFlags(resolve(messages), set, value);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** A new empty message, to be filled and appended. */
    public Message createMessage(String uid) throws MessagingException {
        return new MimeMessage(store.getSession(), uid);
    }

    /** Appends the messages to the folder. */
    public void appendMessages(Message[] messages) throws MessagingException {
        jakarta.mail.Message[] mimeMessages = new jakarta.mail.Message[messages.length];
        for (int n = 0; n < messages.length; n++) {
            mimeMessages[n] = messages[n].message;
        }
        try {
            folder.appendMessages(mimeMessages);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    private Message[] wrap(jakarta.mail.Message[] messages) throws jakarta.mail.MessagingException {
        Message[] wrapped = new Message[messages.length];
        for (int n = 0; n < messages.length; n++) {
            wrapped[n] = new MimeMessage((jakarta.mail.internet.MimeMessage) messages[n], String.valueOf(folder.getUID(messages[n])));
        }
        return wrapped;
    }

    /** The folder's messages for the UIDs of the given ones (unknown UIDs are left out). */
    private jakarta.mail.Message[] resolve(Message[] messages) throws MessagingException {
        long[] uids = new long[messages.length];
        for (int n = 0; n < messages.length; n++) {
            uids[n] = Long.parseLong(messages[n].getUid());
        }
        List<jakarta.mail.Message> found = new ArrayList<>();
        try {
            for (jakarta.mail.Message message : folder.getMessagesByUID(uids)) {
                if (message != null) {
                    found.add(message);
                }
            }
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
        return found.toArray(new jakarta.mail.Message[0]);
    }
}
