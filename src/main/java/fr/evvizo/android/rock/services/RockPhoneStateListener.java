/*
 * Receives telephony callbacks for one RockService and reads and writes that service's fields
 * directly (isOffHook, isWaitingTenSeconds, telephonyManager, lac, the operators and the times),
 * with no locking. Call-state changes track whether a call has just ended and open a ten-second
 * window after it. Cell-location and service-state changes each insert a temporary history entry
 * and, for operator 20815, call checkCellFree. Service-state changes also add the time since the
 * previous change to duration counters in shared preferences. When the operator changes from 20815
 * to 20801, they call manageReconnection unless one of several conditions suppresses it.
 */
package fr.evvizo.android.rock.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

class RockPhoneStateListener extends PhoneStateListener {
    /**
     * The owner whose state every callback mutates; several of its fields feed the reconnection
     * decision in onServiceStateChanged.
     */
    final RockService service;

    RockPhoneStateListener(RockService service) {
        this.service = service;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        RockService.LOG.debug("CALL STATE CHANGED " + state);
        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            RockService.LOG.debug("Phone is Currently in A call");
            service.isOffHook = true;
        } else {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                RockService.LOG.debug("Phone Is Riging");
                service.isOffHook = false;
            }
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (service.isOffHook) {
                    RockService.LOG.debug("end of call");
                    service.isOffHook = false;
                    service.isWaitingTenSeconds = true;
                    // The reset is posted to the main looper, so it runs on the main thread 10,000
                    // ms later, whatever thread delivered this callback.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            service.isWaitingTenSeconds = false;
                        }
                    }, (10 * 1000));
                }
                RockService.LOG.debug("phone is neither ringing nor in a call");
            }
        }
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        String currentOperator;
        if (service.telephonyManager == null)
            service.telephonyManager = (TelephonyManager) service.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        currentOperator = service.telephonyManager.getNetworkOperator();

        String localisation = "";
        if (location != null) {
            localisation = location.toString();
        }
        // Records a history entry for every change, with an empty message when location is null,
        // before the operator check.
        RockService.insertRockHistoricTemp(service, RockHistoric.DetectorType.CELL_LOCATION_CHANGED, localisation);
        if (currentOperator != null) {
            if (currentOperator.equals("20815")) {
                RockService.LOG.debug("[Cell Location Changed] " + location + " " + currentOperator);
                service.checkCellFree();
                return;
            }
        }
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        RockService.LOG.debug("ROCK SERVICE STATE CHANGED Service state = " + serviceState);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(service.getApplicationContext());

        // The time since the previous change is charged to the operator and type stored at that
        // change, then the new state is stored for the next call. If shared_duration_start was
        // never written it reads as now, so the first change charges no time.
        String lastSharedOperator = sharedPreferences.getString("shared_duration_last", null);
        int lastSharedType = sharedPreferences.getInt("shared_duration_last_type", 0);
        // Both times are stored on the service, so they are shared with other code that reads it.
        service.lastTime = System.currentTimeMillis();
        service.lastRequestTime = sharedPreferences.getLong("shared_duration_start", service.lastTime);

        // Each counter reads as 0 until it is first written.
        long counterFree = sharedPreferences.getLong("shared_prefs_duration_free", 0L);
        long counterOrange = sharedPreferences.getLong("shared_prefs_duration_orange", 0L);
        long counterNoNetwork = sharedPreferences.getLong("shared_prefs_duration_no_network", 0L);
        long counterOther = sharedPreferences.getLong("shared_prefs_duration_other", 0L);
        long counterWhiteZone = sharedPreferences.getLong("shared_prefs_duration_white_zone", 0L);
        long counterOrange2G = sharedPreferences.getLong("shared_prefs_duration_orange_2g", 0L);
        long counterOrange3G = sharedPreferences.getLong("shared_prefs_duration_orange_3g", 0L);
        long counterFree3G = sharedPreferences.getLong("shared_prefs_duration_free_3g", 0L);
        long counterFree4G = sharedPreferences.getLong("shared_prefs_duration_free_4g", 0L);
        long counterFreeFemto = sharedPreferences.getLong("shared_prefs_duration_free_femto", 0L);

        // Example: the previous change stored 1,000,000 and now is 1,060,000, so 60,000 ms (60 s)
        // is charged to the previous state.
        long delay = service.lastTime - service.lastRequestTime;

        RockService.LOG.debug("[ Update lastShared=" + lastSharedOperator + ", lastSharedType=" + lastSharedType + ", delay (ms) =  " + delay + " en s : " + delay / 1000 + " ]");

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Reset before the branches, so the next call measures from this change whatever state is
        // stored below.
        editor.putLong("shared_duration_start", service.lastTime);

        // Network categories: 0 unknown, 1 femto, 2 2G, 3 3G, 4 4G
        if (lastSharedOperator != null) {
            // For 20815, the delay goes to a type-specific counter for types 1, 3 and 4, while
            // types 0 and 2 only log. The total free counter always gets the delay, e.g. type 3
            // with 60,000 ms adds 60,000 to both free_3g and free.
            if (lastSharedOperator.compareTo("20815") == 0) {
                switch (lastSharedType) {
                    case 2:
                        RockService.LOG.debug("Bug Free 2G !");
                        break;
                    case 3:
                        RockService.LOG.debug("Free 3G!");
                        editor.putLong("shared_prefs_duration_free_3g", counterFree3G + delay);
                        break;
                    case 1:
                        RockService.LOG.debug("Free FemTo!");
                        editor.putLong("shared_prefs_duration_free_femto", counterFreeFemto + delay);
                        break;
                    case 4:
                        RockService.LOG.debug("Free 4G!");
                        editor.putLong("shared_prefs_duration_free_4g", counterFree4G + delay);
                        break;
                    case 0:
                        RockService.LOG.debug("Unknown Free !");
                        break;
                    default:
                        break;
                }
                editor.putLong("shared_prefs_duration_free", counterFree + delay);
            } else if (lastSharedOperator.compareTo("20801") == 0) {
                // For 20801, only types 2 and 3 have their own counter, while types 4, 1 and 0
                // only log. The total orange counter always gets the delay.
                switch (lastSharedType) {
                    case 2:
                        RockService.LOG.debug("Orange 2G !");
                        editor.putLong("shared_prefs_duration_orange_2g", counterOrange2G + delay);
                        break;
                    case 3:
                        RockService.LOG.debug("Orange 3G!");
                        editor.putLong("shared_prefs_duration_orange_3g", counterOrange3G + delay);
                        break;
                    case 4:
                        RockService.LOG.debug("Bug Orange 4G!");
                        break;
                    case 1:
                        RockService.LOG.debug("Bug Orange FemTo!");
                        break;
                    case 0:
                        RockService.LOG.debug("Unknown Orange !");
                        break;
                    default:
                        break;
                }
                editor.putLong("shared_prefs_duration_orange", counterOrange + delay);
            } else if (lastSharedOperator.compareTo("20802") == 0) {
                RockService.LOG.debug("Zone blanche !");
                editor.putLong("shared_prefs_duration_white_zone", counterWhiteZone + delay);
            } else {
                RockService.LOG.debug("Other !");
                editor.putLong("shared_prefs_duration_other", counterOther + delay);
            }
        } else {
            // A null stored operator means the previous state was out of service, so the delay
            // counts as time with no network.
            RockService.LOG.debug("Operator is null !");
            editor.putLong("shared_prefs_duration_no_network", counterNoNetwork + delay);
        }


        String newOperator = serviceState.getOperatorNumeric();
        int networkType = service.getNetworkCategory();

        // Out of service with 20802, only the operator is stored, and the previous type stays. Any
        // other out-of-service state stores a null operator and type 0 (NETWORK_TYPE_UNKNOWN), so
        // the next delay lands in no_network.
        if (serviceState.getState() != ServiceState.STATE_IN_SERVICE) {
            if (newOperator != null && newOperator.compareTo("20802") == 0) {
                // White zone
                editor.putString("shared_duration_last", newOperator);
            } else {
                editor.putString("shared_duration_last", null);
                editor.putInt("shared_duration_last_type", TelephonyManager.NETWORK_TYPE_UNKNOWN);
            }
        } else {
            // In service with a null operator, neither key changes, so the next delay is charged
            // again to the previously stored state.
            if (newOperator != null) {
                RockService.LOG.debug("In Service operator=" + newOperator + ", my networkType= " + networkType + ", telephonyManager.getNetworkType() " + service.telephonyManager.getNetworkType());
                if (newOperator.compareTo("20815") == 0) {
                    // lac is read only after checkCellFree has run. When it is 3981, 3982 or 3983,
                    // type 1 is stored, so the next delay for 20815 goes to free_femto.
                    service.checkCellFree();
                    if (service.lac == 3981 || service.lac == 3982 || service.lac == 3983) {
                        RockService.LOG.debug("Free FEMTO !");
                        networkType = 1;
                    }
                }
                editor.putString("shared_duration_last", newOperator);
                editor.putInt("shared_duration_last_type", networkType);
            }
        }

        // One commit writes the counters and the new stored state together, so the next callback
        // sees both.
        editor.commit();


        // Every service-state change is recorded, in service or not, after the preferences are
        // committed.
        RockService.insertRockHistoricTemp(service, RockHistoric.DetectorType.SERVICE_STATE_CHANGED, serviceState.toString());

        if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
            if (serviceState.getOperatorNumeric() != null) {
                // Read before setSwitchedToAeroplaneMode below overwrites it, so it reflects the
                // state stored at the previous in-service callback.
                boolean isPreviousStateAeroplaneEnabled = service.isSwitchedToAeroplaneMode();
                RockService.LOG.debug("isPreviousStateAeroplaneEnabled()=" + isPreviousStateAeroplaneEnabled);
                service.newOperator = serviceState.getOperatorNumeric();
                service.oldOperator = service.getOldOperator();
                RockService.LOG.debug("onServiceStateChanged=" + serviceState + " newOperator=" + service.newOperator + "," + "oldOperator=" + service.oldOperator);
                if (service.oldOperator.equals(service.newOperator)) {
                    RockService.LOG.debug("same operator, newOperator=" + service.newOperator + " ,oldOperator =" + service.oldOperator);
                } else {
                    boolean isManual = serviceState.getIsManualSelection();
                    // Reads -1 when the setting is absent, and -1 never matches the value 1
                    // checked below.
                    int preferredNetworkMode = Settings.Secure.getInt(service.getContentResolver(), "preferred_network_mode", -1);

                    RockService.LOG.debug(service.oldOperator + "->" + service.newOperator + "," + "2G only enabled: " + preferredNetworkMode + ", isManual=" + isManual + ", isOffHook=" +
                            service.isOffHook + ", isPreviousStateAeroplaneEnabled=" + isPreviousStateAeroplaneEnabled + ", isWaitingTenSeconds=" + service.isWaitingTenSeconds);

                    // Only a change from 20815 to 20801 can reach manageReconnection, and
                    // skipControl bypasses all five checks. Every other operator change goes to
                    // logOperatorMismatch.
                    if (service.oldOperator.compareTo("20815") == 0 && service.newOperator.compareTo("20801") == 0) {
                        if (service.skipControl) {
                            RockService.manageReconnection(service);
                        } else {
                            // If 2G only, ignore reconnection
                            // If isManual, ignore reconnection
                            // If isOffHook, ignore reconnection
                            // If isPreviousStateAeroplaneEnabled, ignore reconnection
                            if (isManual || preferredNetworkMode == 1 || service.isOffHook || isPreviousStateAeroplaneEnabled || service.isWaitingTenSeconds) {
                                RockService.LOG.debug("KO, 20815->20801 but... 2G only enabled: " + preferredNetworkMode + " OR isManual=" + isManual + " OR isOffHook=" + service.isOffHook + " OR isPreviousStateAeroplaneEnabled=" + isPreviousStateAeroplaneEnabled + ", isWaitingTenSeconds=" + service.isWaitingTenSeconds);
                            } else {
                                RockService.LOG.debug("OK, 20815->20801");
                                RockService.manageReconnection(service);
                            }
                        }
                    } else {
                        RockService.logOperatorMismatch(service);
                    }
                }
                // Runs after every in-service callback with an operator, even when it is
                // unchanged. For example, a 20815 callback followed by a 20801 one is seen as a
                // change on the second.
                service.setOldOperator(service.newOperator);
                boolean isAeroplaneEnabled = service.isAeroplaneEnabled(service.context);
                service.setSwitchedToAeroplaneMode(isAeroplaneEnabled);
            }
        }
    }
}
