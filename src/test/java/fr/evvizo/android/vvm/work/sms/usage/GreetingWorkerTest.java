package fr.evvizo.android.vvm.work.sms.usage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.telephony.SubscriptionManager;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import fr.evvizo.android.vvm.customui.fragments.options.pin.PINFragmentTest;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.l.ProvisioningStatus;
import fr.evvizo.android.vvm.m.AccountInfo;

import it.iliad.android.vvm.R;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.io.File;
import java.nio.file.Files;

/**
 * Greetings on the voicemail server (GreenMail IMAPS on 127.0.0.1 with a "Greetings" folder),
 * through GreetingWorker run by WorkManager as the host's manageGreeting enqueues it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GreetingWorkerTest {
    private static final String USER = "0601020304@vvm.test";
    private static final byte[] RECORDED = "#!AMR\n<\u0011\"recorded greeting \u0000\u00ff".getBytes();

    private GreenMail greenMail;
    private MailFolder greetings;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        greenMail = startHost(ServerSetupTest.IMAPS, app, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CHANGE_NETWORK_STATE);
        GreenMailUser mailbox = greenMail.setUser(USER, USER, "1234");
        greetings = greenMail.getManagers().getImapHostManager().createMailbox(mailbox, "Greetings");
    }

    /**
     * GreenMail on 127.0.0.1 at a free port (the mail stand-in trusts its certificate), and a phone
     * with a SIM subscription holding these permissions.
     */
    public static GreenMail startHost(ServerSetup setup, Application app, String... permissions) {
        System.setProperty("mail.imaps.ssl.trust", "*");
        System.setProperty("mail.imaps.ssl.checkserveridentity", "false");
        GreenMail greenMail = new GreenMail(setup.dynamicPort());
        greenMail.start();
        shadowOf(app).grantPermissions(permissions);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        return greenMail;
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    /** A READY account pointing at the server, as the STATUS SMS stores it. */
    public static void provision(String host, int port, String user, String password) {
        DependencyResolver.getInstance().getAccountStore().updateAccountInfo(new AccountInfo.Builder()
                .setProvisioningStatus(ProvisioningStatus.SUBSCRIBER_READY)
                .setServerAddress(host)
                .setImapPort(String.valueOf(port))
                .setImapUserName(user)
                .setImapPassword(password));
    }

    /**
     * Enqueues the worker as the host does and runs it (WorkManager starts it on the main
     * looper) while mobile data comes up from another thread.
     */
    static WorkInfo run(Application app, OneTimeWorkRequest request) throws Exception {
        Thread network = PINFragmentTest.mobileDataUp(app);
        WorkManager.getInstance(app).enqueue(request);
        WorkInfo info = null;
        for (int i = 0; i < 600 && (info == null || !info.getState().isFinished()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            info = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
            Thread.sleep(50);
        }
        network.interrupt();
        return info;
    }

    private WorkInfo greeting(int action) throws Exception {
        return run(app, new OneTimeWorkRequest.Builder(GreetingWorker.class).addTag("GREETING_WORKER_TAG")
                .setInputData(new Data.Builder().putInt("ACTION_TO_DO", action).build()).build());
    }

    private static void assertState(WorkInfo info, WorkInfo.State state, String text) {
        assertEquals(state, info.getState());
        assertEquals(text, info.getOutputData().getString("EXISTING_GREETING_STATE"));
    }

    @Test
    public void recordedGreetingUploadedOverTheOldOneThenDownloadedBackEqual() throws Exception {
        provision("127.0.0.1", greenMail.getImaps().getPort(), USER, "1234");
        File recorded = new File(GreetingWorker.getGreetingsFilePath(app));
        Files.write(recorded.toPath(), "#!AMR\n<old greeting".getBytes());
        assertState(greeting(2), WorkInfo.State.SUCCEEDED, app.getString(R.string.greeting_upload_ok));
        Files.write(recorded.toPath(), RECORDED);

        assertState(greeting(2), WorkInfo.State.SUCCEEDED, app.getString(R.string.greeting_upload_ok));
        assertEquals(2, greetings.getMessageCount());
        MimeMessage uploaded = greetings.getMessages().get(1).getMimeMessage();
        assertEquals("normal-greeting", uploaded.getHeader("X-CNS-Greeting-Type")[0]);
        assertEquals("audio/amr", ((MimeMultipart) uploaded.getContent()).getBodyPart(1).getContentType().split(";")[0]);

        File exists = new File(GreetingWorker.getExistsFilePath(app));
        assertTrue(exists.delete());
        assertState(greeting(3), WorkInfo.State.SUCCEEDED, app.getString(R.string.greeting_download_ok));
        assertArrayEquals(RECORDED, Files.readAllBytes(exists.toPath()));
    }

    @Test
    public void failsWithoutAccountMobileDataOrRecording() throws Exception {
        assertState(greeting(3), WorkInfo.State.FAILED, "MVV non activée");

        provision("127.0.0.1", greenMail.getImaps().getPort(), USER, "1234");
        shadowOf(app).denyPermissions(Manifest.permission.CHANGE_NETWORK_STATE);
        assertState(greeting(1), WorkInfo.State.FAILED, app.getString(R.string.greeting_reset_ko, "CANTCONNECT"));

        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE);
        new File(GreetingWorker.getGreetingsFilePath(app)).delete(); // nothing recorded yet
        assertState(greeting(2), WorkInfo.State.FAILED, app.getString(R.string.greeting_upload_ko, "UNKNOWN"));
        assertEquals(0, greetings.getMessageCount());
    }
}
