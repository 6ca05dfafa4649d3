/*
 * Checks that the voicemail subscriber status is known, asking for it by SMS when it is not.
 * getAdvice loads the status and returns GO when the subscriber is ready, or GO_LONG otherwise.
 * getDialog supplies a progress dialog for the longer run. getStatus, for a SUBSCRIBER_NEW status,
 * calls refreshStatus. That method requests a status SMS and polls DependencyResolver, blocking
 * the calling thread for up to about 45 seconds. getAdvice must run first because getStatus and
 * getInformationDialog read the status field it sets.
 */
package fr.evvizo.android.vvm.customui.launchscreens.vvmchecks;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import androidx.appcompat.app.AlertDialog;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.callback.ResultCallback;
import fr.evvizo.android.vvm.customui.launchscreens.TestReport;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.exception.VvmRuntimeException;
import fr.evvizo.android.vvm.l.ProvisioningStatus;
import fr.evvizo.android.vvm.util.BroadcastFactory;
import fr.evvizo.android.vvm.util.DialogBuilder;
import fr.evvizo.android.vvm.util.FileLogger;

import it.iliad.android.vvm.R;

import java.util.concurrent.TimeUnit;

public class VvmStatusTest implements TestReport {
    private static final app.log.AppLogger logger = app.log.AppLogger.forClass(VvmStatusTest.class);
    private static final FileLogger debugLog = FileLogger.forClass(VvmStatusTest.class);
    /**
     * Set by getAdvice and updated by refreshStatus and getStatus.
     */
    private ProvisioningStatus status;
    private Context context;

    public VvmStatusTest(Context context) {
        debugLog.debug("LAUNCH VVMStatus Test");
        this.context = context;
    }

    /**
     * Throws VvmRuntimeException when no sent-SMS PendingIntent can be made, before any status
     * request is sent.
     */
    private void refreshStatus() {
        logger.debug("refreshStatus");
        debugLog.debug("VVMStatusTest, refreshStatus");
        logger.debug("createStatusSmsPendingIntent");
        // The SmsCallback attached to the sent-SMS action only logs whether the SMS was sent.
        PendingIntent smsSentPI = BroadcastFactory.createPendingIntent(this.context, 
                "it.iliad.android.vvm.SMS_SENT", new SmsCallback());
        if (smsSentPI == null) {
            debugLog.debug("Can't create pendingIntent to receive SMS Status");
            throw new VvmRuntimeException("Can't create pendingIntent to receive SMS Status");
        }
        VoicemailApp.requestStatus(smsSentPI);
        // Poll the subscriber status once per second, at most 45 successful waits
        int i = 0;
        // The status is read before each sleep, so after it changes one more second passes before
        // the loop exits. For example, a status that turns ready after about 3 s is read on the
        // fourth pass, and the loop ends after about 4 s with i = 4.
        while (this.status == ProvisioningStatus.SUBSCRIBER_NEW && i < 45) {
            this.status = DependencyResolver.getInstance().getSubscriberStatus();


            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                i++;
                debugLog.debug("waitingTime " + i + " status=" + this.status);
            } catch (InterruptedException e) {
                debugLog.debug(new StringBuilder(String.valueOf("Bug InterruptedException ")).append(e.getMessage()).toString());
            }
        }
    }

    @Override
    public ProgressDialog getDialog() {
        // Progress dialog titled with this test's name, with a running message.
        ProgressDialog progress = new DialogBuilder(this.context, false, this.context.getString(R.string.fl_vvm_status)).createProgressDialog();
        progress.setMessage(this.context.getString(R.string.test_status_running));
        return progress;
    }

    @Override
    public AlertDialog getInformationDialog() {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this.context);
        builder.setTitle(R.string.fl_vvm_status);
        // Only SUBSCRIBER_NEW gets a dialog; any other status throws VvmRuntimeException, and a
        // null status throws NullPointerException.
        switch (this.status) {
            case SUBSCRIBER_NEW:
                builder.setMessage(this.context.getString(R.string.test_status_details));
                builder.setPositiveButton(this.context.getString(R.string.dialog_button_understood), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                return builder.create();
            default:
                throw new VvmRuntimeException("Unknown status " + this.status);
        }
    }

    @Override
    public TestAdvice getAdvice() {
        this.status = DependencyResolver.getInstance().getSubscriberStatus();
        logger.debug(new StringBuilder("status = ").append(this.status).toString());
        debugLog.debug("VVMStatus Test, getTestType status =" + this.status);


        // A null status also gives GO_LONG, since only SUBSCRIBER_READY gives GO.
        if (this.status == ProvisioningStatus.SUBSCRIBER_READY) {
            return TestAdvice.GO;
        }
        return TestAdvice.GO_LONG;
    }

    @Override
    public TestStatus getStatus() {
        // Creates the one-shot sync helper before the status checks; its return value is not used.
        DependencyResolver.getInstance().createOneshotSyncHelper();
        try {
            debugLog.debug("=======> VVMStatusTest - checkStates accounttype : " + this.status);
            // Lists running services only to write their class names to the debug log; the string
            // "activity" is the ActivityManager service name.
            for (ActivityManager.RunningServiceInfo service : ((ActivityManager) VoicemailApp.getContext().getSystemService("activity")).getRunningServices(Integer.MAX_VALUE)) {
                debugLog.debug("VVMStatusTest - Running Service : " + service.service.getClassName());
            }
            // Any status other than SUBSCRIBER_NEW passes at once. A null status throws here, is
            // caught below, and yields KO_NON_BLOCKING.
            switch (this.status) {
                case SUBSCRIBER_NEW:
                    debugLog.debug("SUBSCRIBER_NEW, we don't know the status yet, refreshStatus");
                    refreshStatus();
                    // Re-reads the status after polling; only a status that has left
                    // SUBSCRIBER_NEW passes, and otherwise the break leads to KO_NON_BLOCKING.
                    this.status = DependencyResolver.getInstance().getSubscriberStatus();
                    debugLog.debug("VVM STATUS FINAL : " + this.status);
                    if (this.status != ProvisioningStatus.SUBSCRIBER_NEW) {
                        return TestStatus.OK;
                    }
                    break;
                default:
                    debugLog.debug("Status OK");
                    return TestStatus.OK;
            }

        } catch (Exception e) {
            logger.error("Exception getTestResult", e);
            // Logs only the top stack frame of the caught exception.
            debugLog.debug(new StringBuilder(String.valueOf("Exception getTestResult ")).append(e.getStackTrace()[0]).toString());
        }
        // Reached when the status is still new after polling, or after any exception, including
        // one thrown by refreshStatus.
        return TestStatus.KO_NON_BLOCKING;
    }

    @Override
    public int getTestStringId() {
        return R.string.fl_vvm_status;
    }

    /**
     * Result callback for the status SMS; both outcomes are only logged and never change the
     * status.
     */
    private class SmsCallback implements ResultCallback<Void> {
        private SmsCallback() {
        }

        @Override
        public void onSuccess(Void result) {
            VvmStatusTest.debugLog.debug("Sms (to get VVM status) sent succesfully.");
        }

        @Override
        public void onFailure(Exception e) {
            VvmStatusTest.debugLog.debug("Failed to send SMS (to get VVM status)");
            VvmStatusTest.logger.error("Failed to send SMS (to get VVM status)", e);
        }
    }
}
