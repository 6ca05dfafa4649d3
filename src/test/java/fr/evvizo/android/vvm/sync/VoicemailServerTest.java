/*
 * Runs the app's sync, fetch and upload paths against a GreenMail IMAPS server on 127.0.0.1. setUp
 * fills its inbox with two voicemails and marks the second as seen. Each test calls provision to
 * store an account pointing at that server, then drives what the platform would do: broadcasts
 * through fetch and voicemailChanged, network callbacks through mobileDataUp, and job starts
 * through job. Results are read back from the voicemail provider as string arrays by rows and
 * compared with the server's inbox. waitFor idles the main looper between checks so that work
 * posted there can finish.
 */
package fr.evvizo.android.vvm.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import fr.evvizo.android.vvm.callback.ResultCallback;
import fr.evvizo.android.vvm.customui.MessageUris;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.provider.ProviderDataConstants;
import fr.evvizo.android.vvm.service.fetch.OmtpFetchJobService;
import fr.evvizo.android.vvm.service.fetch.OmtpFetchService;
import fr.evvizo.android.vvm.service.message.MessageUtil;
import fr.evvizo.android.vvm.service.message.SyncJobService;
import fr.evvizo.android.vvm.service.provider.ProviderChangeJobService;
import fr.evvizo.android.vvm.work.sms.usage.GreetingWorkerTest;

import jakarta.activation.DataHandler;
import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The voicemail server jobs against GreenMail (IMAPS on 127.0.0.1) holding two OMTP voicemails,
 * through the app's own joins: provisioning, workers, receivers, the fetch service, the provider.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VoicemailServerTest {
    /**
     * The IMAP login and the phone number; the mailbox address is this number at vvm.test.
     */
    private static final String USER = "0601020304";
    private static final String PASSWORD = "1234";
    /**
     * The sent date, in epoch milliseconds, of every test voicemail; rows must store exactly this
     * value.
     */
    private static final long DATE = 1700000000000L;
    /**
     * Two distinct audio bodies, so a fetched file can be matched to its message byte for byte.
     */
    private static final byte[] AMR_1 = "#!AMR\n<Hw\u0011first".getBytes();
    private static final byte[] AMR_2 = "#!AMR\n<\u0011\"second".getBytes();

    private GreenMail greenMail;
    private GreenMailUser mailbox;
    private MailFolder inbox;
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // Started through the shared helper; tearDown stops the returned instance.
        greenMail = GreetingWorkerTest.startHost(ServerSetupTest.IMAPS, app, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CHANGE_NETWORK_STATE);
        mailbox = greenMail.setUser(USER + "@vvm.test", USER, PASSWORD);
        mailbox.deliver(voicemail("0611223344", 7, AMR_1));
        mailbox.deliver(voicemail("0699887766", 12, AMR_2));
        inbox = greenMail.getManagers().getImapHostManager().getInbox(mailbox);
        // Index 1 is the second delivered message. Marking it SEEN is why its row must have
        // is_read 1 while the first row has 0.
        inbox.getMessages().get(1).setFlag(Flags.Flag.SEEN, true);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    /** Stores a READY account pointing at GreenMail, as the STATUS SMS does: a first sync starts. */
    private void provision(String password) {
        GreetingWorkerTest.provision("127.0.0.1", greenMail.getImaps().getPort(), USER, password);
    }

    @Test
    public void syncListsServerVoicemailsAndDropsOneRemovedOnTheServer() throws Exception {
        provision(PASSWORD);
        // Rows come back in _id order, so index 0 is the first voicemail. head drops _id and
        // has_content, whose values the test does not fix.
        waitFor(() -> rows().size() == 2);
        List<StoredMessage> onServer = inbox.getMessages();
        List<String[]> rows = rows();
        assertArrayEquals(new String[]{"" + onServer.get(0).getUid(), "0611223344", "7", "0", "" + DATE}, head(rows.get(0)));
        assertArrayEquals(new String[]{"" + onServer.get(1).getUid(), "0699887766", "12", "1", "" + DATE}, head(rows.get(1)));

        // Keeps the second message's uid, then deletes and expunges the first message on the
        // server.
        String kept = "" + onServer.get(1).getUid();
        onServer.get(0).setFlag(Flags.Flag.DELETED, true);
        inbox.expunge();
        // Removing SYNC_UPDATE lets the wait below tell that the new sync ran to its end, not just
        // that the row count changed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("SYNC_UPDATE").commit();
        // Queues a sync with no delay. mobileDataUp then reports a validated cellular network to
        // every registered callback.
        MessageUtil.enqueueOneTimeSyncWorker(app, 0);
        mobileDataUp();
        waitFor(() -> rows().size() == 1 && PreferenceManager.getDefaultSharedPreferences(app).contains("SYNC_UPDATE"));
        assertEquals(kept, rows().get(0)[0]);
    }

    @Test
    public void fetchedAudioMakesTheRowPlayable() throws Exception {
        provision(PASSWORD);
        waitFor(() -> rows().size() == 2);
        // Row 0 is the first voicemail, whose body is AMR_1.
        fetch(rows().get(0)[0]);
        // has_content, at index 6, turns to 1 once the audio is stored.
        waitFor(() -> "1".equals(rows().get(0)[6]));
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        try (InputStream in = resolver.openInputStream(rowUri(0))) {
            byte[] buffer = new byte[1024];
            // Reads until read returns -1 at the end of the stream. The bytes must equal AMR_1
            // exactly.
            for (int n; (n = in.read(buffer)) > 0; ) {
                audio.write(buffer, 0, n);
            }
        }
        assertArrayEquals(AMR_1, audio.toByteArray());
    }

    @Test
    public void fetchOfAVoicemailWithoutAudioReportsTheFailure() throws Exception {
        // A third voicemail with no audio part; after the sync it is row 2.
        mailbox.deliver(voicemail("0655555555", 3, null));
        provision(PASSWORD);
        waitFor(() -> rows().size() == 3);
        List<String> problems = new ArrayList<>();
        // Problems arrive as local broadcasts carrying their text in PB_MESSAGE. The receiver is
        // registered before the fetch so that the report is not missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                problems.add(intent.getStringExtra("PB_MESSAGE"));
            }
        }, new IntentFilter("italyPlaystore-BUG"));
        fetch(rows().get(2)[0]);
        waitFor(() -> !problems.isEmpty());
        assertEquals("No audio attachment found on this voicemail", problems.get(0));
        // The failed fetch leaves has_content at 0.
        assertEquals("0", rows().get(2)[6]);
    }

    @Test
    public void readAndDeletedRowsReachTheServer() throws Exception {
        provision(PASSWORD);
        waitFor(() -> rows().size() == 2);
        List<StoredMessage> onServer = inbox.getMessages();
        // as the player marks one voicemail read, then deletes the other: each change is pushed in turn
        ContentValues read = new ContentValues();
        read.put("is_read", 1);
        // The read flag is changed through the provider. voicemailChanged then hands the resulting
        // broadcast to the app's receiver.
        resolver.update(rowUri(0), read, null, null);
        voicemailChanged();
        // the mobile network MobileNetworkSwitcher asks for comes up
        waitFor(() -> {
            mobileDataUp();
            return onServer.get(0).isSet(Flags.Flag.SEEN);
        });
        ContentValues deleted = new ContentValues();
        deleted.put("is_deleted", 1);
        resolver.update(rowUri(1), deleted, null, null);
        voicemailChanged();
        waitFor(() -> {
            mobileDataUp();
            return inbox.getMessageCount() == 1 && rows().size() == 1;
        });
        // The earlier read flag is still set, and the only message left on the server is the first
        // one.
        assertTrue(onServer.get(0).isSet(Flags.Flag.SEEN));
        assertEquals(onServer.get(0).getUid(), inbox.getMessages().get(0).getUid());
    }

    @Test
    public void mobileDataComingUpSyncsWhileRowsLackAudio() throws Exception {
        provision(PASSWORD);
        waitFor(() -> rows().size() == 2);
        mailbox.deliver(voicemail("0655555555", 3, AMR_1));
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // A SIM operator is set, and the connectivity broadcast carries a connected mobile
        // NetworkInfo. The third message on the server must then appear as a row without provision
        // being called again.
        shadowOf(telephony).setSimOperator("20815");
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
        waitFor(() -> rows().size() == 3);
    }

    @Test
    public void notificationShowsUnreadVoicemailsAtBoot() throws Exception {
        provision(PASSWORD);
        waitFor(() -> rows().size() == 2);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Clears any notification posted earlier, so the one counted below comes from the boot
        // broadcast.
        notifications.cancelAll();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Only the first voicemail is unread, because setUp marked the second as seen, so the
        // title counts one new message.
        assertEquals("1 nouveau message vocal",
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString());
    }

    @Test
    public void syncWithAWrongPasswordFailsWithoutChange() throws Exception {
        // The account holds a wrong password, so the IMAP login fails.
        provision("0000");
        CountDownLatch failed = new CountDownLatch(1);
        // Calls the sync task directly and waits up to 20 seconds for onFailure. onSuccess counts
        // nothing, so a success would show up as a timeout.
        DependencyResolver.getInstance().createSyncTask().sync(new ResultCallback<Void>() {
            @Override public void onFailure(Exception e) { failed.countDown(); }
            @Override public void onSuccess(Void result) { }
        });
        assertTrue(failed.await(20, TimeUnit.SECONDS));
        // The failed sync must add no rows and must not write SYNC_UPDATE.
        assertEquals(0, rows().size());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("SYNC_UPDATE"));
    }

    /** The scheduled jobs: the provider-change and sync jobs sync, the fetch job hands its voicemail on; each is done on return. */
    @Test
    public void scheduledJobsSyncOrFetchAndAreDoneOnReturn() throws Exception {
        provision(PASSWORD);
        waitFor(() -> rows().size() == 2);
        mailbox.deliver(voicemail("0655555555", 3, AMR_1));
        // Each job must return false, meaning it is done on return. After this one,
        // getPendingJob(13375) must be null.
        assertFalse(Robolectric.setupService(ProviderChangeJobService.class).onStartJob(job(null)));
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(13375)); // not put off again
        waitFor(() -> {
            mobileDataUp();
            return rows().size() == 3;
        });
        mailbox.deliver(voicemail("0644444444", 4, AMR_2));
        assertFalse(Robolectric.setupService(SyncJobService.class).onStartJob(job(null)));
        waitFor(() -> {
            mobileDataUp();
            return rows().size() == 4;
        });
        PersistableBundle extras = new PersistableBundle();
        // The fetch job is given a row's uid under PROVIDER_DATA_ACTION and must start
        // OmtpFetchService with that same uid. Started services are cleared first, so
        // getNextStartedService sees only this start.
        extras.putString(ProviderDataConstants.PROVIDER_DATA_ACTION, rows().get(0)[0]);
        shadowOf(app).clearStartedServices();
        assertFalse(Robolectric.setupService(OmtpFetchJobService.class).onStartJob(job(extras)));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OmtpFetchService.class.getName(), started.getComponent().getClassName());
        assertEquals(rows().get(0)[0], started.getStringExtra(ProviderDataConstants.PROVIDER_DATA_ACTION));
    }

    /** The parameters JobScheduler hands a job, with these extras. */
    public static JobParameters job(PersistableBundle extras) {
        // Builds parameters with job id 1 and the given extras, which may be null; every other
        // argument is null, 0 or false.
        return new JobParameters(null, null, 1, extras, null, null, 0, false, false, false, null, null, null);
    }

    /** Asks for a voicemail's audio as the player does, then runs the service the receiver starts. */
    private void fetch(String uid) {
        // the framework adds the type the provider names for the uri; Robolectric does not
        app.sendBroadcast(new Intent("it.iliad.android.vvm.VOICEMAIL_FETCH")
                .setDataAndType(Uri.withAppendedPath(MessageUris.VOICEMAILS_URI, uid), resolver.getType(rowUri(0)))
                .putExtra(ProviderDataConstants.PROVIDER_DATA_ACTION, uid));
        // Idling delivers the broadcast. The receiver must start OmtpFetchService, which is then
        // created here and given one start command with start id 1.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OmtpFetchService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(OmtpFetchService.class, started).create().startCommand(0, 1);
    }

    /** Delivers the VOICEMAIL_CHANGED broadcasts the provider sent since the last call. */
    private void voicemailChanged() {
        // the framework adds the provider's type to VOICEMAIL_CHANGED; Robolectric does not
        for (Intent changed : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if ("it.iliad.android.vvm.VOICEMAIL_CHANGED".equals(changed.getAction())) {
                app.sendBroadcast(new Intent(changed).setDataAndType(changed.getData(), resolver.getType(changed.getData())));
            }
        }
        // Clearing the record means the next call resends only broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Mobile data is up and validated: every registered network callback is told. */
    private void mobileDataUp() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Builds the capabilities of a validated cellular internet network and attaches them to
        // the active network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The callbacks are copied first, so a callback that registers or unregisters during the
        // calls does not disturb the loop. Each one gets onAvailable, then onCapabilitiesChanged.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(connectivity.getActiveNetwork());
            callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), capabilities);
        }
    }

    private Uri rowUri(int index) {
        // _id sits at index 5 of a rows() entry; index counts rows in _id order.
        return ContentUris.withAppendedId(MessageUris.VOICEMAILS_URI, Long.parseLong(rows().get(index)[5]));
    }

    private static String[] head(String[] row) {
        // Keeps the first five columns: source_data, number, duration, is_read and date.
        return new String[]{row[0], row[1], row[2], row[3], row[4]};
    }

    /** Rows by _id: source_data, number, duration, is_read, date, _id, has_content. */
    private List<String[]> rows() {
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = resolver.query(MessageUris.VOICEMAILS_URI, new String[]{"source_data", "number", "duration",
                "is_read", "date", "_id", "has_content"}, null, null, "_id")) {
            // Every column is read as a string, so numbers compare as text, for example duration 7
            // as "7".
            while (c.moveToNext()) {
                String[] row = new String[7];
                for (int i = 0; i < 7; i++) {
                    row[i] = c.getString(i);
                }
                rows.add(row);
            }
        }
        return rows;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 200 times with 100 ms sleeps, about 20 seconds, idling the main looper
        // before each sleep. The final check fails with "timed out".
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** An OMTP voicemail: caller@domain, a text part and (unless amr is null) an AMR part with its duration. */
    private static MimeMessage voicemail(String caller, int seconds, byte[] amr) throws Exception {
        // No mail session is needed, because the message is only built and then handed to
        // GreenMail.
        MimeMessage message = new MimeMessage((Session) null);
        message.setFrom(new InternetAddress(caller + "@vvm.test"));
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(USER + "@vvm.test"));
        message.setSentDate(new Date(DATE));
        message.setSubject("voice mail");
        message.setHeader("Message-Context", "voice-message");
        MimeBodyPart text = new MimeBodyPart();
        text.setText("Voice message");
        MimeMultipart parts = new MimeMultipart(text);
        if (amr != null) {
            MimeBodyPart audio = new MimeBodyPart();
            audio.setDataHandler(new DataHandler(new ByteArrayDataSource(amr, "audio/amr")));
            audio.setFileName("voicemail.amr");
            // Content-Duration carries the length in seconds that rows must show in duration.
            audio.setHeader("Content-Duration", String.valueOf(seconds));
            parts.addBodyPart(audio);
        }
        message.setContent(parts);
        // saveChanges writes the MIME headers that match the multipart content before delivery.
        message.saveChanges();
        return message;
    }
}
