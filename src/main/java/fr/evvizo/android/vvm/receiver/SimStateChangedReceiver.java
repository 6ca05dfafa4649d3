/*
 * When a SIM-state broadcast reports the SIM as loaded, this receiver checks the SIM with
 * SimOperatorTest. If an account store exists, it then compares the subscriber ID with the one
 * saved in default shared preferences. When the SIM has changed, it saves the new ID. Unless no
 * SIM had been saved before, it also resets the stored SMS timestamps and the last PDU.
 */
package fr.evvizo.android.vvm.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import app.log.AppLogger;

import fr.evvizo.android.vvm.customui.launchscreens.TestReport;
import fr.evvizo.android.vvm.customui.launchscreens.devicechecks.SimOperatorTest;
import fr.evvizo.android.vvm.dependency.DependencyResolver;

@Deprecated
public class SimStateChangedReceiver extends BroadcastReceiver {

    private static final AppLogger LOG = AppLogger.forClass(SimStateChangedReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The state comes from the "ss" extra. The compareTo check below is an exact,
        // case-sensitive match on LOADED, so every other state is ignored.
        String simState = intent.getExtras().getString("ss");
        LOG.debug("=== onReceive SIM STATE CHANGED ? simState="+simState+" tm="+tm.getSimState());
        if (simState.compareTo("LOADED") == 0) {
            SimOperatorTest test = new SimOperatorTest(context);
            TestReport.TestStatus status = test.getStatus();
            // Only an OK status from the operator check goes on; any other status ends the handler
            // without writing anything.
            if (status == TestReport.TestStatus.OK) {
                if (DependencyResolver.getInstance().getAccountStore() != null) {
                    LOG.debug("mAccountStore isn't null");
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String lastSeenSim = prefs.getString("last_seen_sim", "");
                    String currentSim = tm.getSubscriberId();
                    // A null subscriber ID always counts as a change. Example: if the saved ID is
                    // "A" and the current one is "B", the code stores "B" and clears the SMS
                    // state.
                    if (currentSim == null || !currentSim.equals(lastSeenSim)) {
                        try {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("last_seen_sim", currentSim == null ? "null" : currentSim);
                            // An empty saved value means no SIM was recorded yet, so the first SIM
                            // only records its ID and leaves the SMS timestamps alone.
                            if (!lastSeenSim.equals("")) {
                                editor.putLong("last_received_sms_ts", 0);
                                editor.putLong("last_sms_ts", 0);
                                editor.putString("last_sms_pdu", "");
                            }
                            // commit writes synchronously, so the new ID is saved before the
                            // receiver returns.
                            editor.commit();
                        } catch (Exception e) {
                            LOG.error(e.getMessage(), e);
                        }
                    }
                } else {
                    LOG.info("mAccountStore is null");
                }
            }
        }
    }
}
