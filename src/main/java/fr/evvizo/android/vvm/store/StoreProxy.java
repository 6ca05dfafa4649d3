package fr.evvizo.android.vvm.store;

import c.a.a.f.FetchProfile;
import c.a.a.f.Flag;
import c.a.a.f.i;
import c.a.a.f.Message;
import c.a.a.f.MessagingException;

import java.io.IOException;

/**
 * Implements MailStore by forwarding each call to the wrapped store, given once at construction
 * and never replaced.
 */
public class StoreProxy implements MailStore {
    private final i store;

    public StoreProxy(i store) {
        this.store = store;
    }

    public void close(boolean enabled) throws MessagingException {
        this.store.b(enabled);
    }

    /**
     * Callers get null from this method whatever the wrapped call does; it throws only if that
     * call throws.
     */
    public Message[] expunge() throws MessagingException, IOException {
        this.store.d();
        return null;
    }

    public void fetchMessages(Message[] items, FetchProfile spec, i.a callback) throws MessagingException {
        this.store.e(items, spec, callback);
    }

    public Message getFolder(String name) throws MessagingException {
        return this.store.f(name);
    }

    public Message[] listFolders(i.a callback) throws MessagingException {
        return this.store.g(callback);
    }

    public void open(i.b_2 listener, i.c_2 callback) throws MessagingException {
        this.store.i(listener, callback);
    }

    public void setFlags(Message[] items, Flag[] flags, boolean value) throws MessagingException {
        this.store.j(items, flags, value);
    }

    /**
     * The text comes from the wrapped store, not from this class.
     */
    public String toString() {
        return this.store.h();
    }
}
