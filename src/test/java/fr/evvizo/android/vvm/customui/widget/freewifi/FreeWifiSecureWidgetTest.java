package fr.evvizo.android.vvm.customui.widget.freewifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import it.iliad.android.vvm.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FreeWifiSecureWidgetTest.CountingWifiManager.class)
public class FreeWifiSecureWidgetTest {

    /** Robolectric's WifiManager does nothing on disconnect(): count the calls. */
    @Implements(WifiManager.class)
    public static class CountingWifiManager extends ShadowWifiManager {
        static int disconnects;

        @Implementation
        protected boolean disconnect() {
            disconnects++;
            return true;
        }
    }

    /**
     * Tap ON: the EAP-SIM network is added and joined. The network receiver (registered when the
     * first widget is placed, onEnabled) sees the link, so the next update offers OFF, and that tap
     * disconnects. Updates alone never disconnect.
     */
    @Test
    public void connectsThenDisconnects() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("208150000000001");
        WifiManager wm = app.getSystemService(WifiManager.class);
        CountingWifiManager.disconnects = 0;
        int id = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(FreeWifiSecureAppWidgetProvider.class, R.layout.freewifisecure_appwidget_new);
        TextView label = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.switchFreeWifiSecure);
        assertEquals("ON", label.getText().toString());

        label.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1208150000000001@wlan.mnc015.mcc208.3gppnetwork.org",
                wm.getConfiguredNetworks().get(0).enterpriseConfig.getIdentity());
        assertTrue(wm.getConnectionInfo().getSSID().contains("FreeWifi_secure"));

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // the home screen hands the update to this provider only (Robolectric gives it to every widget provider)
        new FreeWifiSecureAppWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        label = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.switchFreeWifiSecure);
        assertEquals("OFF", label.getText().toString());
        assertEquals(1, CountingWifiManager.disconnects); // the CONNECT path's own disconnect only

        label.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, CountingWifiManager.disconnects);
    }
}
