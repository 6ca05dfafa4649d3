package fr.evvizo.android.vvm.service.message;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.h_2;

import fr.evvizo.android.vvm.VoicemailApp;
import fr.evvizo.android.vvm.util.FileLogger;

import it.iliad.android.vvm.R;

/**
 * Handles the PDU batch on the IntentService worker thread while holding foreground status.
 */
public class MessageService extends IntentService {
    private static final FileLogger log = FileLogger.forClass(MessageService.class);

    public MessageService() {
        super("MessageService");
    }

    @Override
    public void onCreate() {
        log.debug("MessageService - onCreate");
        super.onCreate();
        String id = "service";

        // From O on, a service started with startForegroundService must call startForeground
        // promptly, so it is done here in onCreate before any intent is handled.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            h_2 notificationBuilder = new h_2(this, VoicemailApp.notificationChannelId);
            notificationBuilder.o(true);

            Notification notification = notificationBuilder.r(R.drawable.ic_launcher_24x24)
                                                                .i(getString(R.string.retrieve_message))
                                                                .q(NotificationManager.IMPORTANCE_MIN)
                                                                .e(id)
                                                                .v(new long[]{0})
                                                                .b();

            // Notification ids 3 and 4 must not be 0, which startForeground rejects.
            startForeground(3, notification);
            log.debug("MessageService - startForeground Build.VERSION.SDK_INT >= Build.VERSION_CODES.O");
        } else {
            // Before O no notification channel exists, so an empty Notification is passed.
            startForeground(4, new Notification());
            log.debug("MessageService - startForeground old way");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log.debug("MessageService -  manage new message");
        String[] pdusString = intent.getStringArrayExtra("PDUS");
        MessageUtil.manageMessageSms(getApplicationContext(), pdusString);

        // true also removes the foreground notification; the service then stops after this intent.
        stopForeground(true);
        stopSelf();
    }
}
