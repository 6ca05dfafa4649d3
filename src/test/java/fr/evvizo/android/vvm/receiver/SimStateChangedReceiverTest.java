/*
 * One Robolectric test sends SIM state broadcasts and checks how the receiver keeps track of the
 * last seen SIM in the default shared preferences. The simState helper sets the subscriber ID,
 * broadcasts SIM_STATE_CHANGED with the state in the ss extra, and idles the main looper so the
 * receiver has run before the preferences are read. Only LOADED has an effect: the first one just
 * records the SIM. A later LOADED with a different ID records the new SIM and also clears the
 * stored report and its two timestamps.
 */
package fr.evvizo.android.vvm.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;

@RunWith(RobolectricTestRunner.class)
public class SimStateChangedReceiverTest {

    private void simState(Application app, String state, String subscriberId) {
        // The ID is set before the broadcast, because the receiver stores the value it finds while
        // handling it.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(subscriberId);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anotherLoadedSimResetsTheUsageMarkers() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The markers start non-empty so the reset can be seen: the report becomes an empty string
        // and both timestamps become 0.
        prefs.edit().putString("last_sms_pdu", "01AB").putLong("last_received_sms_ts", 5).putLong("last_sms_ts", 6).apply();

        // the first SIM seen is only recorded
        simState(app, "LOADED", "208150000000001");
        assertEquals("208150000000001", prefs.getString("last_seen_sim", null));
        assertEquals("01AB", prefs.getString("last_sms_pdu", null));

        // a state other than LOADED is ignored
        simState(app, "ABSENT", "208150000000002");
        assertEquals("208150000000001", prefs.getString("last_seen_sim", null));

        simState(app, "LOADED", "208150000000002");
        assertEquals("208150000000002", prefs.getString("last_seen_sim", null));
        assertEquals("", prefs.getString("last_sms_pdu", null));
        // With -1 as the default, a missing key fails the check, so 0 shows the key was written.
        assertEquals(0, prefs.getLong("last_received_sms_ts", -1));
        assertEquals(0, prefs.getLong("last_sms_ts", -1));
    }
}
