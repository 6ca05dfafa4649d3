/*
 * Builds one stored rock with its history by driving RockService through telephony changes. It
 * then fires the alarm that the reconnection set, and checks what reaches a local HTTP receiver
 * and what is left in the content provider. setUp sends uploads to the receiver by storing its
 * url() under the rock server URL preference. It also runs AsyncTask work inline, so the upload
 * and its deletes finish inside the alarm dispatch. setUp then destroys the service and clears
 * started services. That way the started-service check in fireAlarm only sees the start caused by
 * the alarm.
 */
package fr.evvizo.android.rock.services;

import static fr.evvizo.android.rock.services.RockServiceTest.count;
import static fr.evvizo.android.rock.services.RockServiceTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import fr.evvizo.android.rock.dao.RockContentProvider;
import host.rock.RockUploadReceiver;
import it.iliad.android.vvm.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.concurrent.TimeUnit;

/** The rock alarm: RockBroadcastReceiver sends the rocks through RockToServerTask to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RockUploadTest {
    Application app;
    SharedPreferences prefs;
    RockUploadReceiver server;
    ServiceController<RockService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        server = new RockUploadReceiver(0);
        prefs.edit().putString(app.getString(R.string.prefkey_rock_server_url), server.url()).commit();
        // Without an inline executor, the upload task would stay queued and the row counts below
        // would be read before it ran.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A reconnection with 20 history entries before it: one rock, alarm set
        service = Robolectric.buildService(RockService.class).create();
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setServiceState(state("20815", false));
        // Each setCellLocation notifies the running service. Together with the two service-state
        // changes, this loop builds the history rows the rock later carries.
        for (int i = 0; i < 18; i++) {
            telephony.setCellLocation(new GsmCellLocation());
        }
        // The change from 20815 to 20801 is the reconnection that creates the rock and schedules
        // the alarm. The first test later looks for 20801 in the uploaded histories.
        telephony.setServiceState(state("20801", false));
        service.destroy();
        // The service start from setUp is cleared here, so getNextStartedService in fireAlarm can
        // only return the one triggered by the alarm.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void fireAlarm() throws Exception {
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // The pending alarm's PendingIntent is sent directly rather than by advancing a clock.
        // Idling the main looper then delivers the broadcast to its receiver.
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void alarmSendsEachRockWithItsLast15Histories() throws Exception {
        fireAlarm();
        // Waits up to 10 s for one request body. The body is a JSON array with one object per
        // rock.
        JSONArray rocks = new JSONArray(server.bodies.poll(10, TimeUnit.SECONDS));
        assertEquals(1, rocks.length());
        JSONObject rock = rocks.getJSONObject(0);
        // values keeps all 21 entries, while histories is cut to the 15 most recent.
        assertEquals(21, rock.getJSONArray("values").length());
        JSONArray histories = rock.getJSONArray("histories");
        assertEquals(15, histories.length());
        // the most recent entries: the switch to 20801 is among them
        String last = histories.getJSONObject(0).getString("message") + histories.getJSONObject(14).getString("message");
        assertTrue(last.contains("20801"));
        assertEquals(0, count(app, RockContentProvider.ROCK_URI));
        assertEquals(0, count(app, RockContentProvider.HISTORY_URI));
        // Read with default true, so the assertion passes only if the flag was actually written as
        // false.
        assertFalse(prefs.getBoolean("alreadyScheduleData", true));
    }

    @Test
    public void failedUploadKeepsTheRows() throws Exception {
        // With the receiver stopped, the connection fails, which is the failed-upload case.
        server.stop();
        fireAlarm();
        // poll without a timeout returns at once: no body was received.
        assertNull(server.bodies.poll());
        assertEquals(1, count(app, RockContentProvider.ROCK_URI));
        // Both tables keep all their rows for a later alarm, yet the schedule flag is still
        // cleared.
        assertEquals(21, count(app, RockContentProvider.HISTORY_URI));
        assertFalse(prefs.getBoolean("alreadyScheduleData", true));
    }

    @Test
    public void alarmWithNoRockSendsNothing() throws Exception {
        app.getContentResolver().delete(RockContentProvider.ROCK_URI, null, null);
        fireAlarm();
        // The history rows remain but there is no rock to send. The one-second wait gives any
        // stray request time to arrive.
        assertNull(server.bodies.poll(1, TimeUnit.SECONDS));
        assertFalse(prefs.getBoolean("alreadyScheduleData", true));
    }
}
