/*
 * Drives the SMS path end to end under Robolectric. Each test builds a raw SMS-DELIVER PDU with
 * pdu and broadcasts it as a data SMS, so the manifest receiver starts MessageService; deliver
 * then runs that service's handler by hand and idles the main looper. The assertions read what the
 * handling left behind: the account in the DependencyResolver's account store, shared preferences,
 * Label events on the default EventBus, voicemail rows in the provider, notifications and outgoing
 * data SMS. Labels are collected through the subscriber that setUp registers and tearDown removes,
 * so each test sees only its own events.
 */
package fr.evvizo.android.vvm.service.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.GsmAlphabet;

import fr.evvizo.android.vvm.customui.MessageUris;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.l.ProvisioningStatus;
import fr.evvizo.android.vvm.m.AccountInfo;
import fr.evvizo.android.vvm.model.Label;
import fr.evvizo.android.vvm.sync.VoicemailServerTest;
import fr.evvizo.android.vvm.util.StringConstants;
import fr.evvizo.android.vvm.util.VoicemailCrypt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager.DataMessageParams;
import org.robolectric.shadows.ShadowSubscriptionManager;

/**
 * The platform's SMS as the phone delivers them: a data SMS broadcast with the PDUs to the app's
 * manifest receiver, then the message service it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class OmtpSmsTest {

    /**
     * Robolectric's application for the test. Its shadow records granted permissions and started
     * services, which deliver and the tests read back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Texts of every Label posted while this instance is registered, in arrival order.
     * assertProvisioned compares the last one with the stored status.
     */
    private final List<String> labels = new ArrayList<>();

    /**
     * EventBus calls this for each Label posted on the default bus between setUp and tearDown.
     */
    @Subscribe
    public void onLabel(Label label) {
        labels.add(label.getText());
    }

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BROADCAST_SMS); // held by the phone that delivers the SMS
        // Sets one active subscription with id 1. syncBeforeAnyStatusAsksForTheStatus uses that id
        // to look up the SmsManager the status request went through.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        // Registering before any SMS is delivered lets onLabel catch every label the handling
        // posts. tearDown unregisters, so the default bus keeps no instance from a finished test.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /** A 3GPP SMS-DELIVER PDU with 8-bit user data from the given sender. */
    public static byte[] pdu(String sender, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no service centre
        out.write(0x04); // SMS-DELIVER
        // A numeric sender is written as an international address: its digit count, type 0x81,
        // then the digits as swapped semi-octets. For "0612" the pairs give 0x60 and 0x21; an odd
        // count such as "123" is padded to "123F", giving 0x21 and 0xF3.
        if (sender.matches("\\d+")) {
            out.write(sender.length());
            out.write(0x81);
            String digits = sender.length() % 2 == 0 ? sender : sender + "F";
            for (int i = 0; i < digits.length(); i += 2) {
                out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
            }
        } else {
            // Any other sender becomes an alphanumeric GSM 7-bit address. The first byte of the
            // packed array is its septet count, which is turned into a length and then skipped
            // when the rest is copied.
            byte[] packed = GsmAlphabet.stringToGsm7BitPacked(sender);
            // The address length is counted in four-bit semi-octets, rounded up from septets times
            // seven bits: 5 septets give (35 + 3) / 4 = 9.
            out.write((packed[0] * 7 + 3) / 4);
            // 0xD0 marks the address as alphanumeric.
            out.write(0xD0);
            out.write(packed, 1, packed.length - 1);
        }
        out.write(0x00); // protocol
        out.write(0x04); // 8-bit data
        // These seven bytes fill the fixed-length timestamp field that comes before the user-data
        // length.
        out.write(new byte[] {0x62, 0x21, (byte) 0x81, 0x01, 0, 0, 0}, 0, 7);
        // The user-data length is one byte, and write keeps only the low eight bits, so a payload
        // must stay under 256 bytes.
        out.write(data.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    private void deliver(String sender, String text) throws Exception {
        // Sends the text as UTF-8 bytes through the byte overload.
        deliver(sender, text.getBytes(StandardCharsets.UTF_8));
    }

    private void deliver(String sender, byte[] data) throws Exception {
        // Robolectric registers manifest receivers by action only, so the sms://localhost:5500 uri a
        // phone adds (matched by the manifest's data port) is left out here.
        app.sendBroadcast(new Intent("android.intent.action.DATA_SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu(sender, data)}).putExtra("format", "3gpp"));
        // Idling dispatches the broadcast to the receiver. The receiver must start MessageService;
        // otherwise the checks below fail.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
        // The service is created and its handler is called directly on this thread, so the
        // handling has finished by the time onHandleIntent returns.
        MessageService service = Robolectric.buildService(MessageService.class, started).create().get();
        service.onHandleIntent(started);
        // a batch handled leaves the service to the batches queued after it
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Idles again so that anything the handling posted to the main looper runs before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null until a valid status SMS has been stored; malformedOrForeignSmsChangeNothing
     * relies on that.
     */
    private static AccountInfo account() {
        return DependencyResolver.getInstance().getAccountStore().getAccount();
    }

    /**
     * Checks every field of the READY status text used here. It also checks the side records:
     * LAST_STATUS_RECEIVED must end with the new status and must equal the most recent Label text.
     */
    private void assertProvisioned(String user) {
        AccountInfo account = account();
        assertEquals(ProvisioningStatus.SUBSCRIBER_READY, account.getProvisioningStatus());
        assertEquals("127.0.0.1", account.getServerAddress());
        assertEquals("1", account.getImapPort());
        assertEquals(user, account.getImapUserName());
        assertEquals("p=w:1", account.getImapPassword());
        String status = PreferenceManager.getDefaultSharedPreferences(app).getString("LAST_STATUS_RECEIVED", "");
        assertTrue(status, status.endsWith(" SUBSCRIBER_READY"));
        assertEquals(status, labels.get(labels.size() - 1));
    }

    @Test
    public void statusSmsProvisionsTheAccount() throws Exception {
        // A plain-text STATUS from ENCODED_VALUE_A with st=R and rc=0 must give SUBSCRIBER_READY.
        // Its srv, ipt, u and pw become the server address, IMAP port, user name and password.
        deliver(StringConstants.ENCODED_VALUE_A, "//VVM:STATUS:st=R;rc=0;srv=127.0.0.1;ipt=1;u=0612345678@vvm;pw=p=w:1");
        assertProvisioned("0612345678@vvm");
        // The receive time is stored as a positive long; 0 is the default read when the key is
        // missing.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("LAST_OMTP_SMS_RECEIVED", 0) > 0);
        // Scans every log line written during the test.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("p=w:1")); // the password stays out of the log
        }
    }

    @Test
    public void encryptedStatusSmsProvisionsTheAccount() throws Exception {
        // The payload is built the way an encrypted SMS arrives: the IV from VoicemailCrypt,
        // followed by the cipher text of a STATUS text.
        VoicemailCrypt crypt = new VoicemailCrypt(app);
        byte[] iv = crypt.getIv();
        byte[] cipher = crypt.process("//VVM:STATUS:st=R;rc=0;srv=127.0.0.1;ipt=1;u=secret@vvm;pw=p=w:1".getBytes(StandardCharsets.UTF_8));
        byte[] payload = new byte[iv.length + cipher.length];
        System.arraycopy(iv, 0, payload, 0, iv.length);
        System.arraycopy(cipher, 0, payload, iv.length, cipher.length);
        // ENCODED_VALUE_B is the sender these tests use for encrypted payloads.
        deliver(StringConstants.ENCODED_VALUE_B, payload);
        assertProvisioned("secret@vvm");
    }

    @Test
    public void syncSmsAddsTheVoicemail() throws Exception {
        // A STATUS first provisions the account. The SYNC then reports a new message with server
        // id 42 from 0699887766, with l=17.
        deliver(StringConstants.ENCODED_VALUE_A, "//VVM:STATUS:st=R;rc=0;srv=127.0.0.1;ipt=1;u=u@vvm;pw=p");
        deliver(StringConstants.ENCODED_VALUE_A, "//VVM:SYNC:ev=NM;id=42;c=1;t=v;s=0699887766;dt=18/12/2026 10:15 +0100;l=17");
        // the store inserts on the resolver's executor thread
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            // source_data holds the server id from the SYNC, so exactly one row must carry 42.
            try (Cursor row = app.getContentResolver().query(MessageUris.VOICEMAILS_URI, null, "source_data=?", new String[] {"42"}, null)) {
                if (row.moveToFirst()) {
                    assertEquals(1, row.getCount());
                    assertEquals(17, row.getLong(row.getColumnIndexOrThrow("duration")));
                    // The number is checked with contains, so any formatting around the digits is
                    // accepted.
                    assertTrue(row.getString(row.getColumnIndexOrThrow("number")).contains("0699887766"));
                    return;
                }
            }
        }
        throw new AssertionError("no voicemail row");
    }

    @Test
    public void newVoicemailNotificationHasThePickedSoundAndOutlivesTheNextSms() throws Exception {
        String sound = "content://media/internal/audio/media/7";
        // The ringtone URI is stored under notif_sound before any SMS arrives. The channel of the
        // new-voicemail notification must then carry it as its sound.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notif_sound", sound).commit();
        deliver(StringConstants.ENCODED_VALUE_A, "//VVM:STATUS:st=R;rc=0;srv=127.0.0.1;ipt=1;u=u@vvm;pw=p");
        deliver(StringConstants.ENCODED_VALUE_A, "//VVM:SYNC:ev=NM;id=42;c=1;t=v;s=0699887766;dt=18/12/2026 10:15 +0100;l=17");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Waits up to about five seconds for the first notification to appear.
        for (int i = 0; i < 50 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(100); // the store inserts on the resolver's executor thread
        }
        deliver(StringConstants.ENCODED_VALUE_A, "//VVM:STATUS:st=R;rc=0;srv=127.0.0.1;ipt=1;u=u@vvm;pw=p");
        // Exactly one notification must remain after the further STATUS SMS.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        String channel = shadowOf(notifications).getAllNotifications().get(0).getChannelId();
        // The sound is read from the channel that the notification names.
        assertEquals(Uri.parse(sound), notifications.getNotificationChannel(channel).getSound());
    }

    @Test
    public void syncBeforeAnyStatusAsksForTheStatus() throws Exception {
        // Starts from SUBSCRIBER_NEW, with no STATUS stored.
        assertEquals(ProvisioningStatus.SUBSCRIBER_NEW, DependencyResolver.getInstance().getSubscriberStatus());
        // SEND_SMS is granted only in this test, so only here can the status request go out.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        deliver(StringConstants.ENCODED_VALUE_A, "//VVM:SYNC:ev=NM;id=42;c=1;t=v;s=0699887766;dt=18/12/2026 10:15 +0100;l=17");
        // The request is read from subscription 1, the one set active in setUp, and its text must
        // match exactly.
        DataMessageParams sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentDataMessageParams();
        assertEquals("STATUS:pv=13;ct=iliad.VVM.11;pt=5500", new String(sent.getData(), StandardCharsets.UTF_8));
    }

    @Test
    public void messageJobHandsItsPdusToTheServiceAndIsDoneOnReturn() {
        PersistableBundle extras = new PersistableBundle();
        extras.putStringArray("PDUS", new String[] {"AAQ="});
        // The job must return false, which tells JobScheduler the work is done on return. It must
        // also hand its PDU strings unchanged to MessageService as the PDUS extra.
        assertFalse(Robolectric.setupService(MessageJobService.class).onStartJob(VoicemailServerTest.job(extras)));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MessageService.class.getName(), started.getComponent().getClassName());
        assertArrayEquals(new String[] {"AAQ="}, started.getStringArrayExtra("PDUS"));
    }

    @Test
    public void malformedOrForeignSmsChangeNothing() throws Exception {
        // None of the six SMS below may create an account, store a status or post a Label.
        deliver(StringConstants.ENCODED_VALUE_A, "//VVM:STATUS:st=X;rc=0;u=a");   // unknown status code
        deliver(StringConstants.ENCODED_VALUE_A, "//VVM:STATUS:st=R;rc=0;u");     // field without value
        deliver(StringConstants.ENCODED_VALUE_A, "//VVM:GREET:st=R");             // unknown message type
        deliver(StringConstants.ENCODED_VALUE_A, "STATUS:st=R");                  // not a VVM message
        deliver(StringConstants.ENCODED_VALUE_B, new byte[16]);                    // IV without cipher text
        deliver("0600000000", "//VVM:STATUS:st=R;rc=0;u=a");                      // not from the platform
        assertNull(account());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("LAST_STATUS_RECEIVED"));
        assertTrue(labels.isEmpty());
    }
}
