/*
 * Queues one-time WorkManager jobs that process usage SMS or ask for usage. Each method first
 * cancels earlier work with the same tag, then enqueues a short delayed request under that tag, so
 * a newer call replaces work still waiting to run.
 */
package fr.evvizo.android.vvm.scheduling;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.vvm.work.sms.usage.AskUsageWorker;
import fr.evvizo.android.vvm.work.sms.usage.UsageWorker;

import java.util.concurrent.TimeUnit;

public class UsageWorkScheduler {
    private static final FileLogger log = FileLogger.forClass(UsageWorkScheduler.class);

    public static void enqueueUsageWorker(Context context, String[] pdus) {
        log.debug("enqueueUsageWorker");
        WorkManager workManager = WorkManager.getInstance(context);
        // Cancelling first means a second batch of PDUs arriving within the two-second delay
        // replaces the first batch.
        workManager.cancelAllWorkByTag("manage_usage_worker");
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putStringArray("PDUS", pdus);
        // The PDUs travel to UsageWorker as a string array under the "PDUS" input key.
        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(UsageWorker.class).addTag("manage_usage_worker").setInputData(dataBuilder.build()).setInitialDelay(2, TimeUnit.SECONDS);

        WorkManager.getInstance(context).enqueue(requestBuilder.build());
    }

    public static void enqueueAskUsageWorker(Context context, LifecycleOwner owner, Observer<WorkInfo> observer) {
        log.debug("oneShotAskUsageWorker");
        WorkManager.getInstance(context).cancelAllWorkByTag("ask_usage_one_shot_worker");

        WorkRequest request = new OneTimeWorkRequest.Builder(AskUsageWorker.class).addTag("ask_usage_one_shot_worker").setInitialDelay(1, TimeUnit.SECONDS).build();
        WorkManager workManager = WorkManager.getInstance(context);
        // The observer is attached only when both owner and observer are given. It is attached
        // before enqueue, so it sees the request's first state.
        if (!(owner == null || observer == null)) {
            workManager.getWorkInfoByIdLiveData(request.getId()).observe(owner, observer);
        }
        WorkManager.getInstance(context).enqueue(request);
    }
}
