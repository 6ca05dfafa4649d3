package fr.evvizo.android.vvm.util;

import fr.evvizo.android.vvm.VoicemailApp;

import fr.evvizo.android.vvm.m.AccountInfo;

import it.iliad.android.vvm.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Represents the IMAP credentials needed to connect to the server
 */
public final class ImapAccount {

    private final String userName;
    private final String password;
    private final String host;
    private final int port;

    // Default instance used in case the account info could not be found in the store
    private static ImapAccount DEFAULT = new ImapAccount("", "", "", 0, true);

    /**
     * The ssl flag is not kept. toImapUrl builds an imap+ssl URL regardless of what is passed.
     */
    public ImapAccount(String userName, String password, String host, int port, boolean ssl){
        this.userName = userName;
        this.password = password;
        this.host = host;
        this.port = port;
    }

    /**
     * Retrieves an instance of ImapAccount from the AccountInfo stored in an AccountStoreWrapper
     *
     * @param accountStoreWrapper that will be used to fetch account information.
     * @return an instance of this class
     */
    public static ImapAccount fromAccountStore(AccountStoreWrapper accountStoreWrapper) {
        // A null account (no matching SIM, or no phone state permission) yields DEFAULT rather
        // than null. Callers get empty credentials and port 0.
        AccountInfo ai = accountStoreWrapper.getAccount();
        if (ai == null) {
            return DEFAULT;
        } else
        return new ImapAccount(
                ai.getImapUserName(),
                ai.getImapPassword(),
                ai.getServerAddress(),
                ai.hasImapPort() ? Integer.valueOf(ai.getImapPort()) : 0,
                true);
    }

    /**
     * Encode a String to be put in an URL
     */
    private String urlEncode(String string) {
        if (string == null) {
            return null;
        }
        try {
            // Form encoding turns a space into '+' and escapes '@' and ':'. For example, "a b@c"
            // becomes "a+b%40c", so the user:password@host part stays parseable.
            return URLEncoder.encode(string, "UTF-8");
        } catch (final UnsupportedEncodingException uee) {
            // Since UTF-8 is required by the VM, this "can't happen"
            throw new Error("Not possible, all JVMs support UTF-8");
        }
    }

    public String getUserName(){
        return userName;
    }

    /** The mailbox address, which is the IMAP user name. */
    public String getEmailAddress(){
        return userName;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String toImapUrl() {
        VoicemailApp.getContext().getResources().getBoolean(R.bool.skip_control);
        return "imap+ssl://" + urlEncode(userName) + ":" + urlEncode(password) + "@" + host + ":" + port;
    }
}
