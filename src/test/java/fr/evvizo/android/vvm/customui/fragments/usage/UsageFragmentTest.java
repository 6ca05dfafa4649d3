/*
 * Opens the main activity on its usage tab and delivers a usage report by SMS through UsageSms. It
 * checks the screen fields the report fills, then presses refresh and checks the request SMS and
 * the toast for a send error. The en-US qualifier fixes locale-dependent formats such as dates.
 */
package fr.evvizo.android.vvm.customui.fragments.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.widget.TextView;

import fr.evvizo.android.vvm.UsageSms;
import fr.evvizo.android.vvm.customui.activities.CustomUiActionBarActivity;
import it.iliad.android.vvm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class UsageFragmentTest {

    private static String text(CustomUiActionBarActivity activity, int id) {
        // Reads a view's text by id as a plain string for the comparisons below.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void usageTabShowsTheReportThatArrivesBySmsAndAsksForAnother() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        // as the widget's usage shortcut opens it
        Intent open = new Intent(app, CustomUiActionBarActivity.class).putExtra("TAB", R.id.fragment_nav_usage);
        CustomUiActionBarActivity activity = Robolectric.buildActivity(CustomUiActionBarActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Before any report arrives, the refresh line shows the no-data text.
        assertEquals(app.getString(R.string.ic_type_no_data), text(activity, R.id.ic_textViewRefreshTS));

        // The report comes from sender 400, the same number the refresh request is later sent to.
        UsageSms.deliver(app, UsageSms.pdu("400", UsageSms.report()));
        // Lets the processing queued for the report run before the screen is read.
        UsageSms.runDelayedWork(3);

        // Both kinds of narrow and no-break spaces become plain spaces, so the check does not
        // depend on the separators the number formatter uses.
        assertTrue(text(activity, R.id.ic_TextView_total_euros).replace('\u00a0', ' ').replace('\u202f', ' ').contains("12,34"));
        assertEquals("From 01/12 to 01/01, included", text(activity, R.id.ic_TextView_date));
        assertEquals(app.getString(R.string.ic_type_open, "Contoso"), text(activity, R.id.ic_textViewForfait));
        assertTrue(text(activity, R.id.ic_textViewRefreshTS).startsWith("Last refresh: "));
        // national page first: voice time and the SMS count
        assertEquals("00:02:05", text(activity, R.id.voice_duration));
        assertEquals("12", text(activity, R.id.sms_count));

        // the refresh button asks the service for a new report, on the operator SIM
        activity.findViewById(R.id.fab).performClick();
        UsageSms.runDelayedWork(2);
        // Subscription 1 is the SIM set up above, and the last text sent on it is the refresh
        // request.
        ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentTextMessageParams();
        assertEquals("400", sent.getDestinationAddress());
        // the screen tells when the phone could not send it
        sent.getSentIntent().send(SmsManager.RESULT_ERROR_RADIO_OFF);
        shadowOf(Looper.getMainLooper()).idle();
        // The screen reports the failure as a toast with the error_radio_off text.
        assertEquals(app.getString(R.string.error_radio_off), ShadowToast.getTextOfLatestToast());
    }
}
