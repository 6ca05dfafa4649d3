/*
 * Drives the usage-report path under an en-US locale. A usage SMS from 400 is stored as a hex PDU
 * with its receive time and rendered in the usage widget, while one from another sender empties
 * the stored PDU. Tapping the widget enqueues an ask-usage worker that first sends an SMS to 400,
 * then reports a wait time, and then refuses once the daily count is zero. setUp clears the
 * widget's static usage reader so that each test starts with no data.
 */
package fr.evvizo.android.vvm.work.sms.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import fr.evvizo.android.vvm.TestWork;
import fr.evvizo.android.vvm.UsageSms;
import fr.evvizo.android.vvm.customui.widget.usage.UsageAppWidgetProvider;
import it.iliad.android.vvm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class UsageSmsTest {
    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestWork.init(app);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // the widget keeps one usage reader per process; each test is a new process here
        ReflectionHelpers.setStaticField(UsageAppWidgetProvider.class, "infoConso", null);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private static String text(View root, int id) {
        // Fails the test with an exception if the id is missing from the view tree or is not a
        // TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void usageSmsFromTheServiceReachesPrefsAndWidget() {
        int id = widgets.createWidget(UsageAppWidgetProvider.class, R.layout.app_widget_conso_large_layout);
        // Before any SMS arrives, the header shows the no-data text.
        assertEquals(app.getString(R.string.ic_type_no_data), text(widgets.getViewFor(id), R.id.conso_head_textView));

        UsageSms.deliver(app, UsageSms.pdu("400", UsageSms.report()));
        UsageSms.runDelayedWork(3);

        String hex = prefs.getString("last_sms_pdu", "");
        // 192 hex characters encode a 96-byte PDU.
        assertEquals(192, hex.length());
        assertTrue(hex.startsWith("01000000006B0EB6C0"));
        // Any positive time passes; 0 is the default returned when nothing was stored.
        assertTrue(prefs.getLong("last_received_sms_ts", 0) > 0);
        View widget = widgets.getViewFor(id);
        assertEquals("From 01/12 to 01/01", text(widget, R.id.conso_head_textView));
        assertEquals("00:02:05", text(widget, R.id.voice_conso_row_textView2));
        assertEquals("15 SMS", text(widget, R.id.sms_conso_row_textView2));
        // The decimal separator comes from the number formatter, so a dot is turned into a comma
        // before comparing.
        assertEquals("3,00 Mio", text(widget, R.id.data_conso_row_textView2).replace('.', ','));
    }

    @Test
    public void smsFromAnotherSenderClearsTheReport() {
        // A non-empty value is stored first so that clearing it can be observed.
        prefs.edit().putString("last_sms_pdu", "01").apply();
        UsageSms.deliver(app, UsageSms.pdu("0612345678", UsageSms.report()));
        UsageSms.runDelayedWork(3);
        // The default here is null, so getting an empty string proves that a value was written
        // rather than removed.
        assertEquals("", prefs.getString("last_sms_pdu", null));
    }

    private Data askFromWidget(int id) throws Exception {
        WorkManager wm = WorkManager.getInstance(app);
        // Counted before the click so that the new request can be told apart from earlier ones
        // with the same tag.
        int before = wm.getWorkInfosByTag("ask_usage_one_shot_worker").get().size();
        widgets.getViewFor(id).findViewById(R.id.head_text_layout_blue).performClick();
        UsageSms.runDelayedWork(2);
        // the request just made is the one WorkManager had not listed before
        List<WorkInfo> infos = wm.getWorkInfosByTag("ask_usage_one_shot_worker").get();
        assertEquals(before + 1, infos.size());
        for (WorkInfo info : infos) {
            // A SUCCEEDED request yields null only on the first ask, when before is 0; on later
            // asks earlier successes are skipped.
            if (info.getState() == WorkInfo.State.SUCCEEDED && before == 0) return null;
            // Later asks return the output of the FAILED request not yet returned. For example, on
            // the second ask before is 1 and infos holds one SUCCEEDED and one new FAILED entry,
            // and the FAILED one is returned. seen keeps ids across asks within one test, and
            // JUnit creates a fresh instance, so a fresh empty set, for each test.
            if (info.getState() == WorkInfo.State.FAILED && !seen.contains(info.getId())) {
                seen.add(info.getId());
                return info.getOutputData();
            }
        }
        // Reached when nothing matches, for example when a first ask failed; the message lists
        // every request found.
        throw new AssertionError(infos.toString());
    }

    private final java.util.Set<java.util.UUID> seen = new java.util.HashSet<>();

    @Test
    public void widgetRefreshSendsTheRequestThenWaitsThenStopsForTheDay() throws Exception {
        int id = widgets.createWidget(UsageAppWidgetProvider.class, R.layout.app_widget_conso_large_layout);

        assertNull(askFromWidget(id));
        SmsManager sms = SmsManager.getDefault();
        assertEquals("400", shadowOf(sms).getLastSentTextMessageParams().getDestinationAddress());
        // After one sent request the daily allowance reads 4; -1 would mean the preference was
        // never written.
        assertEquals(4, prefs.getInt(AskUsageWorker.PREF_COUNT_DAY_LEFT, -1));

        // Cleared so that the following assertNull shows the waiting ask sent no SMS.
        shadowOf(sms).clearLastSentTextMessageParams();
        // The wait is given as two-digit minutes starting with 0 and two-digit seconds, for
        // example "04 min, 58 sec".
        assertTrue(askFromWidget(id).getString("WAIT").matches("0\\d min, \\d\\d sec"));
        assertNull(shadowOf(sms).getLastSentTextMessageParams());

        // With the daily count forced to 0, the next ask fails with the max_attempt_by_day marker
        // instead of a wait time.
        prefs.edit().putInt(AskUsageWorker.PREF_COUNT_DAY_LEFT, 0).apply();
        assertEquals("max_attempt_by_day", askFromWidget(id).getString("WAIT"));
    }
}
