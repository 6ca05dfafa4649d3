/*
 * Runs a full sync through MessageUtil.syncIfSubscriberReady each time WorkManager starts this
 * work.
 */
package fr.evvizo.android.vvm.work.sms.message;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.log.AppLogger;

import fr.evvizo.android.vvm.service.message.MessageUtil;

/**
 * Periodic and one-time sync work: a full sync when the subscriber is ready.
 */
public class SyncWorker extends Worker {
    private static final AppLogger logger = AppLogger.forClass(SyncWorker.class);

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        logger.debug("SyncWorker - doWork");
        MessageUtil.syncIfSubscriberReady();
        // Success is returned whatever the sync call did, so WorkManager never gets a failure or
        // retry result from this worker.
        return Result.success();
    }
}
