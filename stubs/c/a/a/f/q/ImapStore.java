package c.a.a.f.q;

import android.content.Context;

import c.a.a.f.Folder;
import c.a.a.f.MessagingException;

import jakarta.mail.Session;
import jakarta.mail.Store;

import org.eclipse.angus.mail.iap.Response;
import org.eclipse.angus.mail.imap.IMAPFolder;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Properties;

/**
 * Stand-in for the mail library's IMAP store (not served by any registry). It reads a store URI
 * of the form imap[+ssl]://user:password@host:port (user and password form-encoded) and hands
 * the connection to Jakarta Mail (Angus IMAP, "imaps" for +ssl). Mail settings not given here
 * (for example mail.imaps.ssl.trust) come from the system properties.
 */
public class ImapStore {
    private final Session session;
    private final String protocol;
    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private Store store;

    private ImapStore(String protocol, String host, int port, String user, String password) {
        Properties properties = new Properties(System.getProperties());
        properties.setProperty("mail." + protocol + ".connectiontimeout", "30000");
        properties.setProperty("mail." + protocol + ".timeout", "30000");
        this.session = Session.getInstance(properties);
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public static ImapStore newInstance(String uri, Context context) throws MessagingException {
        try {
            URI parsed = new URI(uri);
            String[] credentials = parsed.getRawUserInfo().split(":", 2);
            return new ImapStore(parsed.getScheme().endsWith("+ssl") ? "imaps" : "imap", parsed.getHost(), parsed.getPort(),
                    URLDecoder.decode(credentials[0], "UTF-8"), URLDecoder.decode(credentials[1], "UTF-8"));
        } catch (URISyntaxException | UnsupportedEncodingException | RuntimeException e) {
            throw new MessagingException("Invalid store URI: " + e.getMessage(), e);
        }
    }

    /** The named folder, not yet opened. */
    public Folder getFolder(String name) {
        return new Folder(this, name);
    }

    public Session getSession() {
        return session;
    }

    /** Connects (once) and opens the named folder. */
    public IMAPFolder openFolder(String name, int mode) throws MessagingException {
        try {
            if (store == null || !store.isConnected()) {
                store = session.getStore(protocol);
                store.connect(host, port, user, password);
            }
            jakarta.mail.Folder folder = store.getFolder(name);
            folder.open(mode);
            return (IMAPFolder) folder;
        } catch (jakarta.mail.MessagingException | RuntimeException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /**
     * Connects, sends one command in the authenticated state and closes the connection. Returns
     * the server's final answer without its tag, e.g. "NO password too short".
     */
    public String executeSimpleCommand(final String command) throws MessagingException {
        IMAPFolder folder = openFolder("INBOX", jakarta.mail.Folder.READ_ONLY);
        try {
            Response[] responses = (Response[]) folder.doCommand(protocol -> protocol.command(command, null));
            String answer = responses[responses.length - 1].toString().trim();
            return answer.substring(answer.indexOf(' ') + 1);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        } finally {
            close();
        }
    }

    public void close() {
        try {
            store.close();
        } catch (jakarta.mail.MessagingException e) {
            // the connection is dropped either way
        }
    }
}
