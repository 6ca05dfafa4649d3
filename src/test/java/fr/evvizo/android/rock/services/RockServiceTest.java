/*
 * Drives RockService through Robolectric's shadow TelephonyManager and then checks what it stored:
 * the duration counters and last-state values in the default shared preferences, the row counts of
 * the rock, temp and history tables, and the scheduling flag and alarm. setUp creates the service
 * fresh for each test, and tearDown destroys it. Elapsed time is faked by moving the stored start
 * of the current period back with goBack, and assertAbout accepts a few seconds of real run time
 * on top. A rock row is expected only for a 20815 to 20801 switch that no guard blocks.
 */
package fr.evvizo.android.rock.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;


import fr.evvizo.android.rock.dao.RockContentProvider;
import fr.evvizo.android.rock.dao.RockSchema;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;

/** The monitor: telephony changes driven into RockService's listener. */
@RunWith(RobolectricTestRunner.class)
public class RockServiceTest {
    Application app;
    ShadowTelephonyManager telephony;
    ServiceController<RockService> service;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // The permissions are granted before buildService().create(), so the service already has
        // them when it is created.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        service = Robolectric.buildService(RockService.class).create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    static ServiceState state(String operator, boolean manual) {
        ServiceState serviceState = new ServiceState();
        serviceState.setState(ServiceState.STATE_IN_SERVICE);
        serviceState.setOperatorName(operator, operator, operator);
        serviceState.setIsManualSelection(manual);
        return serviceState;
    }

    /** The listener times with the wall clock: the last change is moved back as if that much time had passed. */
    void goBack(long ms) {
        // Subtracts ms from the stored start, so the next change measures that much more. Example:
        // with start T, goBack(60000) stores T - 60000, and the next change reads at least 60000.
        // With no start stored, the result is -ms.
        prefs.edit().putLong("shared_duration_start", prefs.getLong("shared_duration_start", 0) - ms).commit();
    }

    static void assertAbout(long expected, long actual) {
        // Passes when actual lies in [expected, expected + 5000). Example: expected 60000 accepts
        // 60000 to 64999, which allows for the wall-clock time the test itself takes.
        assertTrue(actual + " ~ " + expected, actual >= expected && actual < expected + 5000);
    }

    static int count(Application app, android.net.Uri uri) {
        // ROCK_URI is queried with the rock columns, and every other URI (temp and history) with
        // the history columns; the cursor is closed after counting.
        Cursor cursor = app.getContentResolver().query(uri, uri.equals(RockContentProvider.ROCK_URI) ? RockSchema.ROCK_COLUMNS : RockSchema.HISTORY_COLUMNS, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Service and cell changes: time per operator and type, temp history, then the 20815->20801 switch makes a rock. */
    @Test
    public void switchFromFreeToOrangeRecordsRockWithHistoryAndDurations() {
        assertTrue(RockService.isRunning());
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        telephony.setServiceState(state("20815", false));
        goBack(60000);
        // The cell change after goBack is logged as a change. It adds temp rows but no rock, which
        // gives the baseline used below.
        telephony.setCellLocation(new GsmCellLocation());
        assertEquals(0, count(app, RockContentProvider.ROCK_URI));
        int temp = count(app, RockContentProvider.TEMP_URI);
        assertTrue(temp >= 2);

        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        // The switch to 20801 ends the 60 s Free LTE period and records the rock.
        telephony.setServiceState(state("20801", false));

        assertAbout(60000, prefs.getLong("shared_prefs_duration_free_4g", 0));
        assertAbout(60000, prefs.getLong("shared_prefs_duration_free", 0));
        // the first change after install has no earlier one to time from
        assertAbout(0, prefs.getLong("shared_prefs_duration_no_network", 0));
        assertEquals("20801", prefs.getString("shared_duration_last", null));
        assertEquals(3, prefs.getInt("shared_duration_last_type", 0));
        assertEquals(1, count(app, RockContentProvider.ROCK_URI));
        assertEquals(0, count(app, RockContentProvider.TEMP_URI));
        // The temp rows move to history, and one more row is added, so temp drops to 0.
        assertEquals(temp + 1, count(app, RockContentProvider.HISTORY_URI));
        assertTrue(prefs.getBoolean("alreadyScheduleData", false));
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    /** The switch is left alone in a call, within 10 s after one, when manual, in 2G only or after aeroplane mode; other changes only logged. */
    @Test
    public void switchIsIgnoredUnderEachGuard() {
        telephony.setServiceState(state("20815", false));
        // The first switch happens during a call, and the switch back happens while still
        // off-hook.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        telephony.setServiceState(state("20801", false));
        telephony.setServiceState(state("20815", false));
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // This switch comes right after the call ends, inside the 10 s window; the looper is then
        // idled past that window.
        telephony.setServiceState(state("20801", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Both states use manual network selection.
        telephony.setServiceState(state("20815", true));
        telephony.setServiceState(state("20801", true));
        // The preferred network mode write here blocks the next switch; writing 9 afterwards lifts
        // that guard.
        Settings.Secure.putInt(app.getContentResolver(), "preferred_network_mode", 1);
        telephony.setServiceState(state("20815", false));
        telephony.setServiceState(state("20801", false));
        Settings.Secure.putInt(app.getContentResolver(), "preferred_network_mode", 9);
        telephony.setServiceState(state("20815", false));
        // The state change arrives with aeroplane mode on, and the following switch to 20801 comes
        // after it is turned off.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        telephony.setServiceState(state("20815", false));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        telephony.setServiceState(state("20801", false));
        // 20820 is a change that is only logged.
        telephony.setServiceState(state("20820", false));
        assertEquals(0, count(app, RockContentProvider.ROCK_URI));
        assertFalse(prefs.getBoolean("alreadyScheduleData", false));

        telephony.setServiceState(state("20815", false));
        // With every guard cleared, a plain switch records exactly one rock, so the zero above
        // comes from the guards and not from a path that never records.
        telephony.setServiceState(state("20801", false));
        assertEquals(1, count(app, RockContentProvider.ROCK_URI));
    }

    /** Femto LACs 3981-3983 on Free charge the femto counter; 20802 out of service charges the white zone. */
    @Test
    public void femtoAndWhiteZoneTimeGoToTheirCounters() {
        GsmCellLocation femto = new GsmCellLocation();
        // LAC 3982 falls in the femto range the test names, so the Free time that follows is
        // charged to the femto counter.
        femto.setLacAndCid(3982, 7);
        telephony.setCellLocation(femto);
        telephony.setServiceState(state("20815", false));
        goBack(5000);
        ServiceState whiteZone = state("20802", false);
        // An out-of-service 20802 state starts the white-zone period, and the return to 20815
        // closes it after the 7000 ms goBack.
        whiteZone.setState(ServiceState.STATE_OUT_OF_SERVICE);
        telephony.setServiceState(whiteZone);
        goBack(7000);
        telephony.setServiceState(state("20815", false));
        assertAbout(5000, prefs.getLong("shared_prefs_duration_free_femto", 0));
        assertAbout(7000, prefs.getLong("shared_prefs_duration_white_zone", 0));
    }
}
