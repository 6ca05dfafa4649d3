/*
 * Sends a voicemail deactivation request, throttled to one per five minutes. The throttle shares
 * the LAST_ACTIVATION_SMS timestamp with ActivationWorker, so a recent activation also delays a
 * deactivation, and the reverse. When throttled, doWork fails and reports the remaining wait.
 * Otherwise it requests the send and returns success without waiting for the outcome. The inner
 * callback records the time only when a send succeeds.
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

import java.util.concurrent.TimeUnit;

public class DeactivationWorker extends Worker {
    private static final app.log.AppLogger LOG = app.log.AppLogger.forClass(DeactivationWorker.class);
    private static final FileLogger DEBUG_LOG = FileLogger.forClass(DeactivationWorker.class);
    private Context context;
    private SharedPreferences prefs;

    public DeactivationWorker(Context context, WorkerParameters prms) {
        super(context, prms);
        DEBUG_LOG.debug("DeactivationWorker constructor");
        this.context = context;
        // The callback writes the timestamp through this preferences instance.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public ListenableWorker.Result doWork() {
        DEBUG_LOG.debug("DeactivationWorker doWork");
        // A missing timestamp reads as 0, which leaves elapsed far above five minutes, so the
        // request goes out.
        long remaining = System.currentTimeMillis() - prefs.getLong("LAST_ACTIVATION_SMS", 0);
        // At most one SMS every 5 minutes; otherwise report the remaining wait time.
        if (remaining < (5 * 60 * 1000)) {
            // Example: 60000 ms elapsed leaves 240000 ms, shown as "04 min, 00 sec".
            remaining = (5 * 60 * 1000) - remaining;
            String waitTime = String.format("%02d min, %02d sec", TimeUnit.MILLISECONDS.toMinutes(remaining), TimeUnit.MILLISECONDS.toSeconds(remaining) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remaining))
            );
            Data.Builder wait = new Data.Builder();
            wait.putString("WAIT_DEACTIVATE_MVV", waitTime);
            LOG.debug("wait=" + waitTime);
            // The wait is returned under WAIT_DEACTIVATE_MVV. Nothing is sent on this path.
            return ListenableWorker.Result.failure(wait.build());
        }
        else {
            // Success below only means the request was handed over; DeactivationSmsCallback
            // receives the real result later.
            DependencyResolver.getInstance().getVvmRequestManager().requestVVMDeactivation(BroadcastFactory.createPendingIntent(context, "DEACTIVATE MVV", new DeactivationSmsCallback()));
        }
        return ListenableWorker.Result.success();
    }

    /**
     * This is an inner class so onSuccess can update the worker's prefs.
     */
    private class DeactivationSmsCallback implements ResultCallback<Void> {

        @Override
        public void onFailure(Exception error) {
            DEBUG_LOG.debug("DeactivationWorker Failed to send deactivation SMS, error.getMessage()=" + error.getMessage());
            // The failure is logged only, so the throttle window is not restarted.
            LOG.error("Can't send SMS activation : " + error.getMessage(), error);
        }

        @Override
        public void onSuccess(Void argument) {
            DEBUG_LOG.debug("DeactivationWorker - Deactivation SMS sent succesfull :)");
            SharedPreferences.Editor editor = prefs.edit();
            // This updates the shared key, resetting the five-minute window for both activation
            // and deactivation.
            editor.putLong("LAST_ACTIVATION_SMS", System.currentTimeMillis());
            editor.commit();
        }
    }
}
