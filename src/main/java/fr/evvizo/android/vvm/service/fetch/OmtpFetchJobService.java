/*
 * Job entry point that turns a scheduled job into a start of OmtpFetchService, copying the
 * provider-data action string from the job extras into the service intent.
 */
package fr.evvizo.android.vvm.service.fetch;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import fr.evvizo.android.vvm.provider.ProviderDataConstants;

public class OmtpFetchJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Intent service = new Intent(getApplicationContext(), OmtpFetchService.class);
        service.putExtra(ProviderDataConstants.PROVIDER_DATA_ACTION, jobParameters.getExtras().getString(ProviderDataConstants.PROVIDER_DATA_ACTION));
        getApplicationContext().startService(service);
        // false means the job is done: the fetch goes on in OmtpFetchService.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false tells the job scheduler not to reschedule the job when it is stopped.
        return false;
    }
}
