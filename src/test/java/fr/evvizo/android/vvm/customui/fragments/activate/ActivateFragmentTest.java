/*
 * Walks the activation screen end to end in one test: navigate to it from the options screen,
 * confirm activation and check that it stays pending, then feed in a STATUS SMS that completes it.
 * Pending state is read from VoicemailApp by unique work name, and the screen is expected to
 * update from the incoming message without any click. It then sets the time of the last activation
 * SMS to now, confirms deactivation and leaves the screen. Both workers are expected to end in
 * FAILED, which shows they finish without the screen being open. waitFor is the polling helper
 * imported from PINFragmentTest.
 */
package fr.evvizo.android.vvm.customui.fragments.activate;

import static fr.evvizo.android.vvm.customui.fragments.options.pin.PINFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.Navigation;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.customui.activities.CustomUiActionBarActivity;
import fr.evvizo.android.vvm.service.message.MessageUtil;
import fr.evvizo.android.vvm.service.message.OmtpSmsTest;
import fr.evvizo.android.vvm.util.StringConstants;
import fr.evvizo.android.vvm.util.TelephonyUtils;

import it.iliad.android.vvm.R;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager;

/** The activation screen, in the voicemail section of the options screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivateFragmentTest {

    /**
     * Runs every task already posted to the main looper, so navigation and click effects take
     * effect before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void activationPendsUntilTheStatusSmsShowsTheLineActivated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // A single active subscription with id 1 gives the app one line to activate.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        CustomUiActionBarActivity activity = Robolectric.buildActivity(CustomUiActionBarActivity.class).setup().get();
        // The activation screen is reached from the options screen, by a click on the voicemail
        // configuration title.
        Navigation.findNavController(activity, R.id.nav_host_fragment).navigate(R.id.fragment_nav_options);
        idle();
        activity.findViewById(R.id.voicemailConfigurationTitleLayout).performClick();
        idle();
        View activate = activity.findViewById(R.id.activate_mvv);
        View deactivate = activity.findViewById(R.id.deactivate_mvv);
        View spinner = activity.findViewById(R.id.indeterminateBar);
        TextView text = activity.findViewById(R.id.TextViewActivationText);
        // Before activation, only the activate button is shown.
        assertEquals(View.VISIBLE, activate.getVisibility());
        assertEquals(View.GONE, deactivate.getVisibility());

        activate.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // While the activation worker is pending, the button is disabled and the spinner is shown.
        assertFalse(activate.isEnabled());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Pending state is looked up by the worker's unique work name.
        assertTrue(VoicemailApp.isActivationPending("TAG_ACTIVATION_WORKER"));

        // the platform's STATUS gives the line its IMAP account; the screen is told to refresh
        MessageUtil.manageMessageSms(app, TelephonyUtils.encodeBase64Array(new Object[] {OmtpSmsTest.pdu(
                StringConstants.ENCODED_VALUE_A, "//VVM:STATUS:st=P;rc=0;u=u@vvm;pw=p".getBytes(StandardCharsets.UTF_8))}));
        // The idle delivers the refresh that the SMS handling posted to the screen.
        idle();
        assertEquals(View.GONE, activate.getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, deactivate.getVisibility());
        // The activated line shows the activation-off text, with the argument the screen passes
        // filled in.
        assertEquals(activity.getString(R.string.customui_option_activation_off_text, "401"), text.getText().toString());

        // an SMS went out just now, so both workers wait and fail; the user has left the screen by then
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("LAST_ACTIVATION_SMS", System.currentTimeMillis()).commit();
        // Deactivation also asks for confirmation in a dialog.
        deactivate.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The screen is left before the workers finish, so they must end with no screen open.
        Navigation.findNavController(activity, R.id.nav_host_fragment).popBackStack();
        // Waits until neither unique work name is pending any more.
        waitFor(() -> !VoicemailApp.isActivationPending("TAG_ACTIVATION_WORKER") && !VoicemailApp.isActivationPending("TAG_DEACTIVATION_WORKER"));
        WorkManager work = WorkManager.getInstance(app);
        // Each unique work name has a single entry, and that entry ended in FAILED.
        assertEquals(WorkInfo.State.FAILED, work.getWorkInfosForUniqueWork("TAG_ACTIVATION_WORKER").get().get(0).getState());
        assertEquals(WorkInfo.State.FAILED, work.getWorkInfosForUniqueWork("TAG_DEACTIVATION_WORKER").get().get(0).getState());
    }
}
