/*
 * Sends a voicemail activation request, at most once every five minutes. doWork measures the time
 * since the LAST_ACTIVATION_SMS timestamp in the default shared preferences. If under five minutes
 * have passed, it fails and reports the remaining wait; otherwise it asks the request manager to
 * send and returns success at once. The inner callback updates the timestamp only when the send
 * succeeds, so a failed send starts no wait. DeactivationWorker reads and writes the same key.
 */
package fr.evvizo.android.vvm.work.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import fr.evvizo.android.vvm.callback.ResultCallback;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.util.BroadcastFactory;
import fr.evvizo.android.vvm.util.FileLogger;

import it.iliad.android.vvm.R;

import java.util.concurrent.TimeUnit;

public class ActivationWorker extends Worker {
    private static final app.log.AppLogger LOG = app.log.AppLogger.forClass(ActivationWorker.class);
    private static final FileLogger DEBUG_LOG = FileLogger.forClass(ActivationWorker.class);
    private Context context;
    private SharedPreferences prefs;

    public ActivationWorker(Context context, WorkerParameters prms) {
        super(context, prms);
        DEBUG_LOG.debug("ActivationWorker constructor");
        this.context = context;
        // The inner callback writes through this same preferences instance, so the worker must
        // keep it as a field.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public ListenableWorker.Result doWork() {
        DEBUG_LOG.debug("ActivationWorker doWork");
        long current = System.currentTimeMillis();
        LOG.debug("ActivationWorker current = " + current + " LAST_DEACTIVATION_SMS " + prefs.getLong("LAST_ACTIVATION_SMS", 0) + " < ? " + (5 * 60 * 1000) + " context.getResources().getBoolean(R.bool.skip_control) "
            + context.getResources().getBoolean(R.bool.skip_control));
        // This is the elapsed time in milliseconds since the last successful send. When no value
        // is stored, the default 0 makes it the whole epoch time, so a first run sends.
        long remaining = current - prefs.getLong("LAST_ACTIVATION_SMS", 0);
        // At most one activation SMS every 5 minutes; otherwise report the remaining wait time.
        if (remaining < (5 * 60 * 1000)) {
            // Example: 150500 ms elapsed leaves 149500 ms. That is 2 whole minutes, then 149 - 120
            // = 29 seconds, formatted as "02 min, 29 sec".
            remaining = (5 * 60 * 1000) - remaining;
            String waitTime = String.format("%02d min, %02d sec", TimeUnit.MILLISECONDS.toMinutes(remaining), TimeUnit.MILLISECONDS.toSeconds(remaining) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remaining))
            );
            Data.Builder wait = new Data.Builder();
            wait.putString("WAIT_ACTIVATE_MVV", waitTime);
            LOG.debug("wait=" + waitTime);
            // The failure result carries WAIT_ACTIVATE_MVV so an observer of this work can show
            // the wait. No SMS is requested on this path.
            return ListenableWorker.Result.failure(wait.build());
        }
        else {
            // The SMS outcome is not awaited: success is returned right after the request. The
            // outcome is handled later by ActivationSmsCallback, which is passed with the pending
            // intent named ACTIVATE_MVV.
            DependencyResolver.getInstance().getVvmRequestManager().requestVVMActivation(BroadcastFactory.createPendingIntent(context, "ACTIVATE_MVV", new ActivationSmsCallback()));
        }
        return ListenableWorker.Result.success();
    }

    /**
     * This is an inner, non-static class so it can reach the worker's prefs.
     */
    private class ActivationSmsCallback implements ResultCallback<Void> {

        @Override
        public void onFailure(Exception error) {
            DEBUG_LOG.debug("ActivationWorker Failed to send activation SMS, error.getMessage()=" + error.getMessage());
            // The error is only logged. The timestamp stays unchanged, so the next run can try
            // again immediately.
            LOG.error("Can't send SMS activation : " + error.getMessage(), error);
        }

        @Override
        public void onSuccess(Void argument) {
            DEBUG_LOG.debug("ActivationWorker - Activation Sms sent succesfull :)");
            SharedPreferences.Editor editor = prefs.edit();
            // The success time, not the request time, starts the five-minute window. commit writes
            // synchronously, so a later doWork sees it.
            editor.putLong("LAST_ACTIVATION_SMS", System.currentTimeMillis());
            editor.commit();
        }
    }
}
