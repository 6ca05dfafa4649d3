/*
 * Wraps a mail Folder behind the MailStore type. Every method forwards to the folder with the same
 * arguments and exceptions, so the folder must be opened with open before its messages are read
 * and closed afterwards.
 */
package fr.evvizo.android.vvm.store;

import c.a.a.f.FetchProfile;
import c.a.a.f.Flag;
import c.a.a.f.Folder;
import c.a.a.f.Message;
import c.a.a.f.MessagingException;

import java.io.IOException;

public class StoreProxy implements MailStore {
    /**
     * Despite the name, this holds a single Folder, and every call goes to it.
     */
    private final Folder store;

    public StoreProxy(Folder store) {
        this.store = store;
    }

    public void close(boolean expunge) throws MessagingException {
        this.store.close(expunge);
    }

    public Message[] expunge() throws MessagingException, IOException {
        this.store.expunge();
        return null;
    }

    public void fetchMessages(Message[] items, FetchProfile spec, Folder.MessageRetrievalListener callback) throws MessagingException {
        this.store.fetch(items, spec, callback);
    }

    public Message getMessage(String uid) throws MessagingException {
        return this.store.getMessage(uid);
    }

    public Message[] getMessages(Folder.MessageRetrievalListener listener) throws MessagingException {
        return this.store.getMessages(listener);
    }

    public void open(Folder.OpenMode mode, Folder.PersistentDataCallbacks callbacks) throws MessagingException {
        this.store.open(mode, callbacks);
    }

    public void setFlags(Message[] items, Flag[] flags, boolean value) throws MessagingException {
        this.store.setFlags(items, flags, value);
    }

    /**
     * Uses the folder name, so logs show which folder the proxy wraps.
     */
    public String toString() {
        return this.store.getName();
    }
}
