/*
 * Reports whether the app holds carrier privileges through TelephonyManager, answering false on
 * API levels below 22.
 */
package fr.evvizo.android.vvm.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.log.AppLogger;

public class CarrierPrivilegeChecker {
    private static final AppLogger log = AppLogger.forClass(CarrierPrivilegeChecker.class);
    public static final int INVALID_ID = 0;

    /**
     * Checks if the telephony manager has carrier privilege.
     * @param context call context
     */
    public static boolean hasCarrierPrivileges(Context context) {
        boolean hasCarrierPrivileges = false;
        // TelephonyManager.hasCarrierPrivileges exists only from API 22, so older devices keep the
        // default false, which is also logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            hasCarrierPrivileges = telephonyManager.hasCarrierPrivileges();
        }
        log.debug("hasCarrierPrivileges = " + hasCarrierPrivileges);
        return hasCarrierPrivileges;
    }
}
