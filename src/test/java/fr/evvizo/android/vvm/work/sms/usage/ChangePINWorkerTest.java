/*
 * Runs ChangePINWorker through WorkManager against a local GreenMail IMAP server, with a TLS proxy
 * in front that handles the password-change command. The test then checks both the stored password
 * and a fresh IMAP login with the new PIN. setUp starts GreenMail with the phone permissions and
 * SIM subscription from GreetingWorkerTest.startHost, and creates the mailbox user with PIN 1234.
 * It then starts the proxy and stores a READY account pointing at the proxy's port, so the app
 * connects to the proxy rather than to GreenMail directly. tearDown closes the proxy socket before
 * stopping GreenMail.
 */
package fr.evvizo.android.vvm.work.sms.usage;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;

import c.a.a.f.Folder;
import c.a.a.f.q.ImapStore;

import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.util.ImapAccount;

import omtp.TuiPasswordProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * PIN change on the voicemail server: GreenMail behind the XCHANGE_TUI_PWD stand-in (TLS on
 * 127.0.0.1), through ChangePINWorker run by WorkManager as the host's changeSecretCode enqueues it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChangePINWorkerTest {
    /**
     * Serves as GreenMail e-mail, login and stored IMAP user name alike, so the proxy's lookups
     * and the app's login name the same user.
     */
    private static final String USER = "0601020304@vvm.test";

    private GreenMail greenMail;
    private ServerSocket listener;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        greenMail = GreetingWorkerTest.startHost(ServerSetupTest.IMAP, app, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CHANGE_NETWORK_STATE);
        // The 1234 here must equal both the old PIN the test sends and the password that provision
        // stores, or the first login would fail.
        greenMail.setUser(USER, USER, "1234");
        listener = startTuiProxy(greenMail);
        GreetingWorkerTest.provision("127.0.0.1", listener.getLocalPort(), USER, "1234");
    }

    /** The XCHANGE_TUI_PWD stand-in in front of GreenMail's IMAP, over TLS on 127.0.0.1: its listening socket. */
    public static ServerSocket startTuiProxy(GreenMail greenMail) throws Exception {
        final UserManager users = greenMail.getUserManager();
        // Port 0 lets the system pick a free port, read back later through getLocalPort; the
        // backlog is 5 and the socket binds to loopback only.
        ServerSocket listener = new DummySSLServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // The proxy reads and writes passwords straight in GreenMail's UserManager, so an accepted
        // change is seen at once by the assertion and by later IMAP logins.
        new TuiPasswordProxy(listener, "127.0.0.1", greenMail.getImap().getPort(), new TuiPasswordProxy.Users() {
            @Override public String password(String login) {
                return users.getUser(login).getPassword();
            }

            @Override public void setPassword(String login, String password) {
                users.getUser(login).setPassword(password);
            }
        }).start();
        return listener;
    }

    @After
    public void tearDown() throws Exception {
        listener.close();
        greenMail.stop();
    }

    /**
     * run enqueues the request, waits for it to finish and returns its final WorkInfo; OLD_PIN and
     * NEW_PIN are the input keys the worker reads.
     */
    private WorkInfo changePin(String oldPin, String newPin) throws Exception {
        return GreetingWorkerTest.run(app, new OneTimeWorkRequest.Builder(ChangePINWorker.class).addTag("MANAGE_CHANGE_PIN_WORKER_TAG")
                .setInputData(new Data.Builder().putString("OLD_PIN", oldPin).putString("NEW_PIN", newPin).build()).build());
    }

    /** Logs in with the stored account's credentials and password, as the app does. */
    private void login(String password) throws Exception {
        ImapAccount account = ImapAccount.fromAccountStore(DependencyResolver.getInstance().getAccountStore());
        // The stored account still holds 1234, so the ':1234@' password segment of its URL is
        // swapped for the given one; a URL without that segment is used unchanged.
        String url = account.toImapUrl().replace(":1234@", ":" + password + "@");
        // Opening INBOX connects and logs in, so a refused password surfaces as an exception that
        // fails the test.
        ImapStore.newInstance(url, app).getFolder("INBOX").open(Folder.OpenMode.READ_ONLY, null);
    }

    @Test
    public void acceptedChangeLetsTheNewPinLogIn() throws Exception {
        assertEquals(WorkInfo.State.SUCCEEDED, changePin("1234", "4826").getState());
        assertEquals("4826", greenMail.getUserManager().getUser(USER).getPassword());
        login("4826");
    }
}
