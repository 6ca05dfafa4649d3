/*
 * Checks the activation, deactivation and status workers as data SMS senders. Each sends its OMTP
 * command text, and activation goes to the config's server address on port 5500. A send that the
 * platform confirms with RESULT_OK stores a timestamp preference, which makes another activation
 * within five minutes fail with a remaining-wait text. Failed sends store nothing, so the next
 * request goes out at once. runAndTakeSms is the shared step: it waits out the one-second initial
 * delay, runs the main looper, then takes and clears the last data SMS so that each call sees only
 * its own send.
 */
package fr.evvizo.android.vvm.work.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.l.ServerConfig;
import fr.evvizo.android.vvm.l.ServerConfigs;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSmsManager.DataMessageParams;

/**
 * The OMTP requests (activate, deactivate, status) go out as data SMS to the server of the config,
 * at most one per 5 minutes once a send is confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class StateWorkersTest {

    /**
     * The server address of this named config is the destination expected for every SMS in these
     * tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServerConfig config = ServerConfigs.getConfig("Iliad");
    private ShadowSmsManager sms;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        sms = shadowOf(SmsManager.getDefault());
    }

    private DataMessageParams runAndTakeSms() throws InterruptedException {
        // WorkManager counts the 1 s initial delay on the wall clock, then posts to the main looper
        Thread.sleep(1100);
        // Advances the paused looper clock by two seconds, running every message that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        DataMessageParams sent = sms.getLastSentDataMessageParams();
        // Cleared so that a later call returns null when nothing new was sent.
        sms.clearLastSentDataMessageParams();
        return sent;
    }

    private WorkInfo last(String tag) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(tag).get();
        // Uses the last entry of the list; an empty list throws IndexOutOfBoundsException.
        return infos.get(infos.size() - 1);
    }

    @Test
    public void activationSendsSmsThenWindowRefusesSecond() throws Exception {
        VoicemailApp.scheduleActivation();
        DataMessageParams sent = runAndTakeSms();
        assertEquals(config.getServerAddress(), sent.getDestinationAddress());
        assertEquals(5500, sent.getDestinationPort());
        // The OMTP command is followed by semicolon-separated fields for protocol version, client
        // type and the port the client listens on.
        assertEquals("Activate:pv=13;ct=iliad.VVM.11;pt=5500", new String(sent.getData(), StandardCharsets.UTF_8));

        // the platform accepted the SMS: the time of the send opens the 5-minute window
        sent.getSentIntent().send(Activity.RESULT_OK);
        // Idling delivers the sent-intent result so that the send time can be stored before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("LAST_ACTIVATION_SMS", 0) > 0);

        VoicemailApp.scheduleActivation();
        // Within five minutes of the confirmed send, a second activation sends nothing.
        assertNull(runAndTakeSms());
        WorkInfo refused = last("TAG_ACTIVATION_WORKER");
        assertEquals(WorkInfo.State.FAILED, refused.getState());
        // Only a few seconds of the five-minute window have passed, so the wait reads 04 min (03
        // on a slow run), for example "04 min, 57 sec".
        assertTrue(refused.getOutputData().getString("WAIT_ACTIVATE_MVV").matches("0[34] min, \\d\\d sec"));
    }

    @Test
    public void failedSendsLeaveTheWindowOpen() throws Exception {
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(DeactivationWorker.class).addTag("d").build());
        DataMessageParams deactivate = runAndTakeSms();
        assertEquals("Deactivate:pv=13;ct=iliad.VVM.11;pt=5500", new String(deactivate.getData(), StandardCharsets.UTF_8));
        // A generic failure for the deactivation send must leave no timestamp behind.
        deactivate.getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);

        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(StatusWorker.class).addTag("s").build());
        DataMessageParams status = runAndTakeSms();
        assertEquals("STATUS:pv=13;ct=iliad.VVM.11;pt=5500", new String(status.getData(), StandardCharsets.UTF_8));
        status.getSentIntent().send(SmsManager.RESULT_ERROR_NO_SERVICE);
        // One idle delivers both failure results before the preferences are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Neither failed send stored a time, under either the activation key or the status key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("LAST_ACTIVATION_SMS"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("LAST_STATUS_SMS"));
        // The status work itself succeeded; only the SMS delivery failed, and that does not change
        // the work's state.
        assertEquals(WorkInfo.State.SUCCEEDED, last("s").getState());
        // so the next request goes out at once
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(StatusWorker.class).build());
        assertNotNull(runAndTakeSms());
    }
}
