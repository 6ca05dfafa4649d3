/*
 * Sends a voicemail status request, throttled to one per five minutes by its own LAST_STATUS_SMS
 * timestamp, separate from the activation and deactivation key. doWork compares now with that
 * stored time. When throttled, it fails and reports the remaining wait; otherwise it requests the
 * send and returns success straight away. The SMS result arrives later through the inner callback,
 * which records the time only when the send succeeds, so failed sends can be retried at once.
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

public class StatusWorker extends Worker {
    private static final app.log.AppLogger LOG = app.log.AppLogger.forClass(StatusWorker.class);
    private static final FileLogger DEBUG_LOG = FileLogger.forClass(StatusWorker.class);
    private Context context;
    private SharedPreferences prefs;

    public StatusWorker(Context context, WorkerParameters prms) {
        super(context, prms);
        DEBUG_LOG.debug("StatusWorker constructor");
        this.context = context;
        // The same preferences instance is later written by StatusSmsCallback.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public ListenableWorker.Result doWork() {
        DEBUG_LOG.debug("StatusWorker doWork");
        long current = System.currentTimeMillis();
        LOG.debug("StatusWorker current = " + current + " LAST_STATUS_SMS " + prefs.getLong("LAST_STATUS_SMS", 0) + " < ? " + (5 * 60 * 1000) + " context.getResources().getBoolean(R.bool.skip_control) "
            + context.getResources().getBoolean(R.bool.skip_control));
        // With no stored value the default is 0, so elapsed equals the current epoch time and the
        // first request is never held back.
        long remaining = current - prefs.getLong("LAST_STATUS_SMS", 0);
        // At most one status SMS every 5 minutes; otherwise report the remaining wait time.
        if (remaining < (5 * 60 * 1000)) {
            // Example: 299000 ms elapsed leaves 1000 ms. That is 0 minutes and 1 - 0 = 1 second,
            // formatted as "00 min, 01 sec".
            remaining = (5 * 60 * 1000) - remaining;
            String waitTime = String.format("%02d min, %02d sec", TimeUnit.MILLISECONDS.toMinutes(remaining), TimeUnit.MILLISECONDS.toSeconds(remaining) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remaining))
            );
            Data.Builder wait = new Data.Builder();
            wait.putString("WAIT_STATUS_MVV", waitTime);
            DEBUG_LOG.debug("StatusWorker please wait " + waitTime);
            // The failure result exposes the wait under WAIT_STATUS_MVV for whoever observes this
            // work.
            return ListenableWorker.Result.failure(wait.build());
        }
        else {
            DEBUG_LOG.debug("StatusWorker OK requestVVMStatus");
            // The request is only dispatched here; the returned success does not mean the SMS went
            // out.
            DependencyResolver.getInstance().getVvmRequestManager().requestVVMStatus(BroadcastFactory.createPendingIntent(context, "STATUS_MVV", new StatusSmsCallback()));
        }
        return ListenableWorker.Result.success();
    }

    /**
     * This is an inner class so it can reach the enclosing worker's prefs.
     */
    private class StatusSmsCallback implements ResultCallback<Void> {

        @Override
        public void onFailure(Exception error) {
            DEBUG_LOG.debug("StatusWorker Failed to send Status SMS, error.getMessage()=" + error.getMessage());
            // Only logged: LAST_STATUS_SMS keeps its old value.
            LOG.error("Can't send SMS Status : " + error.getMessage(), error);
        }

        @Override
        public void onSuccess(Void argument) {
            DEBUG_LOG.debug("StatusWorker - Status Sms sent succesfull :)");
            SharedPreferences.Editor editor = prefs.edit();
            // Stamping the success time starts the next five-minute window. commit writes
            // synchronously before returning.
            editor.putLong("LAST_STATUS_SMS", System.currentTimeMillis());
            editor.commit();
        }
    }
}
