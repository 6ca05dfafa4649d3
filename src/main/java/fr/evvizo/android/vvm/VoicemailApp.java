/*
 * Sets up the voicemail app process at startup and exposes static helpers the rest of the app
 * calls. onCreate stores the application context in a static field and initializes
 * DependencyResolver. It then prepares storage files and registers receivers for fetch, provider
 * change, account status and connectivity. Finally it queues periodic sync, creates the
 * notification channel and applies the saved night mode. scheduleActivation, isActivationPending
 * and getContext read the stored context, so they only work once onCreate has run; before that,
 * getContext returns null.
 */
package fr.evvizo.android.vvm;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.log.AppLogger;

import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.receiver.NetworkReceiver;
import fr.evvizo.android.vvm.receiver.OmtpFetchReceiver;
import fr.evvizo.android.vvm.receiver.ProviderChangeReceiver;
import fr.evvizo.android.vvm.receiver.StatusReceiver;
import fr.evvizo.android.vvm.service.message.MessageUtil;
import fr.evvizo.android.vvm.util.FileLogger;
import fr.evvizo.android.vvm.util.MsgDirectoryInitializer;
import fr.evvizo.android.vvm.util.UserSettings;
import fr.evvizo.android.vvm.work.state.ActivationWorker;

import it.iliad.android.vvm.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.piwik.sdk.PiwikApplication;
import org.piwik.sdk.Tracker;

/**
 * Extends PiwikApplication, so getTracker in onCreate returns a tracker for the site id given by
 * getSiteId.
 */
public class VoicemailApp extends PiwikApplication {

    private final static AppLogger logger = AppLogger.forClass(VoicemailApp.class);
    private static final FileLogger traceLogger = FileLogger.forClass(VoicemailApp.class);

    /**
     * Set once in onCreate from getApplicationContext. It is static so that helpers without an
     * instance can reach WorkManager and resources.
     */
    private static Context appContext;
    private static Tracker tracker;

    /**
     * Kept so that registerStatusReceiver can unregister the previous instance before it registers
     * a new one.
     */
    private StatusReceiver statusReceiver;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed before classes from secondary dex files are loaded, which is
        // why this is done here and not in onCreate.
        MultiDex.install(this);
    }


    /**
     * Queues ActivationWorker to run after a one-second delay. Any work tagged
     * TAG_ACTIVATION_WORKER is cancelled first. The new request is then enqueued as unique work
     * under the same name with KEEP, so if unfinished unique work of that name still exists, the
     * new request is dropped. Needs appContext.
     */
    public static void scheduleActivation() {
        traceLogger.debug("activateVVM");
        WorkManager workManager = WorkManager.getInstance(appContext);
        workManager.cancelAllWorkByTag("TAG_ACTIVATION_WORKER");
        OneTimeWorkRequest activateWorkRequest = new OneTimeWorkRequest.Builder(ActivationWorker.class)
                .addTag("TAG_ACTIVATION_WORKER")
                .setInitialDelay(1, TimeUnit.SECONDS)
                .build();
        workManager.enqueueUniqueWork("TAG_ACTIVATION_WORKER", ExistingWorkPolicy.KEEP, activateWorkRequest);
    }

    /**
     * Only logs when WRITE_EXTERNAL_STORAGE is not granted. Otherwise MsgDirectoryInitializer
     * creates the message directories. Then every file in the relative sdcard/ directory whose
     * name ends with Iliad_VVM.log is deleted, and the trace log file is handled.
     */
    public static void createAppFileTree(Context context) {
        logger.debug("createAppFileTree");
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            logger.debug("Permission WRITE_EXTERNAL_STORAGE granted => Create file Tree");
            MsgDirectoryInitializer directoryInitializer = new MsgDirectoryInitializer(context);

            // Create all necessary directories
            directoryInitializer.createFileTree();
            // Clean old log file
            File sdCard = new File("sdcard/");
            File[] files = sdCard.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if (name == null) {
                        return false;
                    }
                    return name.endsWith("Iliad_VVM.log");
                }
            });
            // listFiles returns null when the directory is missing or cannot be read, so the loop
            // is guarded against that.
            if (files != null && files.length > 0) {
                for (File file : files) {
                    file.delete();
                }
            }
            // Create Trace Logger log file
            File file = new File("sdcard/6292_Iliad_VVM.log");
            if (file.exists() && !file.isDirectory()) {
                file.delete();
            } else if (!file.exists() || file.isDirectory()) {
                try {
                    // A failure here, such as an IOException, is only logged at info level, and
                    // startup carries on.
                    file.createNewFile();
                    traceLogger.debug("[START VoicemailApp]");
                } catch (Exception e) {
                    logger.info(e.getMessage());
                }
            }
        } else {
            logger.info("Permission WRITE_EXTERNAL_STORAGE not granted => Can't create file Tree");
        }
    }

    /**
     * Registers a new OmtpFetchReceiver on the application context. An intent matches only when it
     * has the VOICEMAIL_FETCH action, the given MIME type and a content: URI. The receiver is
     * never unregistered here, and each call registers one more receiver.
     */
    public void registerFetchReceiver() {
        OmtpFetchReceiver fetchReceiver = new OmtpFetchReceiver();


        IntentFilter intentFilter = new IntentFilter("it.iliad.android.vvm.VOICEMAIL_FETCH");

        try {
            intentFilter.addDataType("vnd.android.cursor.item/vnd.it.iliad.vvm.message");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            logger.error("MalformedMimeTypeException", e);
        }
        intentFilter.addDataScheme("content");
        getApplicationContext().registerReceiver(fetchReceiver, intentFilter);

    }

    /**
     * Uses the same filter shape as registerFetchReceiver, but for the VOICEMAIL_CHANGED action,
     * delivered to ProviderChangeReceiver.
     */
    public void registerProviderChangeReceiver() {
        ProviderChangeReceiver providerChangeReceiver = new ProviderChangeReceiver();

        IntentFilter intentFilter = new IntentFilter("it.iliad.android.vvm.VOICEMAIL_CHANGED");

        try {
            intentFilter.addDataType("vnd.android.cursor.item/vnd.it.iliad.vvm.message");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            logger.error("MalformedMimeTypeException", e);
        }
        intentFilter.addDataScheme("content");
        getApplicationContext().registerReceiver(providerChangeReceiver, intentFilter);
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Blocks the calling thread on WorkManager's future until the work list for tag is loaded.
     * Returns true when at least one item is RUNNING or ENQUEUED; for example, states [SUCCEEDED,
     * ENQUEUED] give true. An empty list gives false, as does a failed or interrupted lookup.
     */
    public static boolean isActivationPending(String tag) {
        WorkManager workManager = WorkManager.getInstance(appContext);
        com.google.common.util.concurrent.ListenableFuture<List<WorkInfo>> statuses = workManager.getWorkInfosByTag(tag);
        boolean running = false;
        try {
            List<WorkInfo> workStatusList = statuses.get();
            for (WorkInfo workStatus : workStatusList) {
                // The non-short-circuit | keeps a running total across items: once running is
                // true, it stays true.
                running = running | workStatus.getState() == WorkInfo.State.RUNNING | workStatus.getState() == WorkInfo.State.ENQUEUED;
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            return false;
        }
        return running;
    }

    /**
     * Hands sentIntent to the request manager held by DependencyResolver, which onCreate
     * initializes.
     */
    public static void requestStatus(PendingIntent sentIntent) {
        traceLogger.debug("requestStatusVVM");
        DependencyResolver.getInstance().getVvmRequestManager().requestVVMStatus(sentIntent);
    }


    /**
     * Uses LocalBroadcastManager, so only in-process it.iliad.android.vvm.account.updated
     * broadcasts reach StatusReceiver. Unregistering the old instance first keeps at most one
     * registered, so repeated calls do not deliver each broadcast twice.
     */
    public void registerStatusReceiver() {
        traceLogger.debug("startStatusReceiver");
        if (statusReceiver != null) {
            traceLogger.debug("startStatusReceiver not null, unregister it");
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(statusReceiver);
        }
        traceLogger.debug("instantiate and register new statusReceiver");
        statusReceiver = new StatusReceiver();
        IntentFilter intentFilter = new IntentFilter("it.iliad.android.vvm.account.updated");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(statusReceiver, intentFilter);
    }


    /**
     * The sync scheduling itself is left to MessageUtil.enqueueSyncWorker.
     */
    private void startPeriodicSync() {
        logger.debug("Start Periodic Synchronize !");
        MessageUtil.enqueueSyncWorker(this);
    }

    /**
     * Id of the high-importance channel that onCreate creates on API 26 and later.
     */
    public static String notificationChannelId = "Iliad_MESSAGE_NOTIFICATION";

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the first log call below, so the flag is already on for every message
        // onCreate logs.
        AppLogger.encryptionEnabled = true;
        logger.debug("[VoicemailApp] ============== onCreate ==============");
        // Provisional mode, replaced at the end of onCreate by the night mode saved in the user
        // settings.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // getAppStandbyBucket exists from API 28 (P) onward, and its value is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            UsageStatsManager uStats = (UsageStatsManager) getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);
            int standbyBucket = uStats.getAppStandbyBucket();
            logger.debug("UsageStatsManager = " + standbyBucket);
        }
        // Must be set before createAppFileTree and before any static helper, such as
        // scheduleActivation, can run.
        appContext = getApplicationContext();
        logger.debug("Set Context context = " + appContext);

        tracker = getTracker();
        logger.debug("Set Piwik Tracker = " + tracker);

        logger.debug("RockService isn't enabled");

        DependencyResolver.initialize(this);
        createAppFileTree(appContext);

        logger.debug("Use BroadcastReceiver");
        logger.debug("InfoConso isn't enabled.");

        // Receivers registered on the application context stay for the whole process. Because
        // Application.onCreate runs once per process, each one is registered once.
        registerFetchReceiver();
        registerProviderChangeReceiver();
        registerStatusReceiver();
        // Manifest receivers get no CONNECTIVITY_ACTION from Android 7 on: registered here
        getApplicationContext().registerReceiver(new NetworkReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        startPeriodicSync();

        // NotificationChannel exists only from API 26 (O). Creating a channel whose id already
        // exists does not reset its importance, so later launches keep any changes the user made.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence channel_name = appContext.getString(R.string.channel_name, "Nimbus");
            String channel_description = appContext.getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, channel_name, importance);
            mChannel.setDescription(channel_description);
            NotificationManager notificationManager = appContext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
        // The saved night mode overrides the follow-system default set at the top of onCreate.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        UserSettings userSettings = new UserSettings(prefs, appContext);
        int mode = userSettings.getNightMode();
        AppCompatDelegate.setDefaultNightMode(mode);

    }

    /**
     * Site id that PiwikApplication uses for the tracker returned by getTracker.
     */
    @Override
    public Integer getSiteId() {
        return 3;
    }
}
