package fr.evvizo.android.vvm.service.message;

import android.app.job.JobParameters;
import android.app.job.JobService;

import fr.evvizo.android.vvm.util.FileLogger;

/**
 * Job that runs a full sync only when the stored account is SUBSCRIBER_READY.
 */
public class SyncJobService extends JobService {
    private static final FileLogger log = FileLogger.forClass(SyncJobService.class);

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        log.debug("MessageJobService - onStartJob");
        MessageUtil.syncIfSubscriberReady();
        // Returning false reports the job as done: the sync goes on on its own threads.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
