package fr.evvizo.android.vvm.service.provider;

import android.annotation.SuppressLint;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;

import fr.evvizo.android.vvm.util.FileLogger;

/**
 * Job that either reschedules the provider-change job or starts ProviderChangeService, depending
 * on the SDK version.
 */
public class ProviderChangeJobService extends JobService {
    private static final FileLogger log = FileLogger.forClass(ProviderChangeJobService.class);

    @SuppressLint("NewApi")
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        log.debug("ProviderChangeJobService - onStartJob");
        // Below O a plain background startService is allowed, so the service is started directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ProviderUtil.scheduleProviderChangeJob(getApplicationContext());
        } else {
            ProviderUtil.startProviderChangeService(getApplicationContext());
        }
        // Returning true reports the job as still running after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
