/*
 * Job entry point that reads the Base64 PDU strings stored under the "PDUS" extra and hands them
 * to MessageUtil.scheduleMessageService, which starts MessageService to decode and process them.
 */
package fr.evvizo.android.vvm.service.message;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

import fr.evvizo.android.vvm.util.FileLogger;

public class MessageJobService extends JobService {
    private static final FileLogger log = FileLogger.forClass(MessageJobService.class);

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        log.debug("MessageJobService - onStartJob");
        PersistableBundle extras = jobParameters.getExtras();
        // Null when the job was scheduled without a "PDUS" extra; manageMessageSms later just logs
        // that case.
        String[] pdusString = extras.getStringArray("PDUS");
        MessageUtil.scheduleMessageService(getApplicationContext(), pdusString);
        // Returning false reports the job as done: MessageService handles the PDUs.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        log.debug("MessageJobService - onStopJob");
        return false;
    }
}
