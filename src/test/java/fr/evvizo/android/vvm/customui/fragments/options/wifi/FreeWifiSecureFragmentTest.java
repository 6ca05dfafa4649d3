package fr.evvizo.android.vvm.customui.fragments.options.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        WifiNetworkSuggestion suggestion = wm.getNetworkSuggestions().get(0);
        assertEquals("FreeWifi_secure", suggestion.getSsid());
        assertEquals(WifiEnterpriseConfig.Eap.SIM, suggestion.getEnterpriseConfig().getEapMethod());
        OptionsTestHost.closeAll();
    }
}
