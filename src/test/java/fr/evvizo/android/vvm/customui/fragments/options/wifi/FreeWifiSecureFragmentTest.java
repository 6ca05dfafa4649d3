/*
 * Robolectric tests of the Wi-Fi sub-screen, hosted alone in OptionsTestHost. Pressing configure
 * must add an EAP-SIM network suggestion through WifiManager, and refreshes must not leave
 * scan-result receivers registered. Each test ends with closeAll, so its host activity is
 * destroyed.
 */
package fr.evvizo.android.vvm.customui.fragments.options.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fr.evvizo.android.vvm.customui.fragments.options.OptionsTestHost;
import it.iliad.android.vvm.R;

@RunWith(RobolectricTestRunner.class)
public class FreeWifiSecureFragmentTest {

    /** API 29+: configure adds an EAP-SIM network suggestion for FreeWifi_secure. */
    @Test
    public void configureSuggestsEapSimNetwork() {
        OptionsTestHost host = OptionsTestHost.show(new FreeWifiSecureFragment());
        host.findViewById(R.id.buttonConfigure).performClick();

        WifiManager wm = host.getApplicationContext().getSystemService(WifiManager.class);
        // Reads the first suggestion; the configure click is expected to have added it.
        WifiNetworkSuggestion suggestion = wm.getNetworkSuggestions().get(0);
        assertEquals("FreeWifi_secure", suggestion.getSsid());
        assertEquals(WifiEnterpriseConfig.Eap.SIM, suggestion.getEnterpriseConfig().getEapMethod());
        OptionsTestHost.closeAll();
    }

    /** API 29+: each refresh (view created, connectivity change) scans; no scan listener stays once its results came. */
    @Test
    public void scanListenersGoOnceTheirResultsCame() {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the shadow one scan result to report when a scan is requested.
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(new ScanResult()));
        OptionsTestHost.show(new FreeWifiSecureFragment());
        // Triggers a second refresh on top of the one made when the view was created.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, no receiver for scan results may remain from either refresh.
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
        OptionsTestHost.closeAll();
    }
}
