package fr.evvizo.android.vvm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiConfigHelperTest {

    /** The saved network is EAP-SIM with the identity built from the IMSI, enabled and joined. */
    @Test
    public void savesEapSimNetworkWithImsiIdentity() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId("208150000000001");
        WifiManager wm = app.getSystemService(WifiManager.class);

        assertTrue(new WifiConfigHelper().saveEapSimConfig(app, 2));

        WifiConfiguration config = wm.getConfiguredNetworks().get(0);
        assertEquals("\"FreeWifi_secure\"", config.SSID);
        assertEquals(WifiEnterpriseConfig.Eap.SIM, config.enterpriseConfig.getEapMethod());
        assertEquals("1208150000000001@wlan.mnc015.mcc208.3gppnetwork.org", config.enterpriseConfig.getIdentity());
        assertTrue(wm.getConnectionInfo().getSSID().contains("FreeWifi_secure"));
    }

    /** Without an IMSI nothing is added (no "1null@..." identity). */
    @Test
    public void noImsiAddsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        assertFalse(new WifiConfigHelper().saveEapSimConfig(app, 2));
        assertTrue(app.getSystemService(WifiManager.class).getConfiguredNetworks().isEmpty());
    }
}
