/*
 * Checks whether the voicemail option is provisioned, using the subscriber ProvisioningStatus from
 * DependencyResolver. getAdvice refreshes mStatus, so it must run before getStatus and
 * getInformationDialog, which only read it and throw on null in their switches. When the
 * subscriber is neither ready nor blocked, the information dialog offers activation. Yes shows a
 * progress dialog, registers a local receiver for an account-updated action and schedules
 * activation. The receiver then re-reads the status, dismisses the progress dialog, shows a
 * success or failure dialog and unregisters itself. mReceiver and mProgressDialog are the state
 * shared between the click handler and the receiver.
 */
package fr.evvizo.android.vvm.customui.launchscreens.vvmchecks;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AlertDialog;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.customui.launchscreens.TestReport;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.l.ProvisioningStatus;
import fr.evvizo.android.vvm.util.DialogBuilder;
import fr.evvizo.android.vvm.util.FileLogger;

import it.iliad.android.vvm.R;

public class VvmOptionTest implements TestReport {
    private static final FileLogger debugLog;
    /**
     * Null until getAdvice or the receiver sets it from DependencyResolver.
     */
    private ProvisioningStatus mStatus;
    AccountUpdatedReceiver mReceiver = null;
    ProgressDialog mProgressDialog = null;
    private Context context;

    static {
        // The returned AppLogger is discarded; only debugLog is kept for this class.
        app.log.AppLogger.forClass(VvmOptionTest.class);
        debugLog = FileLogger.forClass(VvmOptionTest.class);
    }

    /**
     * One-shot receiver; it ignores the intent's contents and always re-reads the status from
     * DependencyResolver.
     */
    private class AccountUpdatedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            debugLog.debug("STATUS UPDATED ! " + intent + " \nstatus = " + VvmOptionTest.this.mStatus);
            DependencyResolver dr = DependencyResolver.getInstance();
            VvmOptionTest.this.mStatus = dr.getSubscriberStatus();

            // Dismisses the progress dialog once and clears the field, so a second broadcast
            // cannot dismiss it again.
            if (VvmOptionTest.this.mProgressDialog != null) {
                VvmOptionTest.this.mProgressDialog.dismiss();
                VvmOptionTest.this.mProgressDialog = null;
            }

            // Only SUBSCRIBER_READY counts as a successful activation; any other status shows the
            // failure message.
            if (VvmOptionTest.this.mStatus == ProvisioningStatus.SUBSCRIBER_READY) {
                VvmOptionTest.getActivationResultDialog(VvmOptionTest.this, true).show();
            } else {
                VvmOptionTest.getActivationResultDialog(VvmOptionTest.this, false).show();
            }
            // Unregisters from the same app-context LocalBroadcastManager used when registering,
            // so the receiver handles at most one update.
            if (VvmOptionTest.this.mReceiver != null) {
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(VoicemailApp.getContext()).unregisterReceiver(VvmOptionTest.this.mReceiver);
                VvmOptionTest.this.mReceiver = null;
            }
        }
    }

    public VvmOptionTest(Context context) {
        debugLog.debug("VVMOptionTest - Constructor");
        this.context = context;
    }

    @Override
    public ProgressDialog getDialog() {
        return null;
    }

    @Override
    public AlertDialog getInformationDialog() {
        debugLog.debug("VVMOptionTest - getDetails - status = " + this.mStatus);
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this.context);
        builder.setTitle(R.string.fl_vvm_option);
        // SUBSCRIBER_READY returns null, meaning no dialog, and SUBSCRIBER_BLOCKED only informs.
        // Every other status falls to default, which offers activation.
        switch (this.mStatus) {
            default:
                debugLog.debug("VVMOptionTest - getDetails - DEFAULT");
                builder.setMessage(this.context.getString(R.string.test_option_details2));
                builder.setNegativeButton(this.context.getString(R.string.dialog_button_no), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(this.context.getString(R.string.dialog_button_yes), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VvmOptionTest.debugLog.debug("VVMOptionTest - getDetails - DEFAULT");
                        // The progress dialog is shown before registration and scheduling, and it
                        // is closed only by the receiver.
                        VvmOptionTest.this.mProgressDialog = VvmOptionTest.getActivationProgress(VvmOptionTest.this);
                        VvmOptionTest.this.mProgressDialog.show();
                        try {
                            // The receiver is registered before scheduleActivation, so an update
                            // broadcast sent in response cannot arrive before there is a listener.
                            VvmOptionTest.this.mReceiver = new AccountUpdatedReceiver();
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(VoicemailApp.getContext()).registerReceiver(VvmOptionTest.this.mReceiver, new IntentFilter("it.iliad.android.vvm.account.updated"));
                            VoicemailApp.scheduleActivation();
                            VvmOptionTest.debugLog.debug("VVMOptionTest - Request Activation");
                        } catch (Exception e) {
                            VvmOptionTest.debugLog.debug(new StringBuilder(String.valueOf("VVMOptionTest - Exception onRequestActivation")).append(e.getMessage()).toString());
                        }
                    }
                });
                break;
            case SUBSCRIBER_BLOCKED:
                debugLog.debug("VVMOptionTest - getDetails - SUBSCRIBER_BLOCKED");
                builder.setMessage(this.context.getString(R.string.test_option_details));
                builder.setPositiveButton(this.context.getString(R.string.dialog_button_understood), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case SUBSCRIBER_READY:
                debugLog.debug("VVMOptionTest - getDetails - SUBSCRIBER_READY");
                return null;
        }
        return builder.create();
    }

    @Override
    public TestAdvice getAdvice() {
        // Logs the previous value, before it is refreshed on the next line.
        debugLog.debug("VVMOptionTest - getTestType - status = " + this.mStatus);
        this.mStatus = DependencyResolver.getInstance().getSubscriberStatus();
        // Only a new subscriber is told not to run the check; every other status, including
        // blocked, gets GO.
        if (this.mStatus == ProvisioningStatus.SUBSCRIBER_NEW) {
            return TestAdvice.NO_GO;
        }
        return TestAdvice.GO;
    }

    @Override
    public TestStatus getStatus() {
        debugLog.debug("VVMOptionTest - getTestResult - status = " + this.mStatus);
        // Only SUBSCRIBER_READY passes; any other status is reported as non-blocking.
        switch (this.mStatus) {
            case SUBSCRIBER_READY:
                return TestStatus.OK;
            default:
                return TestStatus.KO_NON_BLOCKING;
        }
    }

    @Override
    public int getTestStringId() {
        return R.string.fl_vvm_option;
    }

    /**
     * Builds the activation progress dialog through DialogBuilder, titled with the app name and
     * carrying the progress message.
     */
    static ProgressDialog getActivationProgress(VvmOptionTest test) {
        debugLog.debug("VVMOptionTest - getActivationProgress");
        ProgressDialog progress = new DialogBuilder(test.context, false, test.context.getString(R.string.app_name)).createProgressDialog();
        progress.setMessage(test.context.getString(R.string.test_option_progress));
        return progress;
    }

    /**
     * Builds the post-activation dialog; success selects the OK message, and Continue only
     * dismisses it.
     */
    static AlertDialog getActivationResultDialog(VvmOptionTest test, boolean success) {
        debugLog.debug("VVMOptionTest - getActivationState success=" + success);
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(test.context);
        builder.setTitle(test.context.getString(R.string.app_name));
        if (success) {
            builder.setMessage(test.context.getString(R.string.test_option_activation_ok));
        } else {
            builder.setMessage(test.context.getString(R.string.test_option_activation_ko));
        }
        builder.setPositiveButton(test.context.getString(R.string.dialog_button_continue), new VvmOptionDismissListener(test));
        return builder.create();
    }
}
