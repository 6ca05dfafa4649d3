package fr.evvizo.android.vvm.service.provider;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import fr.evvizo.android.vvm.util.FileLogger;

/**
 * Job that either syncs all messages itself or starts ProviderChangeService, depending on the SDK
 * version.
 */
public class ProviderChangeJobService extends JobService {
    private static final FileLogger log = FileLogger.forClass(ProviderChangeJobService.class);

    @SuppressLint("NewApi")
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        log.debug("ProviderChangeJobService - onStartJob");
        // Below O a plain background startService is allowed, so the service is started directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ProviderUtil.syncAllMessages();
        } else {
            ProviderUtil.startProviderChangeService(getApplicationContext());
        }
        // Returning false reports the job as done: the sync goes on on its own threads.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
