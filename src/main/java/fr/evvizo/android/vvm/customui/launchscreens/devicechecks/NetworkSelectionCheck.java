package fr.evvizo.android.vvm.customui.launchscreens.devicechecks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AlertDialog;

import app.log.AppLogger;

import fr.evvizo.android.vvm.customui.launchscreens.TestReport;

import it.iliad.android.vvm.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NetworkSelectionCheck implements TestReport {
    private static final AppLogger log = AppLogger.forClass(NetworkSelectionCheck.class);

    private TelephonyManager telephonyManager = null;

    ServiceStateListener stateListener = null;

    /**
     * 0 while no service state has arrived, -1 for manual selection, 1 for automatic. Written by
     * the listener callback and read by getStatus.
     */
    private int manualSelection = 0;

    Context context;

    @Override
    public int getTestStringId() {
        return R.string.fl_mobile_network_selection;
    }

    public NetworkSelectionCheck(Context context) {
        this.context = context;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        stateListener = new ServiceStateListener();
    }

    @Override
    public AlertDialog getInformationDialog() {
        com.google.android.material.dialog.MaterialAlertDialogBuilder informationDialogBuilder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(context);
        informationDialogBuilder.setTitle(R.string.fl_mobile_network_selection);
        informationDialogBuilder.setMessage(context.getString(R.string.dialog_manualselection_msg));

        informationDialogBuilder.setNegativeButton(context.getString(R.string.dialog_button_understood), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The second button opens the manual selection dialog before closing this one.
        informationDialogBuilder.setPositiveButton(context.getString(R.string.dialog_button_correct), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showManualSelectionDialog(NetworkSelectionCheck.this);
                dialog.dismiss();
            }
        });

        return informationDialogBuilder.create();

    }


    /**
     * Static, but takes the check so the dialog can use its context and hand it to
     * OperatorSettingsListener.
     */
    static void showManualSelectionDialog(final NetworkSelectionCheck networkSelectionCheck) {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(networkSelectionCheck.context);
        builder.setTitle(R.string.dialog_manualselection_title);
        builder.setMessage(networkSelectionCheck.context.getString(R.string.dialog_manualselection2_msg));

        builder.setPositiveButton(networkSelectionCheck.context.getString(R.string.dialog_button_continue), new OperatorSettingsListener(networkSelectionCheck));

        builder.create().show();

    }

    public TestReport.TestAdvice getAdvice() {
        return TestReport.TestAdvice.GO;
    }

    /**
     * Waits up to 10 seconds for a service state update and reports OK
     * when the network operator is selected automatically.
     */
    @Override
    public TestReport.TestStatus getStatus() {
        boolean result = false;
        manualSelection = 0;
        boolean wentOkay = false;
        // A fresh latch for each call, since a latch counts down only once.
        stateListener.latch = new CountDownLatch(1);

        // the listener waits for a service state change and this call is blocking
        // until the state has been received or a timeout has been reached.
        // the listener updates manualSelection in the onServiceStateChanged method

        telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_SERVICE_STATE);

        try {
            // if we run onServiceStateChanged, the state listener count will be decremented to 0, if not we will
            // timeout after 10 seconds and the false value will be returned
            wentOkay = stateListener.awaitStateChange();
        } catch (InterruptedException ire) {
            log.info("Broadcast receiver waiting for freePhoneStateListener interrupted. " + ire.getMessage());
            if (result) {
                return TestReport.TestStatus.OK;
            } else {
                return TestReport.TestStatus.KO_NON_BLOCKING;
            }
        } finally {
            // Also after a timeout or an interruption, when no update unregistered it.
            telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
        }

        // OK only when a state arrived within the timeout and reported automatic selection. A
        // timeout leaves manualSelection at 0 and gives KO_NON_BLOCKING.
        if (wentOkay && manualSelection == 1) {
            result = true;
        } else {
            result = false;
        }
        if (result) {
            return TestReport.TestStatus.OK;
        } else {
            return TestReport.TestStatus.KO_NON_BLOCKING;
        }
    }

    @Override
    public ProgressDialog getDialog() {
        return null;
    }

    /**
     * A phone state listener that records whether the network is selected manually.
     */
    private class ServiceStateListener extends PhoneStateListener {
        /**
         * Count of one: the first service state callback releases the waiting getStatus call.
         */
        private CountDownLatch latch = new CountDownLatch(1);

        public boolean awaitStateChange() throws InterruptedException {
            // Returns false if no callback arrived within 10 seconds.
            return latch.await(10, TimeUnit.SECONDS);
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);

            if (telephonyManager != null && stateListener != null) {
                // Unregisters after the first update so later service state changes do not
                // overwrite the recorded result.
                telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
            }

            manualSelection = (serviceState.getIsManualSelection()) ? -1 : 1;

            latch.countDown();
        }


    }

}
