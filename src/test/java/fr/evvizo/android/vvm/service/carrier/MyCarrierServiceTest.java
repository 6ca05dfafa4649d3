/*
 * One Robolectric test resolves the carrier service action within the app's own package. It checks
 * that the action reaches MyCarrierService, that binding needs BIND_CARRIER_SERVICES, and that
 * onLoadConfig on a created service returns null when given null.
 */
package fr.evvizo.android.vvm.service.carrier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyCarrierServiceTest {

    @Test
    public void boundByTheCarrierActionAndLeavesTheConfigAsIs() {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(
                new Intent("android.service.carrier.CarrierService").setPackage(app.getPackageName()), 0);
        assertEquals(MyCarrierService.class.getName(), info.serviceInfo.name);
        assertEquals(Manifest.permission.BIND_CARRIER_SERVICES, info.serviceInfo.permission);
        // A null result means the service supplies no values of its own, which leaves the config
        // as it is.
        assertNull(Robolectric.buildService(MyCarrierService.class).create().get().onLoadConfig(null));
    }
}
