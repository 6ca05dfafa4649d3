/*
 * Runs fetch requests on an IntentService worker thread while holding a foreground notification.
 * onCreate enters the foreground state before any intent is handled. Each intent then passes its
 * provider-data action string to a VoicemailPayloadFetcher. That fetcher is built on the first
 * intent and reused for the lifetime of the service instance. Its fetcher factory and
 * VoicemailStore come from DependencyResolver and ControllerFactory.
 */
package fr.evvizo.android.vvm.service.fetch;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.log.AppLogger;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.provider.ProviderDataConstants;
import fr.evvizo.android.vvm.dependency.DependencyResolver;
import fr.evvizo.android.vvm.storage.ControllerFactory;
import fr.evvizo.android.vvm.storage.VoicemailStore;
import fr.evvizo.android.vvm.util.FileLogger;

import it.iliad.android.vvm.R;

import java.util.concurrent.atomic.AtomicInteger;

public class OmtpFetchService extends IntentService {

    private static final AppLogger LOG = AppLogger.forClass(OmtpFetchService.class);
    private static final FileLogger APP_LOG = FileLogger.forClass(OmtpFetchService.class);
    private static final AtomicInteger THREAD_COUNTER = new AtomicInteger(0);

    private VoicemailPayloadFetcher fetcher;

    public OmtpFetchService() {
        // Each instance gets a distinct worker-thread name from the shared atomic counter,
        // numbered 1, 2, 3 and so on in construction order.
        super("OmtpFetchServiceWorkerThread_" + THREAD_COUNTER.incrementAndGet());
    }

    @Override
    public void onCreate() {
        APP_LOG.debug("OmtpFetchService - onCreate");
        super.onCreate();
        // API 26 and later get a built notification on the app's channel; older releases use an
        // empty Notification under a different id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, VoicemailApp.notificationChannelId);
            builder.setOngoing(true);
            builder.setSmallIcon(R.drawable.ic_launcher_24x24);
            builder.setContentTitle(getString(R.string.synchronize_message));
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setCategory("service");
            // A pattern holding only a single zero delay contains no vibration segments.
            builder.setVibrate(new long[]{0L});
            startForeground(1, builder.build());
            APP_LOG.debug("OmtpFetchService - startForeground Build.VERSION.SDK_INT >= Build.VERSION_CODES.O");
        } else {
            startForeground(2, new Notification());
            APP_LOG.debug("OmtpFetchService - startForeground old way");
        }
    }

    /**
     * IntentService already delivers intents one at a time. synchronized also keeps the lazy
     * fetcher setup and the fetch itself under the instance lock.
     */
    @Override
    synchronized protected void onHandleIntent(Intent intent) {
        LOG.debug("===========> FETCH INTENT intent = " + intent);
        if (fetcher == null) {
            LOG.debug("getOmtpFrechController");
            DependencyResolver dependencyResolver = DependencyResolver.getInstance();
            VoicemailStore voicemailProviderHelper = ControllerFactory.createVoicemailStore(dependencyResolver.getContext());
            fetcher = new VoicemailPayloadFetcher(dependencyResolver.getFetcherFactory(), voicemailProviderHelper, getApplicationContext());
        }
        fetcher.fetch(intent.getStringExtra(ProviderDataConstants.PROVIDER_DATA_ACTION));
    }
}
