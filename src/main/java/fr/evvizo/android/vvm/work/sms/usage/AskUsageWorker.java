package fr.evvizo.android.vvm.work.sms.usage;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.log.AppLogger;

import fr.evvizo.android.vvm.sms.SmsSender;
import fr.evvizo.android.vvm.util.FileLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Sends the usage request SMS to the service "400", whose answer comes back through
 * UsageSMSReceiver and UsageWorker. At most MAX_BY_DAY requests a day, and one every 5 minutes:
 * a refused request fails with "WAIT" set to "max_attempt_by_day" or to the time left.
 * The sent and delivered intents are the "SMS_SENT" and "SMS_DELIVERED" that UsageFragment listens to.
 */
public class AskUsageWorker extends Worker {
    public static final String PREF_COUNT_DAY_LEFT = "COUNT_DAY_LEFT";
    public static final String PREF_COUNTER_DAY_REFRESH = "COUNTER_DAY_REFRESH";
    private static final int MAX_BY_DAY = 5;
    private static final long MIN_INTERVAL = 5 * 60 * 1000;

    private static final AppLogger LOG = AppLogger.forClass(AskUsageWorker.class);
    private static final FileLogger DEBUG_LOG = FileLogger.forClass(AskUsageWorker.class);

    public AskUsageWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The counter belongs to one day (yyyyMMdd); on another day it starts again at MAX_BY_DAY.
        int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
        int left = prefs.getInt(PREF_COUNTER_DAY_REFRESH, 0) == today ? prefs.getInt(PREF_COUNT_DAY_LEFT, MAX_BY_DAY) : MAX_BY_DAY;
        long elapsed = System.currentTimeMillis() - prefs.getLong("LAST_ASK_USAGE_SMS", 0);
        DEBUG_LOG.debug("AskUsageWorker left=" + left + " elapsed=" + elapsed);
        if (left <= 0) {
            return ListenableWorker.Result.failure(new Data.Builder().putString("WAIT", "max_attempt_by_day").build());
        }
        if (elapsed < MIN_INTERVAL) {
            long remaining = MIN_INTERVAL - elapsed;
            String wait = String.format("%02d min, %02d sec", TimeUnit.MILLISECONDS.toMinutes(remaining), TimeUnit.MILLISECONDS.toSeconds(remaining) % 60);
            return ListenableWorker.Result.failure(new Data.Builder().putString("WAIT", wait).build());
        }
        prefs.edit().putInt(PREF_COUNTER_DAY_REFRESH, today).putInt(PREF_COUNT_DAY_LEFT, left - 1)
                .putLong("LAST_ASK_USAGE_SMS", System.currentTimeMillis()).commit();
        LOG.debug("AskUsageWorker send usage request, left today " + (left - 1));
        new SmsSender(context).sendTextMessage("400", null, "CONSO",
                PendingIntent.getBroadcast(context, 0, new Intent("SMS_SENT"), 0),
                PendingIntent.getBroadcast(context, 0, new Intent("SMS_DELIVERED"), 0));
        return ListenableWorker.Result.success();
    }
}
