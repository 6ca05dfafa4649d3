/*
 * Carrier service that only logs each configuration request: the carrier identifier goes to the
 * debug logger and a fixed line goes to the file logger.
 */
package fr.evvizo.android.vvm.service.carrier;

import android.os.PersistableBundle;
import android.service.carrier.CarrierIdentifier;
import android.service.carrier.CarrierService;

import app.log.AppLogger;

import fr.evvizo.android.vvm.util.FileLogger;

public class MyCarrierService extends CarrierService {
    private static final AppLogger LOG = AppLogger.forClass(MyCarrierService.class);
    private static final FileLogger APP_LOG = FileLogger.forClass(MyCarrierService.class);

    public MyCarrierService() {
        super();
    }

    @Override
    public PersistableBundle onLoadConfig(CarrierIdentifier id) {
        LOG.debug("CarrierIdentifier ="+ id);
        APP_LOG.debug("onLoadConfig !!!");
        // Returning null supplies no carrier configuration values for the given carrier.
        return null;
    }
}
