/*
 * Starts a full message sync after a provider change by one of three routes: a WorkManager request
 * for ProviderChangeWorker, a JobScheduler job for ProviderChangeJobService, or a direct start of
 * ProviderChangeService. The job and service routes end in syncAllMessages, which reports through
 * SyncCompletionListener. syncMessage syncs a single row instead and only logs the outcome.
 */
package fr.evvizo.android.vvm.service.provider;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.log.AppLogger;

import fr.evvizo.android.vvm.callback.ResultCallback;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.vvm.work.provider.ProviderChangeWorker;

import java.util.Collections;

public class ProviderUtil {
    private static final FileLogger log = FileLogger.forClass(ProviderUtil.class);
    static final AppLogger logger = AppLogger.forClass(ProviderUtil.class);

    public static final int defaultValue = 0;

    /**
     * Cancels earlier requests tagged provider_change_tag before enqueuing, so the newest request
     * and its input data replace pending ones.
     */
    public static void enqueueProviderChangeWorker(Context c, Data data) {
        // Enqueue the work
        WorkManager workManager = WorkManager.getInstance(c);
        workManager.cancelAllWorkByTag("provider_change_tag");
        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(ProviderChangeWorker.class).addTag("provider_change_tag").setInputData(data).build();
        workManager.enqueue(oneTimeWorkRequest);
        logger.debug("ProviderChangeReceiver - WorkManager enqueue - " + System.currentTimeMillis());
    }

    public static void scheduleProviderChangeJob(Context context) {
        log.debug("MessageUtil - api >=O, scheduleProviderChangeJobService - Sdk Int : " + Build.VERSION.SDK_INT );
        int JOB_ID = 13375;
        ComponentName componentName = new ComponentName(context, ProviderChangeJobService.class);

        // Scheduling again with the same JOB_ID replaces a pending job of that id, so repeated
        // calls do not stack up jobs.
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, componentName);
        // The job starts no sooner than 1 s after scheduling and is run by 3 s at the latest.
        builder.setMinimumLatency(1000);
        builder.setOverrideDeadline(3 * 1000);
        JobScheduler jobScheduler;

        // The typed getSystemService(Class) overload exists only from M; older versions look the
        // service up by name and cast.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            jobScheduler = context.getSystemService(JobScheduler.class);
        } else{
            jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
        jobScheduler.schedule(builder.build());
    }

    public static void startProviderChangeService(Context context) {
        log.debug("ProviderUtil - api < O, scheduleProviderService - Sdk Int : " + Build.VERSION.SDK_INT );
        context.startService(new Intent(context, ProviderChangeService.class));
    }

    public static void syncAllMessages() {
        DependencyResolver dependencyResolver = DependencyResolver.getInstance();
        dependencyResolver.createSyncTask().syncAll(new SyncCompletionListener());
    }

    /**
     * rowId is final because the anonymous callback logs it; the single-row sync's result is only
     * logged.
     */
    public static void syncMessage(final String rowId) {
        logger.debug("Sync Msg rowId = " + rowId);
        DependencyResolver
            .getInstance()
            .createSyncTask()
            .sync(Collections.singletonList(rowId), new ResultCallback<Void>() {
                @Override public void onSuccess(Void result) {
                    logger.debug("OK ! Sync Msg rowId = "+rowId);
                }
                @Override public void onFailure(Exception exception) {
                    logger.error("Fail to sync Msg rowId = "+rowId, exception);
                }
            });
    }
}
