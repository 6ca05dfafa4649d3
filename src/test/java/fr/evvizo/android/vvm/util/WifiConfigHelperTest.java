/*
 * Checks that saving an EAP-SIM Wi-Fi configuration with no IMSI available reports failure and
 * leaves WifiManager's list of configured networks empty.
 */
package fr.evvizo.android.vvm.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiConfigHelperTest {

    /** Without an IMSI nothing is added (no "1null@..." identity). */
    @Test
    public void noImsiAddsNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted so that the helper can get as far as reading the IMSI; the case under test is an
        // absent IMSI, not a refused permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        assertFalse(new WifiConfigHelper().saveEapSimConfig(app, 2));
        assertTrue(app.getSystemService(WifiManager.class).getConfiguredNetworks().isEmpty());
    }
}
