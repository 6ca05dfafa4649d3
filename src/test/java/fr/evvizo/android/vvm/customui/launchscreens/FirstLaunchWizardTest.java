/*
 * Robolectric tests of the first-launch wizard, started from the launcher intent. setUpPhone
 * grants the phone permissions and sets automatic network selection, mounted storage and a
 * battery-optimisation exemption on the application. Tests walk the wizard by clicking Next and
 * polling with runUntil, because the checks post their results to the main looper from other
 * threads. The status check sends a data SMS. deliverStatusSms answers it by building a raw PDU,
 * broadcasting it and running MessageService on the intent the receiver starts, so the wizard sees
 * the platform's reply. insertSim is called only where a SIM is wanted, so leaving it out tests
 * the no-SIM case.
 */
package fr.evvizo.android.vvm.customui.launchscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import fr.evvizo.android.vvm.customui.activities.CustomUiActionBarActivity;
import fr.evvizo.android.vvm.customui.launchscreens.devicechecks.WriteSettingsCheck;
import fr.evvizo.android.vvm.service.message.MessageService;
import fr.evvizo.android.vvm.util.StringConstants;

import it.iliad.android.vvm.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;

/** The launcher as the phone starts it, on a host set up as a phone with the operator's SIM. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchWizardTest {

    /**
     * Robolectric gives each test a fresh application, so what setUpPhone sets applies per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUpPhone() {
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.BLUETOOTH,
                Manifest.permission.BROADCAST_STICKY, Manifest.permission.VIBRATE, Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.BROADCAST_SMS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceState automatic = new ServiceState();
        automatic.setIsManualSelection(false);
        shadowOf(app.getSystemService(TelephonyManager.class)).setServiceState(automatic);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    private static void insertSim() {
        // One active subscription with id 1, the subscription whose SmsManager awaitSentSms reads.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
    }

    private Activity launch(Intent extras) {
        // Starts from the package's launch intent, as the home screen would, with the test's
        // extras added.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.putExtras(extras);
        // as on a phone, an activity that finishes in onCreate is not resumed
        org.robolectric.android.controller.ActivityController<FirstLaunchActivity> c =
                Robolectric.buildActivity(FirstLaunchActivity.class, launch).create();
        // Only an activity still running after create is taken through start, resume and visible.
        // One that finished in onCreate is returned as it is, so the intent it started can be
        // read.
        if (!c.get().isFinishing()) {
            c.start().postCreate(null).resume().visible();
        }
        return c.get();
    }

    /** Runs the main looper (checks post their results there) until the condition holds. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 3000 rounds of 20 ms looper time and 10 ms real sleep, which is 60 s of looper
        // time and at least 30 s of wall time before failing.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.title_section)).getText().toString();
    }

    /** Welcome, permissions (granted: goes on by itself), the phone checks, up to the VVM checks. */
    private Activity walkToTheVvmChecks() throws Exception {
        // The SIM must be present before launch, so the SIM check finds it.
        insertSim();
        Activity a = launch(new Intent());
        assertEquals(a.getString(R.string.fl_first_launch), title(a));
        // Welcome, then permissions. With everything granted, the checks run on their own after
        // the second click, and the title reaches the VVM option step.
        a.findViewById(R.id.buttonNext).performClick();
        assertEquals(a.getString(R.string.fl_mobile_permissions), title(a));
        a.findViewById(R.id.buttonNext).performClick();
        runUntil(() -> title(a).equals(a.getString(R.string.fl_vvm_option)));
        return a;
    }

    /** Waits for the next data SMS the app sends to the platform. */
    private static SmsManager awaitSentSms(Object previous) throws Exception {
        // Sent data messages are read from the manager of subscription 1, the one insertSim
        // creates.
        SmsManager sms = SmsManager.getSmsManagerForSubscriptionId(1);
        // Compares against the previous params by identity. A new send replaces that object, so
        // passing the old one waits for the next message and passing null waits for the first.
        runUntil(() -> shadowOf(sms).getLastSentDataMessageParams() != null
                && shadowOf(sms).getLastSentDataMessageParams() != previous);
        return sms;
    }

    @Test
    public void wizardWalksTheChecksAndTheStatusSmsToTheMainScreen() throws Exception {
        Activity a = walkToTheVvmChecks();
        // the status check asks the platform by SMS, the platform answers with a STATUS SMS
        awaitSentSms(null);
        // This reply carries the server, port, user and password fields; once it is handled, the
        // wizard finishes.
        deliverStatusSms("//VVM:STATUS:st=R;rc=0;srv=127.0.0.1;ipt=1;u=0612345678@vvm;pw=pw");
        runUntil(a::isFinishing);

        // The first-launch flag is stored as 1, which makes the next launch skip the wizard.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt(a.getString(R.string.sharedpref_firstlaunchdisplayed), 0));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(CustomUiActionBarActivity.class.getName(), next.getComponent().getClassName());

        // returning user: straight to the main screen; FORCED_TEST replays the checks
        Activity again = launch(new Intent());
        // A returning launch finishes in onCreate, so launch() does not resume it.
        assertTrue(again.isFinishing());
        assertEquals(CustomUiActionBarActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        Activity forced = launch(new Intent().putExtra("FORCED_TEST", true));
        assertFalse(forced.isFinishing());
        // The forced run starts at the permissions step, not at the welcome step.
        assertEquals(a.getString(R.string.fl_mobile_permissions), title(forced));
    }

    @Test
    public void noSimStopsTheSuiteWithItsDialog() throws Exception {
        // No insertSim here, so the subscription list stays empty.
        Activity a = launch(new Intent());
        a.findViewById(R.id.buttonNext).performClick();
        a.findViewById(R.id.buttonNext).performClick();
        TableLayout lines = a.findViewById(R.id.tableLayout);
        // The retry button becoming visible marks the suite stopping.
        runUntil(() -> a.findViewById(R.id.buttonRetry).getVisibility() == View.VISIBLE);

        assertEquals(a.getString(R.string.fl_mobile_title), title(a));
        assertEquals(3, lines.getChildCount()); // permissions, write settings, SIM: nothing after the SIM
        TextView last = lines.getChildAt(2).findViewById(R.id.textStep);
        assertEquals(a.getString(R.string.fl_mobile_sim_operator), last.getText().toString());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        // The message is checked as a prefix, and the actual text is passed as the assertion
        // message so a failure shows it.
        assertTrue(message.getText().toString(), message.getText().toString().startsWith(a.getString(R.string.test_sim_result_no_free, "Iliad")));
        // Next stays disabled, so the wizard cannot go on without a SIM.
        assertFalse(a.findViewById(R.id.buttonNext).isEnabled());
        assertFalse(a.isFinishing());
    }

    @Test
    public void provisionedLineIsOfferedActivationAndGetsItsResult() throws Exception {
        Activity a = walkToTheVvmChecks();
        SmsManager sms = awaitSentSms(null);
        // A status reply without account details; the wizard answers it by offering activation in
        // a dialog.
        deliverStatusSms("//VVM:STATUS:st=P;rc=0");
        runUntil(() -> a.findViewById(R.id.buttonRetry).getVisibility() == View.VISIBLE);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.test_option_details2), ((TextView) offer.findViewById(android.R.id.message)).getText().toString());

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // activate: the activation SMS goes out
        // Passing the first SMS's params makes the wait end only on the activation SMS.
        awaitSentSms(shadowOf(sms).getLastSentDataMessageParams());
        // The platform's reply after activation, this time with full account details.
        deliverStatusSms("//VVM:STATUS:st=R;rc=0;srv=127.0.0.1;ipt=1;u=0612345678@vvm;pw=pw");
        // One idle is enough for the result dialog to show once the status is handled.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        assertEquals(a.getString(R.string.test_option_activation_ok), ((TextView) result.findViewById(android.R.id.message)).getText().toString());
    }

    /** The write-settings check's information dialog shows over the launcher. */
    @Test
    public void writeSettingsInformationShows() {
        Activity a = launch(new Intent());
        // Built directly over the launcher, to check the dialog can show on that activity's
        // context.
        AlertDialog dialog = new WriteSettingsCheck(a).getInformationDialog();
        dialog.show();
        assertTrue(dialog.isShowing());
    }

    private void deliverStatusSms(String text) throws Exception {
        // The payload is the status text in UTF-8, sent as 8-bit data.
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        String sender = StringConstants.ENCODED_VALUE_A;
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] {0x00, 0x04}); // no service centre, SMS-DELIVER
        // Numeric sender: address length in digits, the type-of-address byte 0x81, then digits
        // swapped in pairs with F padding. For example, 12345 becomes 0x21, 0x43, 0xF5.
        if (sender.matches("\\d+")) {
            pdu.write(sender.length());
            pdu.write(0x81);
            String digits = sender.length() % 2 == 0 ? sender : sender + "F";
            for (int i = 0; i < digits.length(); i += 2) {
                pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
            }
        } else {
            // Otherwise the sender is packed GSM 7-bit and 0xD0 marks an alphanumeric address. The
            // first packed byte is the septet count, while the length field counts semi-octets;
            // for example, 5 septets give (35 + 3) / 4 = 9.
            byte[] packed = com.android.internal.telephony.GsmAlphabet.stringToGsm7BitPacked(sender);
            pdu.write((packed[0] * 7 + 3) / 4);
            pdu.write(0xD0);
            pdu.write(packed, 1, packed.length - 1);
        }
        pdu.write(new byte[] {0x00, 0x04, 0x62, 0x21, (byte) 0x81, 0x01, 0, 0, 0}); // 8-bit data, time stamp
        // For 8-bit data, the user data length counts bytes.
        pdu.write(data.length);
        pdu.write(data);
        // Broadcast the way the platform delivers a data SMS, with the raw PDU in the pdus extra
        // and the 3gpp format.
        app.sendBroadcast(new Intent("android.intent.action.DATA_SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver hands the message to a service, and the intent that starts that service is
        // taken here.
        Intent started = shadowOf(app).getNextStartedService();
        // onHandleIntent is protected, so reflection calls it on a built service to process the
        // message synchronously on this thread.
        java.lang.reflect.Method handle = MessageService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(MessageService.class, started).create().get(), started);
    }
}
